package unnamed;

/**
 * Stand-in for a phone's new-mail notification icon API, which MicroEmulator does not have:
 * it reports itself unsupported and shows nothing.
 */
public final class NotificationIcon {

    private static NotificationIcon instance = null;

    private NotificationIcon() {
    }

    public static synchronized NotificationIcon getInstance() {
        if (instance == null)
            instance = new NotificationIcon();
        return instance;
    }

    public static boolean isSupported() {
        return false;
    }

    public void notifyNewMail(int folderId) {
    }

    public void notifyChange(int folderId) {
    }
}
