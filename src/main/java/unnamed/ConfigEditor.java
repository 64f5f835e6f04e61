package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Shows a partner's Terms of Use (the TOU part of its ISP file entry) before its mailbox is set
 * up. Accept resends the setup request with the terms accepted; Decline asks whether to cancel
 * the setup.
 */
public final class ConfigEditor implements CommandListener, ItemCommandListener
{
    private static ConfigEditor instance = null;

    private static final Command acceptCommand = new Command(AppStrings.acceptLabel, Command.OK, 1);
    private static final Command declineCommand = new Command(AppStrings.declineLabel, Command.BACK, 2);
    private static final Command linkCommand = new Command(AppStrings.openLabel, Command.ITEM, 1);

    private ConfigEditor()
    {
    }

    public static ConfigEditor getInstance()
    {
        if (instance == null)
            instance = new ConfigEditor();
        return instance;
    }

    /**
     * Shows the terms of the given account: entries without a value are paragraphs, entries with
     * one are links (text, address).
     */
    public void editAccount(ListItem account)
    {
        Form form = new Form(AppStrings.termsOfUseTitle);
        if (account.title != null)
        {
            StringItem heading = new StringItem(null, account.title + "\n");
            heading.setFont(UiUtil.getFontBold());
            form.append(heading);
        }
        if (account.attributes != null)
        {
            for (int i = 0; i < account.attributes.size(); i++)
            {
                ListItem.Attribute attribute = (ListItem.Attribute) account.attributes.elementAt(i);
                if (attribute.value == null)
                {
                    StringItem text = new StringItem(null, attribute.name + "\n");
                    text.setFont(UiUtil.getFontMedium());
                    form.append(text);
                }
                else
                {
                    LinkItem link = new LinkItem(attribute.name, attribute.value);
                    link.setDefaultCommand(linkCommand);
                    link.setItemCommandListener(this);
                    form.append(link);
                }
            }
        }
        form.addCommand(acceptCommand);
        form.addCommand(declineCommand);
        form.setCommandListener(this);
        Visto.getInstance();
        Visto.myDisplay.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == acceptCommand)
            SyncManager.getInstance().flagAccountForRemoval();
        else if (c == declineCommand)
            SyncManager.getInstance().confirmRemoveAccount();
    }

    public void commandAction(Command c, Item item)
    {
        if (c == linkCommand && item instanceof LinkItem)
        {
            try
            {
                Visto.getInstance().platformRequest(((LinkItem) item).href);
            }
            catch (Exception e)
            {
            }
        }
    }

    /** A link of the terms, opened in the browser. */
    private static final class LinkItem extends StringItem
    {
        String href;

        LinkItem(String text, String href)
        {
            super(null, text, Item.HYPERLINK);
            this.href = href;
        }
    }
}
