package unnamed;

/**
 * Form with an optional message.
 */
public final class MessageForm extends BaseForm {

/**
 * Default constructor
 */
public MessageForm() {
    super();        
}

/**
 * Construct an instance with a message.
 * @param message
 */
public MessageForm(String message) {
    // The message goes straight to BaseForm's constructor.
    super(message);
}
}
