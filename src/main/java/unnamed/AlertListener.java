package unnamed;

/**
 * Receives the two answers of an AlertForm: onOk for its OK command, onCancel for its Cancel command.
 */
public interface AlertListener {
    public void onOk();

    public void onCancel();
}
