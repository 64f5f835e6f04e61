package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * generic message screen
 * displays a message and optional ok/cancel commands
 * passes the response (onOk or onCancel) to the listener object
 */
public final class AlertForm
    extends Form
    implements CommandListener
{

    private Visto client;
    /**
     * commandAction compares against these fields.
     */
    private Command okCommand = null;
    private Command cancelCommand = null;

    private StringItem messageItem = null;

    private AlertListener listener = null;

    /** AlertForm (title, message, ok, cancel, listener)
     *  ok and cancel are command labels; null leaves the command out
    */
    public AlertForm(String title, String message, String ok, String cancel, AlertListener listener) {
        super(title);
        client = Visto.getInstance();
        this.listener = listener;
        // The leading newline puts a blank line above the message.
        messageItem = new StringItem(null, "\n" + message);
        messageItem.setFont(UiUtil.getFontMedium());
        messageItem.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER);
        append(messageItem);
        if (null != ok) {
            okCommand = new Command(ok, Command.OK, 1);
            addCommand(okCommand);
        }
        if (null != cancel) {
            cancelCommand = new Command(cancel, Command.CANCEL, 2);
            addCommand(cancelCommand);
        }
        setCommandListener(this);
    }

    /** present screen */
    public final void show() {
        Visto.myDisplay.setCurrent(this);
    }

    /** execute callback w. event */
    public final void commandAction(Command c, Displayable disp) {
        // The listener must be non-null whenever a command was added. Other commands are ignored.
        if (c == okCommand) listener.onOk();
        else if (c == cancelCommand) listener.onCancel();
    }
}
