/*
 * Carries the values of one server reply about a mailbox in public mutable fields, set once by the
 * constructor, with no behaviour of its own.
 */
package unnamed;

/**
 * MailboxReply holds the fields of a server's reply about a mailbox.
 *
 */
public final class MailboxReply {

    /**
     * Kept as a String, while MailboxRegistry looks mailboxes up by an int server id.
     */
    public String mailboxId;
    public String code;
    public int kind;
    public String name;
    public String email;
    public String username;
    public String server;
    public String type;
    public String fullname;
    public String partner;
    public boolean calendarEnabled;
    public boolean contactsEnabled;
    public boolean recreated;

    /**
     * Argument order differs from field order: kind comes second, before code.
     */
    public MailboxReply(
            String mailboxId, int kind, String code, String name, String email,
            String username, String server, String type, String fullname,
            String partner, boolean calendarEnabled, boolean contactsEnabled, boolean recreated) {
        // Each argument is copied to the field of the same name; a caller that swaps kind and code
        // by position fails to compile, since their types differ.
        this.mailboxId = mailboxId;
        this.code = code;
        this.kind = kind;
        this.name = name;
        this.email = email;
        this.username = username;
        this.server = server;
        this.type = type;
        this.fullname = fullname;
        this.partner = partner;
        this.calendarEnabled = calendarEnabled;
        this.contactsEnabled = contactsEnabled;
        this.recreated = recreated;
    }
}
