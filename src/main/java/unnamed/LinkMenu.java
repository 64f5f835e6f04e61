package unnamed;

import com.zenratix.client.Visto;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * A simple form for displaying an interaction menu when a contact entry
 * link is activated (selected).
 */
public final class LinkMenu extends Form implements CommandListener, AlertListener
{
	private Visto visto;
    private static final Command openCommand =
        new Command(AppStrings.selectLabel, Command.SCREEN, 1);
    private static final Command backCommand =
        new Command(AppStrings.cancelLabel, Command.BACK, 2);
    private List list = null;
    private String[] labels = null;
    private Vector entries = null;
    private Displayable previous = null;

    /**
     * Creates a new link menu.
     */
    public LinkMenu(Vector entries)
    {
        super(AppStrings.activateLinkLabel);
        this.entries = entries;
        this.visto = Visto.getInstance();
        this.previous = Visto.myDisplay.getCurrent();
        buildList();
    }
    
    /**
     * Displays this form.
     */
    public final void showList()
    {
		Visto.myDisplay.setCurrent(list);
    }

    /**
     * List event handler for this list; called when a command has been activated.
     *
     * @param c the event command.
     * @param d the controlling screen.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            Visto.myDisplay.setCurrent(this.previous);
        }
        else if ((c == openCommand) || (c == List.SELECT_COMMAND))
        {
			int index = list.getSelectedIndex();
	        ListRow item = (ListRow)entries.elementAt(index);
	        String type = item.getValue(0);
	        if (type.equals("PHONE"))
	        {
				AlertForm dialOption = new AlertForm(AppStrings.phoneNumberLabel, 
					AppStrings.dialNumberPrompt, AppStrings.yesLabel,
					AppStrings.cancelLabel, this);
				dialOption.show();
	        }
	        else if (type.equals("WEB"))
	        {
				// activate link
				onOk();
	        }
	        else if (type.equals("EMAIL"))
	        {
				AlertForm emailOption = new AlertForm(AppStrings.emailLabel,
					AppStrings.composeToAddressPrompt, AppStrings.yesLabel,
					AppStrings.cancelLabel, this);
				emailOption.show();
	        }
        }
    }
    
    /**
	 * A deputy for the caller of this form.
	 */
    public final void onOk()
    {
		int index = list.getSelectedIndex();
        ListRow item = (ListRow)entries.elementAt(index);
        String type = item.getValue(0);
        if (type.equals("PHONE"))
        {
			// make a phone call; the link keeps its "tel:" prefix, dropped here so that the
			// leading '+' of an international number survives the cleaning
			String number = item.getValue(1);
			visto.makeCall(Util.stripToPhoneNumber(number.substring("tel:".length())));
        }
        else if (type.equals("WEB"))
        {
			// activate link
			String url = item.getValue(1);
			visto.gotoLink(url);
        }
        else if (type.equals("EMAIL"))
        {
			// compose an email to the address specified
			String email = item.getValue(1);
			MailMessage msg = new MailMessage();
        	msg.toAddresses = email + ", ";
        	visto.showMailCompose(msg);
        }
	}
	
	/**
	 * End the caller of this form.
	 */
	public final void onCancel()
	{
		Visto.myDisplay.setCurrent(this.previous);
	}

    /**
     * Builds the list of entries into presentable strings for
     * the choice list.
     */
    private void buildList()
    {
	    // build labels from the entries
        int count = entries.size();
        labels = new String[count];
		for (int i = 0; i < count; i++)
		{
			ListRow item = (ListRow)entries.elementAt(i);
    		String value = new String(item.getValue(1));
    		labels[i] = value;
		}
        list = new List(AppStrings.activateLinkLabel, Choice.IMPLICIT, labels, null);
        for (int i = 0; i < count; i++)
        {
			list.setFont(i, UiUtil.getFontMedium());
		}
        list.setSelectedIndex(0, true);
        list.setSelectCommand(openCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
    }
}
