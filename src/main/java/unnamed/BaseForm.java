package unnamed;

import javax.microedition.lcdui.Form;

/**
 * A Form with an optional title.
 */
public class BaseForm extends Form {
    public BaseForm() {
        super("");
    }

    public BaseForm(String message) {
        super(message);
    }
}
