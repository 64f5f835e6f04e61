package unnamed;

/**
 * The fields of an AddFolder or UpdateFolder command.
 */
public final class MailFolderMetadata {

    public int parentId;
    public String type = "";
    public String displayName = "";
    public String serverId = "";
    public String email = "";
    public int state;
}
