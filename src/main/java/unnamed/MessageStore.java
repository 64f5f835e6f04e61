package unnamed;

import java.util.Vector;

/**
 * The mail store: reads and writes messages in their MailFolders, tells the folder listeners with
 * the item id, and queues the commands the server must hear about (SyncRequest command 0 send,
 * 1 update, 2 delete, 3 orphan, 4 body request, 5 attachment request).
 */
public final class MessageStore {

    private static MessageStore instance = null;

    private MessageStore() {
    }

    public static synchronized MessageStore getInstance() {
        if (instance == null)
            instance = new MessageStore();
        return instance;
    }

    /**
     * Indexes every known mail folder.
     */
    public static void initialize() {
        Vector v = MailboxRegistry.getInstance().getFolders();
        for (int i = 0; i < v.size(); i++)
            getInstance().registerFolder((MailFolder) v.elementAt(i));
    }

    public void registerFolder(MailFolder folder) {
        try {
            folder.contains(0);
        } catch (AlertException e) {
        }
    }

    /**
     * The folder holding the item, preferring one on the given channel; null when none does.
     */
    public static MailFolder findFolder(int channel, int itemId) throws AlertException {
        MailboxRegistry registry = MailboxRegistry.getInstance();
        Vector v = registry.getFolders();
        MailFolder found = null;
        for (int i = 0; i < v.size(); i++) {
            MailFolder f = (MailFolder) v.elementAt(i);
            if (!f.contains(itemId))
                continue;
            if (registry.getChannel(f) == channel)
                return f;
            found = f;
        }
        return found;
    }

    public static MailMessage findItem(int channel, int itemId) throws AlertException {
        MailFolder f = findFolder(channel, itemId);
        return f == null ? null : f.findMessageById(itemId);
    }

    public static MailMessage loadMessage(MailFolder folder, int itemId) throws AlertException {
        return folder.findMessageById(itemId);
    }

    public static RecordEntry[] getAttachments(MailMessage msg) {
        msg.loadAttachments();
        return msg.attachments;
    }

    /**
     * Writes the message into the folder and tells the listeners; nothing is queued.
     */
    public static void saveItem(MailFolder folder, MailMessage msg) throws AlertException {
        if (folder == null || msg == null)
            return;
        if (folder.putMessage(msg))
            folder.notifyItemAdded(msg.id, -1);
        else
            folder.notifyItemChanged(msg.id);
    }

    private static void queue(int count, MailFolder folder, MailMessage msg, int attachmentId) {
        SyncRequest state = new SyncRequest();
        state.command = count;
        state.channel = (byte) MailboxRegistry.getInstance().getChannel(folder);
        state.itemId = msg.id;
        state.attachmentId = attachmentId;
        try {
            RequestQueue.getInstance().enqueue(state);
        } catch (Exception e) {
        }
        SyncEngine.deliverRequest(state, msg);
    }

    private static void resetSend(MailMessage msg) {
        msg.chunkCount = 0;
        msg.attachmentIndex = 0;
        msg.attachmentOffset = 0;
        msg.sendingAttachments = false;
    }

    /**
     * Adds a message to the folder. A message without an id gets a new local one, dated now. With
     * tellServer set, a message put into an outbox is queued for sending. Returns 200, or 401 when
     * the folder already holds the item.
     */
    public int insertItem(MailFolder folder, MailMessage msg, boolean tellServer) throws AlertException {
        if (msg.id == 0) {
            msg.id = SyncSettings.nextRevision();
            msg.date = System.currentTimeMillis();
        }
        if (folder.contains(msg.id))
            return 401;
        if (tellServer && "o".equals(folder.type))
            resetSend(msg);
        saveItem(folder, msg);
        if (tellServer && "o".equals(folder.type))
            queue(0, folder, msg, 0);
        return 200;
    }

    /**
     * Writes a changed message; with tellServer its read, replied and forwarded flags are sent.
     */
    public int updateItem(MailFolder folder, MailMessage msg, boolean tellServer) throws AlertException {
        saveItem(folder, msg);
        if (tellServer && ("i".equals(folder.type) || "u".equals(folder.type)))
            queue(1, folder, msg, 0);
        return 200;
    }

    /**
     * Removes a message. A user delete in a server folder is sent as Delete when fromServer is
     * set, else as Orphan (removed from the phone only).
     */
    public int deleteItem(MailFolder folder, MailMessage msg, boolean user, boolean fromServer) throws AlertException {
        if (!folder.removeMessage(msg.id))
            return 201;
        folder.notifyItemDeleted(msg.id);
        if (user && ("i".equals(folder.type) || "u".equals(folder.type)))
            queue(fromServer ? 2 : 3, folder, msg, 0);
        return 200;
    }

    public void moveMessage(MailMessage msg, Mailbox mailbox, String fromType, String toType) throws AlertException {
        MailboxRegistry registry = MailboxRegistry.getInstance();
        moveMessage(msg, mailbox, registry.findFolder(mailbox, fromType), registry.findFolder(mailbox, toType));
    }

    /**
     * Moves a message between two folders of a mailbox; into the outbox means send it.
     */
    public void moveMessage(MailMessage msg, Mailbox mailbox, MailFolder from, MailFolder to) throws AlertException {
        if (to == null)
            return;
        if (msg.id == 0) {
            msg.id = SyncSettings.nextRevision();
            msg.date = System.currentTimeMillis();
        }
        if (from != null && from.removeMessage(msg.id))
            from.notifyItemDeleted(msg.id);
        boolean send = "o".equals(to.type);
        if (send)
            resetSend(msg);
        saveItem(to, msg);
        if (send)
            queue(0, to, msg, 0);
    }

    /**
     * A sent message leaves the outbox for the sent folder.
     */
    public void finishSend(MailMessage msg, Mailbox mailbox, MailFolder outbox, MailFolder sent) throws AlertException {
        if (outbox != null && outbox.removeMessage(msg.id))
            outbox.notifyItemDeleted(msg.id);
        resetSend(msg);
        msg.setFlag((byte) 1, true);
        if (sent != null)
            saveItem(sent, msg);
    }

    public void fetchAttachmentNow(MailFolder folder, MailMessage msg, int attachmentId) {
        queue(5, folder, msg, attachmentId);
    }

    /**
     * Asks the server for the rest of the body.
     */
    public void downloadRemaining(MailFolder folder, MailMessage msg) throws AlertException {
        msg.bodyPending = true;
        saveItem(folder, msg);
        queue(4, folder, msg, 0);
    }

    /**
     * A payment-required answer to a send is shown only while the message still waits in an
     * outbox.
     */
    public boolean needsAlert(byte channel, MailMessage msg) throws AlertException {
        MailFolder f = findFolder(channel, msg.id);
        return f != null && "o".equals(f.type);
    }
}
