package unnamed;

import com.zenratix.client.Visto;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Singleton list whose entries stay ordered by kind, then by title. Selection-dependent commands
 * are tracked by flags so none is added or removed twice.
 */
public final class MailboxListForm extends BaseListForm
        implements CommandListener, AlertListener
{

  /**
   * Returns singleton instance of this class.
   */
  public static synchronized MailboxListForm getInstance()
  {
    if (instance == null)
    {
      instance = new MailboxListForm();
    }

    return instance;
  }

  public final void clearItems()
  {
    if (items != null)
    {
      items.removeAllElements();
    }
    primaryIndex = -1;
    editAddedFlag = false;
    // setItems then fires selectCommand for the first row, which adds or removes Resend for it.
    currentIndex = -1;
  }

  public final void show()
  {
    rebuildList();
    Visto.getInstance().myDisplay.setCurrent(this);
  }

  /**
   * primaryIndex ends at the last entry of kind 2. If there is none, it keeps its earlier value,
   * which is -1 after clearItems().
   */
  private void rebuildList()
  {
    ListRow[] newItems = new ListRow[items.size()];

    for (int i = 0; i < items.size(); i++)
    {
      Entry e = (Entry) items.elementAt(i);
      newItems[i] = new ListRow(e.title, e.status , null, e.icon);

      // remember the entry of kind 2
      if (e.kind == 2)
      {
        primaryIndex = i;
      }
    }

    setItems(newItems, true, false);
    MailboxListForm.this.selectIndex(0);

    // editMailboxCommand is added whenever primaryIndex is not 0, including -1 when no kind-2 entry
    // exists.
    if (primaryIndex != 0)
    {
      addCommand(editMailboxCommand);
      editAddedFlag = true;
    }

    Image icons[] = new Image[1];
    icons[0] = SyncManager.getBlankIcon();
    setImages(icons);
    repaint();
  }

  /**
   * Inserts before the first entry of a greater kind, or of the same kind whose title sorts after
   * the new title; otherwise appends. location always equals i when read, so elementAt(location)
   * is the current entry.
   */
  public final void addItem(int kind, int id, String title, String status, Image icon)
  {
    int location = 0;

    for (int i = 0; i < items.size(); i++)
    {
      Entry test = (Entry) items.elementAt(location);
      if (test.kind > kind)
      {
        location = i;
        break;
      }
      else if (test.kind == kind)
      {
        if (test.title.compareTo(title) > 0)
        {
          location = i;
          break;
        }
      }

      location = i + 1;
    }
    
    items.insertElementAt(new Entry(kind, id, title,
                                    status, icon), location);
  }

  /**
   * Necessary in order to implement CommandListener
   *
   * @param c the command, d the displayable
   */
  public final void commandAction(Command c, Displayable d)
  {
    // Ignore commands while exiting
    if (exiting)
    {
      return;
    }

    // update the edit and resend commands
    if (c == BaseListForm.selectCommand)
    {
      // The kind-2 entry gets resendCommand, if its status is pending, and loses editMailboxCommand.
      // Every other entry gets the reverse.
      if (currentIndex == primaryIndex)
      {
        Entry entry = (Entry) items.elementAt(currentIndex);
        if (entry.title.equals(AppStrings.statusPending) && !resendAddedFlag)
        {
          addCommand(resendCommand);
          resendAddedFlag = true;
        }


        if (editAddedFlag)
        {
          removeCommand(editMailboxCommand);
          editAddedFlag = false;
        }
      }
      else
      {
        if (!editAddedFlag)
        {
          addCommand(editMailboxCommand);
          editAddedFlag = true;
        }

        if (resendAddedFlag)
        {
          removeCommand(resendCommand);
          resendAddedFlag = false;
        }
      }
    }

    if (c == editMailboxCommand)
    {
      int index = currentIndex;
      Entry e = (Entry) items.elementAt(index);
      // Entries of kind 2 or 4 only show the not-allowed alert.
      if (e.kind == 2 || e.kind == 4)
      {
        notAllowedDialog = new AlertForm(AppStrings.notAllowedTitle, AppStrings.accountPermissionsMessage, AppStrings.okLabel, null,this);
        notAllowedDialog.show();
      }
      else
      {
        controller.fetchMailbox(e.id);
      }
    }
    else if (c == addMailboxCommand)
    {
      // add folder command
      MailboxScreen.getInstance().onAddFolder();
    }
    else if (c == deleteMailboxCommand)
    {
      // For a "VMES" server, the kind-2 entry cannot take deleteMailboxCommand.
      if (currentIndex == primaryIndex && Visto.config.accountType.equals("VMES"))
      {
        notAllowedDialog = new AlertForm(AppStrings.notAllowedTitle, AppStrings.accountPermissionsMessage, AppStrings.okLabel, null,this);
        notAllowedDialog.show();
      }
      else
      {
        int index = currentIndex;
        Entry e = (Entry) items.elementAt(index);
        controller.showConfirm(e.kind, e.id);
      }
    }
    else if (c == closeCommand)
    {
      controller.returnToStatus();
    }
    else if (c == resendCommand)
    {
      int index = currentIndex;
      Entry e = (Entry) items.elementAt(index);
      controller.showRequest(e.id, e.status);
    }

  }

  /**
   * Callback from the alert: shows this list again and drops the alert.
   */
  public final void onOk()
  {
    Visto.getInstance().myDisplay.setCurrent(this);
    notAllowedDialog = null;
  }

  public final void onCancel()
  {
    Visto.getInstance().myDisplay.setCurrent(this);
    notAllowedDialog = null;
  }

  /**
   * Adds command controls to this class.
   */
  private MailboxListForm()
  {
    controller = SyncManager.getInstance();
    super.autoSelect = true;
    addCommand(addMailboxCommand);
    addCommand(deleteMailboxCommand);
    addCommand(closeCommand);
    setCommandListener(this);
    super.wrapItems = true;

    setTitle(AppStrings.mailboxesLabel);
    items = new Vector();
  }

  /**
   * Container class for the display data.
   */
  private static final class Entry
  {
    public int kind;
    public int id;
    public String title;
    public String status;
    public Image icon;

    Entry(int kind, int id, String title, String status, Image icon)
    {
      this.kind = kind;
      this.id = id;
      this.title = title;
      this.status = status;
      this.icon = icon;
    }
  }

  // Constants and controls
  /**
   * Controller that handles the mailbox actions.
   */
  private SyncManager controller;
  /**
   * Back command
   */
  private static final Command closeCommand =
      new Command(AppStrings.backLabel, Command.BACK, 1);
  /**
   * Edit mailbox command
   */
  private static Command editMailboxCommand =
      new Command(AppStrings.editMailboxLabel, Command.SCREEN, 2);
  /**
   * Add mailbox command
   */
  private static Command addMailboxCommand =
      new Command(AppStrings.addMailboxLabel, Command.SCREEN, 3);
  /**
   * Delete mailbox command
   */
  private static Command deleteMailboxCommand =
      new Command(AppStrings.deleteMailboxLabel, Command.SCREEN, 4);
  /**
   * Resend command
   */
  private static final Command resendCommand =
      new Command(AppStrings.resendLabel, Command.SCREEN, 3);
  /**
   * Singleton instance of this class.
   */
  private static MailboxListForm instance = null;
  /**
   * Index of the entry of kind 2, for which the edit command is removed.
   */
  private int primaryIndex = -1;
  /*
   * Flag to track if edit is already added
   */
  private boolean editAddedFlag = false;
  /*
   * Flag to track if resend is already added
   */
  private boolean resendAddedFlag = false;
  /**
   * Container for display messages
   */
  private Vector items;
  /**
   * Alert shown when an action is not allowed
   */
  private AlertForm notAllowedDialog = null;
}
