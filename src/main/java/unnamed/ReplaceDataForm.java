/*
 * Walks the user through replacing device data as a small state machine on one singleton form. The
 * constructor registers the form with EventLog under 102, and each event reaching onEvent rebuilds
 * the placeholder map and opens state 10. From there commandAction moves between states 10, 20,
 * 40, 50 and 60 according to the current state and the command pressed. switchState rebuilds the
 * title, text and commands for each state. State 30 starts a ProgressThread and a worker that runs
 * run(), which resumes syncing and ends at state -10, the status list. All fields are static and
 * shared through the single instance.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ReplaceDataForm extends Form
    implements Runnable, CommandListener, EventListener
{
  /** Instance of this class */
  private static ReplaceDataForm instance;
  /** Continue command */
  private static final Command continueCommand = new Command
      (AppStrings.continueLabel, Command.OK, 1);  
   /** Combine items command */
  private static final Command combineCommand = new Command
    (AppStrings.combineActionLabel, Command.OK, 1);
  /** Backup items command */
  private static final Command backUpCommand = new Command
    (AppStrings.backUpActionLabel, Command.SCREEN, 3);
  /** Back command */
  private static final Command backCommand = new Command
      (AppStrings.backLabel, Command.BACK, 2);
  /** Cancel command */
  private static final Command cancelCommand = new Command
      (AppStrings.cancelLabel, Command.CANCEL, 10);
  /** OK command */
  private static final Command okCommand = new Command
      (AppStrings.okLabel, Command.OK, 1);  
  /** Yes command */
  private static final Command yesCommand = new Command
      (AppStrings.yesLabel, Command.OK, 1);
  /** No command */
  private static final Command noCommand = new Command
  (AppStrings.noLabel, Command.CANCEL, 2);
  /** Whether contacts are included */
  private static boolean includesContacts = false;
  /** Whether the calendar is included */
  private static boolean includesCalendar = false;
  /** Whether tasks are included */
  private static boolean includesTasks = false;
  /** Reference to the Visto class */
  private static Visto visto;
  /** State variable denoting the current screen */
  private static int currentState;
  /** Displayable shown before this form */
  private static Displayable previousDisplayable;
  /** Displayable to show next */
  private static Displayable nextDisplayable;
  /** Thread reference to synchronizing data */
  private static ProgressThread progressThread;
  /** Data substitutions required on the screen */
  private static Hashtable substitutions;

  /**
   * Creates a ReplaceDataForm - Singleton class.
   */
  private ReplaceDataForm()
  {
    // The title starts empty; every state except -10 sets its own title in switchState.
    super("");

    instance = this;
    this.setCommandListener(this);

    visto = Visto.getInstance();
    substitutions = new Hashtable(7);

    // Register for events
    EventLog.getInstance();
    // From here on, each event under 102 reaches onEvent, which restarts the flow at state 10 even
    // if another state is showing.
    EventLog.setListener(102, this);
    
  }

  public static ReplaceDataForm getInstance()
  {
    if (null == instance)
    {
      instance = new ReplaceDataForm();
    }

    return instance;
  }

  public static void show()
  {
    // This only creates the instance, which registers the event listener; nothing is put on screen
    // until an event arrives and refresh() runs.
    getInstance();
  }

  public final void refresh()
  {
    buildSubstitutions();

    // Captures what was on screen before the prompt; a DetailForm is swapped for StatusScreen so
    // the stored screen is the list, not a detail view.
    previousDisplayable = Visto.myDisplay.getCurrent();
    if (previousDisplayable instanceof DetailForm)
    {
      // return to the correct list
      previousDisplayable = StatusScreen.getInstance();
    }

    switchState(10);
  }

  private static void removeAllCommands()
  {
    // Each state starts with no commands; under MIDP, removing a command the form doesn't hold has
    // no effect, so all eight can be removed without checking.
    instance.removeCommand(continueCommand);
    instance.removeCommand(combineCommand);
    instance.removeCommand(backUpCommand);
    instance.removeCommand(backCommand);
    instance.removeCommand(cancelCommand);
    instance.removeCommand(okCommand);
    instance.removeCommand(yesCommand);
    instance.removeCommand(noCommand);
  }

  /**
   * Shows the screen for the given state; -10 returns to the item list.
   */
  private synchronized void switchState(int newState)
  {

    // State -10 leaves the form untouched and reloads the status screen instead; commandAction has
    // no case for -10, so a late command does nothing.
    if (newState == -10)
    {
      currentState = newState;
      StatusScreen.getInstance().reload();
      showDisplayable(StatusScreen.getInstance());
      return;
    }

    // Clears the item appended by the previous state, so only one StringItem is shown.
    instance.deleteAll();
    removeAllCommands();
    String lowerText = null;
    String message = "";

    switch (newState)
    {
      case 10:
      {
        message = AppStrings.replaceDataTitle;
        lowerText = AppStrings.replaceDataPrompt;
        instance.addCommand(noCommand);
        instance.addCommand(cancelCommand);
        instance.addCommand(yesCommand);
      }
      break;

      case 20:
      {
        message = AppStrings.replaceLabel;
        lowerText = AppStrings.replaceDataInfoMessage;
        instance.addCommand(continueCommand);
        instance.addCommand(backCommand);
      }
      break;

      case 30:
      {
        message = AppStrings.progressTitle;
        lowerText = AppStrings.removingDataMessage;
        // State 30 adds no commands, and commandAction returns at once in that state, so the user
        // can't leave the progress screen; switchState is synchronized, so the worker's
        // switchState(-10) in run() waits until this call has stored currentState 30.
        startSync();
        Thread t = new Thread(instance);
        t.start();
      }
      break;

      case 40:
      {
        message = AppStrings.preserveDataLabel;
        lowerText = AppStrings.preserveDataPrompt;
        instance.addCommand(backUpCommand);
        instance.addCommand(combineCommand);
        instance.addCommand(backCommand);
      }
      break;

      case 50:
      {
        message = AppStrings.combineLabel;
        lowerText = AppStrings.combineWarningMessage;
        instance.addCommand(continueCommand);
        instance.addCommand(backCommand);
      }
      break;

      case 60:
      {
        message = AppStrings.backUpLabel;
        lowerText = AppStrings.backUpInstructionsMessage;
        instance.addCommand(okCommand);
        instance.addCommand(backCommand);

      }
      break;

      // Any other value gets an empty title, no text and no commands, and is still stored as
      // currentState.
      default:
        break;
    }

    instance.setTitle(message);

    if (lowerText != null)
    {
      // Placeholders in the prompt are filled from the map built by buildSubstitutions.
      lowerText = Util.expandPlaceholders(lowerText, substitutions);
      StringItem text = new StringItem("", lowerText);
      instance.append(text);
    }

    showDisplayable(instance);
    // Stored last; commandAction chooses its transitions by this value.
    currentState = newState;
  }

  private void showDisplayable(Displayable d)
  {
    // The new thread reads nextDisplayable when it runs, not this argument, so if two calls come
    // close together both threads may show the later one.
    nextDisplayable = d;
    Thread t = new Thread()
    {

      public void run()
      {
        Visto.getInstance().myDisplay.setCurrent(getDisplayable());
      }
    };
    t.start();
  }

  private static void startSync()
  {
    // ProgressThread gets this form, maximum priority and an empty message; Util.waitMessage is
    // set to the replacing-data text before the thread starts.
    progressThread = new ProgressThread(getInstance());
    progressThread.setPriority(Thread.MAX_PRIORITY);
    progressThread.message = "";

    Util.waitMessage = AppStrings.replacingDataMessage;

    progressThread.start();
  }

  public static Displayable getDisplayable()
  {
    return nextDisplayable;
  }

  private void cancel()
  {
    // Pauses syncing before returning to the list; run() does the reverse and resumes it.
    SyncEngine.pauseSync();

    switchState(-10);
  }

  public final void run()
  {
    // Runs on the worker started in state 30: it resumes syncing, ends the progress thread, then
    // returns to the status list.
    SyncEngine.resumeSync();
    progressThread.finish();

    switchState(-10);

  }

  /**
   * @param event the event
   */
  public final void onEvent(ActionEvent event)
  {
    // The event's contents are ignored; any event delivered here restarts the prompt at state 10.
    refresh();
  }

  private static void buildSubstitutions()
  {
    // Contacts are listed when contactsImportState is 1 and the calendar when calendarImportState is 1; tasks never
    // are.
    includesContacts = SyncSettings.getInstance().contactsImportState == 1;
    includesCalendar = SyncSettings.getInstance().calendarImportState == 1;
    includesTasks = false;

    // Each included item adds a leading ", "; with labels A and B this gives ", A, B".
    String pimElements = "";
    if (includesContacts)
    {
      pimElements = pimElements + ", " + AppStrings.contactsItemLabel;
    }
    if (includesCalendar)
    {
      pimElements = pimElements + ", " + AppStrings.calendarItemLabel;
    }
    if (includesTasks)
    {
      pimElements = pimElements + ", " + AppStrings.tasksItemLabel;
    }

    // Example with two items, ", A, B": the last comma is at 3, so names is "A" + " and" + " B" =
    // "A and B" and the plural words are used; three items give "A, B and C". With one item, ",
    // A", the only comma is at 0, so names is "A" and the singular words are used. With none the
    // string is empty and the map keeps whatever it held before, since it is never cleared.
    if (pimElements != null && pimElements.length() > 2)
    {
      String names;

      int comma = pimElements.lastIndexOf(',');
      if (comma > 0)
      {
        names = pimElements.substring(2, comma) + " and" + pimElements.substring(comma + 1);
        substitutions.put("<%THESE%>", AppStrings.theseWord);
        substitutions.put("<%APPLICATIONS%>", AppStrings.applicationsWord);
      }
      else
      {
        names = pimElements.substring(2);
        substitutions.put("<%THESE%>", AppStrings.thisWord);
        substitutions.put("<%APPLICATIONS%>", AppStrings.applicationWord);
      }
      
      substitutions.put("<%PIMELEMENTS%>", names);
    }
  }

  /**
   * Necessary in order to implement CommandListener
   *
   * @param c the command, d the displayable
   */
  public final void commandAction(Command c, Displayable d)
  {

    switch (currentState)
    {
      case 10:
      {
        // In state 10, yes leads to 20, no to 40 and cancel to the status list.
        if (c.equals(cancelCommand))
        {
          instance.switchState(-10);
          return;
        }
        else
        if (c.equals(noCommand))
        {
          instance.switchState(40);
          return;
        }
        else
        if (c.equals(yesCommand))
        {
          instance.switchState(20);
          return;
        }
      }
      break;

      case 40:
      {
        // In state 40, back returns to 10, back up leads to 60 and combine to 50.
        if (c.equals(backCommand))
        {
          instance.switchState(10);
          return;
        }
        else if (c.equals(backUpCommand))
        {
          instance.switchState(60);
          return;
        }
        else if (c.equals(combineCommand))
        {
          instance.switchState(50);
          return;
        }
      }
      break;

      case 20:
      {
        if (c.equals(backCommand))
        {
          instance.switchState(10);
          return;
        }
        else if (c.equals(continueCommand))
        {
          // Continue in state 20 is the only path into state 30, which starts the replacement.
          instance.switchState(30);
          return;
        }
      }
      break;

      case 30:
      {
        // no commands while the data is being replaced
        return;
      }


      case 50:
      {
        if (c.equals(continueCommand))
        {
          // In state 50, continueCommand pauses the sync and returns to the list through cancel().
          instance.cancel();
          return;
        }
        else if(c.equals(backCommand))
        {
          instance.switchState(40);
          return;
        }
      }
      break;

      case 60:
      {
        // State 60 is the last case, so an unmatched command simply falls out of the switch.
        if(c.equals(backCommand))
        {
          instance.switchState(40);
          return;
        }
        else if(c.equals(okCommand))
        {
          instance.switchState(-10);
          return;
        }
      }
    }
  }


}
