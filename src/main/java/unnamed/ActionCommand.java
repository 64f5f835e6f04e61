package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A command that carries what to do when it fires: a Displayable to show, an action name, or
 * other data its listener reads back.
 */
public class ActionCommand extends Command {
    public Object data;

    public ActionCommand(String label, int commandType, int priority) {
        super(label, commandType, priority);
    }
}
