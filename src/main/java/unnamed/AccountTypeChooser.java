package unnamed;

import com.zenratix.client.Visto;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The "Choose Account Type" list of the add-mailbox wizard: a corporate mailbox (only while none
 * exists), an Internet mailbox on a server of the user's choice, and the ISPs of the ISP file.
 * A selection hands over to SyncManager.showAction.
 */
public final class AccountTypeChooser implements CommandListener
{
    private static AccountTypeChooser instance = null;

    private static final Command backCommand = new Command(AppStrings.backLabel, Command.BACK, 2);
    private static final Command selectCommand = new Command(AppStrings.selectLabel, Command.SCREEN, 1);

    private List list = null;
    /** Per row: -2 corporate, -3 Internet mailbox, else the index of the ISP account */
    private Vector rows = new Vector();
    private boolean hasCorporateMailbox = false;

    private AccountTypeChooser()
    {
    }

    public static AccountTypeChooser getInstance()
    {
        if (instance == null)
            instance = new AccountTypeChooser();
        return instance;
    }

    /**
     * Records what the device already holds: a corporate (type 6) mailbox hides the corporate
     * row. A second premium (type 10) mailbox is refused by the server (code 426), so
     * hasPremiumMailbox does not change the list.
     */
    public void startSetup(boolean hasCorporateMailbox, boolean hasPremiumMailbox)
    {
        this.hasCorporateMailbox = hasCorporateMailbox;
    }

    /**
     * Builds the list from the ISP accounts SyncManager loaded and shows it.
     */
    public void open()
    {
        SyncManager manager = SyncManager.getInstance();
        list = new List(AppStrings.chooseAccountTypeTitle, List.IMPLICIT);
        rows.removeAllElements();
        if (!hasCorporateMailbox)
            addRow(AppStrings.corporateEmailLabel, null, -2);
        addRow(AppStrings.internetEmailLabel, null, -3);
        int count = manager.getAccountCount();
        for (int i = 0; i < count; i++)
        {
            ListItem account = manager.getAccount(i);
            addRow(account.title, account.getIcon(), i);
        }
        list.addCommand(backCommand);
        list.addCommand(selectCommand);
        list.setSelectCommand(selectCommand);
        list.setCommandListener(this);
        Visto.getInstance();
        Visto.myDisplay.setCurrent(list);
    }

    private void addRow(String text, Image icon, int row)
    {
        list.append(text, icon);
        rows.addElement(new Integer(row));
    }

    public void commandAction(Command c, Displayable d)
    {
        SyncManager manager = SyncManager.getInstance();
        if (c == backCommand)
        {
            manager.endSession();
            return;
        }
        int index = list.getSelectedIndex();
        if (index < 0 || index >= rows.size())
            return;
        int row = ((Integer) rows.elementAt(index)).intValue();
        if (row == -2)
            manager.showAction(2, -1, null);
        else if (row == -3)
            manager.showAction(3, -1, null);
        else
            manager.showAction(-1, row, manager.getAccount(row).domain);
    }
}
