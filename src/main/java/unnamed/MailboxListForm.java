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
    selectedIndex = -1;
    replyAddedFlag = false;
    // setItems then fires selectCommand for the first row, which adds or removes Resend for it.
    currentIndex = -1;
  }

  public final void show()
  {
    rebuildList();
    Visto.getInstance().myDisplay.setCurrent(this);
  }

  /**
   * selectedIndex ends at the last entry of kind 2. If there is none, it keeps its earlier value,
   * which is -1 after clearItems().
   */
  private void rebuildList()
  {
    ListRow[] newItems = new ListRow[items.size()];

    for (int i = 0; i < items.size(); i++)
    {
      Entry e = (Entry) items.elementAt(i);
      newItems[i] = new ListRow(e.status, e.detail , null, e.icon);

      // remember the entry of kind 2
      if (e.kind == 2)
      {
        selectedIndex = i;
      }
    }

    setItems(newItems, true, false);
    MailboxListForm.this.selectIndex(0);

    // replyCommand is added whenever selectedIndex is not 0, including -1 when no kind-2 entry
    // exists.
    if (selectedIndex != 0)
    {
      addCommand(replyCommand);
      replyAddedFlag = true;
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
        if (test.status.compareTo(title) > 0)
        {
          location = i;
          break;
        }
      }

      location = i + 1;
    }
    
    // By the constructor's parameter order, title is stored in Entry.status and status in
    // Entry.detail.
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

    // update the reply command
    if (c == BaseListForm.selectCommand)
    {
      // The kind-2 entry gets forwardCommand, if its status is pending, and loses replyCommand.
      // Every other entry gets the reverse.
      if (currentIndex == selectedIndex)
      {
        Entry entry = (Entry) items.elementAt(currentIndex);
        if (entry.status.equals(AppStrings.statusPending) && !forwardAddedFlag)
        {
          addCommand(forwardCommand);
          forwardAddedFlag = true;
        }


        if (replyAddedFlag)
        {
          removeCommand(replyCommand);
          replyAddedFlag = false;
        }
      }
      else
      {
        if (!replyAddedFlag)
        {
          addCommand(replyCommand);
          replyAddedFlag = true;
        }

        if (forwardAddedFlag)
        {
          removeCommand(forwardCommand);
          forwardAddedFlag = false;
        }
      }
    }

    if (c == replyCommand)
    {
      int indx = currentIndex;
      Entry e = (Entry) items.elementAt(indx);
      // Entries of kind 2 or 4 only show the not-allowed alert.
      if (e.kind == 2 || e.kind == 4)
      {
        progressDialog = new AlertForm(AppStrings.notAllowedTitle, AppStrings.accountPermissionsMessage, AppStrings.okLabel, null,this);
        progressDialog.show();
      }
      else
      {
        controller.fetchMailbox(e.id);
      }
    }
    else if (c == deleteCommand)
    {
      // add folder command
      MailboxScreen.getInstance().onAddFolder();
    }
    else if (c == moveCommand)
    {
      // For a "VMES" server, the kind-2 entry cannot take moveCommand.
      if (currentIndex == selectedIndex && Visto.config.accountType.equals("VMES"))
      {
        progressDialog = new AlertForm(AppStrings.notAllowedTitle, AppStrings.accountPermissionsMessage, AppStrings.okLabel, null,this);
        progressDialog.show();
      }
      else
      {
        int indx = currentIndex;
        Entry e = (Entry) items.elementAt(indx);
        controller.showConfirm(e.kind, e.id);
      }
    }
    else if (c == closeCommand)
    {
      controller.returnToStatus();
    }
    else if (c == forwardCommand)
    {
      int indx = currentIndex;
      Entry e = (Entry) items.elementAt(indx);
      controller.showRequest(e.id, e.detail);
    }

  }

  /**
   * Callback from the alert: shows this list again and drops the alert.
   */
  public final void onOk()
  {
    Visto.getInstance().myDisplay.setCurrent(this);
    progressDialog = null;
  }

  public final void onCancel()
  {
    Visto.getInstance().myDisplay.setCurrent(this);
    progressDialog = null;
  }

  /**
   * Adds command controls to this class.
   */
  private MailboxListForm()
  {
    controller = SyncManager.getInstance();
    super.autoSelect = true;
    addCommand(deleteCommand);
    addCommand(moveCommand);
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
    public String status;
    public String detail;
    public Image icon;

    Entry(int kind, int id, String status, String detail, Image icon)
    {
      this.kind = kind;
      this.id = id;
      this.status = status;
      this.detail = detail;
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
  private static Command replyCommand =
      new Command(AppStrings.editMailboxLabel, Command.SCREEN, 2);
  /**
   * Add mailbox command
   */
  private static Command deleteCommand =
      new Command(AppStrings.addMailboxLabel, Command.SCREEN, 3);
  /**
   * Delete mailbox command
   */
  private static Command moveCommand =
      new Command(AppStrings.deleteMailboxLabel, Command.SCREEN, 4);
  /**
   * Resend command
   */
  private static final Command forwardCommand =
      new Command(AppStrings.resendLabel, Command.SCREEN, 3);
  /**
   * Singleton instance of this class.
   */
  private static MailboxListForm instance = null;
  /**
   * Index of the entry of kind 2, for which the edit command is removed.
   */
  private int selectedIndex = -1;
  /*
   * Flag to track if reply is already added
   */
  private boolean replyAddedFlag = false;
  /*
   * Flag to track if forward is already added
   */
  private boolean forwardAddedFlag = false;
  /**
   * Container for display messages
   */
  private Vector items;
  /**
   * Alert shown when an action is not allowed
   */
  private AlertForm progressDialog = null;
}
