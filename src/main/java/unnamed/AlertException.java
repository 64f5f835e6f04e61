package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * Exception to be presented to the user.
 */
public final class AlertException extends Exception {

    /** Error code that selects the localized text. */
    public int errorCode = -1;

    /**
     * Facility for exception handling.
     *
     * @param errorCode error code
     */
    public AlertException(final int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Facility for exception handling.
     *
     * @param errorCode error code
     * @param msg extra message string
     */
    public AlertException(final int errorCode, final String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    /**
     * Translate this exception to a localized form.
     *
     * @return form with localized string corresponding to error code.
     */
    public final DetailForm toAlert() {
        // Same as toAlert(null): the form keeps its own default exit target.
        return toAlert(null);
    }

    /**
     * Translate this exception to a localized form.
     *
     * @param previousScreen Used to set the previous screen for the form's exit
     * @return form with localized string corresponding to error code.
     */
    public final DetailForm toAlert(Displayable previousScreen) {
        DetailForm a = null;
        switch(errorCode) {
            case 100:
                Hashtable args = new Hashtable();
                if (null != getMessage()) args.put("<%P0%>", getMessage());
                a = new DetailForm(0, errorCode, args);
                break;
            default:
        }

        // Every other code builds its form from the error code alone, with 0 as the first
        // argument.
        if (null == a) a = new DetailForm(0, errorCode);
        if (null != previousScreen) {
            a.setPreviousScreen(previousScreen);
        }
        return a;
    }
}
