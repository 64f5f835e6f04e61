package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

/**
 * The MIDlet's display. A phone whose command menu is a screen of its own (a List titled "Menu"
 * that the app never showed) keeps that menu current while a command chosen in it runs; the
 * screen the menu was opened over, the last one the app showed, is then the current screen.
 */
public final class AppDisplay {
    private final Display display;
    private Displayable shown;

    public AppDisplay(Display display) {
        this.display = display;
    }

    public final Displayable getCurrent() {
        Displayable current = this.display.getCurrent();
        if (current instanceof List && current != this.shown && this.shown != null
                && "Menu".equals(current.getTitle())) {
            return this.shown;
        }
        return current;
    }

    /**
     * An Alert returns to the screen under it, which stays the one shown (or to next, below).
     */
    public final void setCurrent(Displayable next) {
        if (!(next instanceof Alert)) {
            this.shown = next;
        }
        this.display.setCurrent(next);
    }

    public final void setCurrent(Alert alert, Displayable next) {
        this.shown = next;
        this.display.setCurrent(alert, next);
    }

    public final void setCurrentItem(Item item) {
        this.display.setCurrentItem(item);
    }

    public final boolean vibrate(int duration) {
        return this.display.vibrate(duration);
    }
}
