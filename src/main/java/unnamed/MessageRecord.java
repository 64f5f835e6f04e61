package unnamed;

/**
 * MessageRecord holds the fields of a message.
 *
 */
public final class MessageRecord {

    public String title;
    public String description;
    public int priority;
    public String url;
    public String sender;
    public String recipient;
    public String createdDate;
    public String modifiedDate;
    public String status;
    public String category;
    public boolean isRead;
    public boolean isFlagged;
    public boolean isDeleted;

    /**
     * Argument order differs from field order: priority comes second, before description.
     */
    public MessageRecord(
            String title, int priority, String description, String url, String sender,
            String recipient, String createdDate, String modifiedDate, String status,
            String category, boolean isRead, boolean isFlagged, boolean isDeleted) {
        this.title = title;
        this.description = description;
        this.priority = priority;
        this.url = url;
        this.sender = sender;
        this.recipient = recipient;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.status = status;
        this.category = category;
        this.isRead = isRead;
        this.isFlagged = isFlagged;
        this.isDeleted = isDeleted;
    }
}
