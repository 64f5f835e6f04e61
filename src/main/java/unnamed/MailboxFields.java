package unnamed;

/**
 * The fields of an AddMailbox or UpdateMailbox command.
 */
public final class MailboxFields
{
    public String name = "";
    public String address = "";
    public String host = "";
    public String account = "";
    public String options = "";
    /** Premium mailbox token, null when the command carries none */
    public String token = null;
    /** "true" unless the server says otherwise; never null */
    public String active = "true";
    /** Wake channel the mailbox belongs to, -1 when not given */
    public int channel = -1;

    public MailboxFields()
    {
    }
}
