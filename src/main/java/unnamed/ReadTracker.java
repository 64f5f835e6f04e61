package unnamed;

/**
 * Records that a message was read: the message is written back and the read flag is sent to the
 * server.
 */
public final class ReadTracker {

    private static ReadTracker instance = null;

    private ReadTracker() {
    }

    public static synchronized ReadTracker getInstance() {
        if (instance == null)
            instance = new ReadTracker();
        return instance;
    }

    public void record(MailFolder folder, MailMessage msg) {
        try {
            MessageStore.getInstance().updateItem(folder, msg, true);
        } catch (AlertException e) {
        }
    }
}
