package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry in the attachment registry
 */
public final class RecordEntry
{
    /** The kind of object */
    public int   kind       = 0;
    /** The name of the object */
    public String name         = "";
    /** The ID of the object */
    public int   recordId         = 0;
    /** The version of the object */
    public int   version      = 0;
    /** A path under the attachment directory */
    public String url      = "";
    /** Enabled flag */
    public boolean enabled    = false;
    /** Priority */
    public byte    priority   = 0;
    /** Flags */
    public byte    flags      = 0;

    /**
     * Creates an entry according to the given name, URI or both,
     * on attachment directory, and assigns a record ID.
     * 
     * @param name  the name of the entry, or null.
     * @param url   the URI of the entry, or null.
     * @param recordId the ID of the attachment.
     */
    public RecordEntry(String name, String url, int recordId)
    {
        // With both name and url null, every field keeps its default and recordId is ignored,
        // staying 0.
        if (name != null || url != null)
        {
            if (name != null)
            {
                this.name = name;
            }
            else
            {
                // The name is derived from the url when only the url is given.
                this.name = FileUtil.fileName(url);
            }
            if (url != null)
            {
                this.url = url;
            }
            else
            {
                // name is non-null here, so "a.jpg" gives attachmentDir + "a.jpg".
                this.url = FileUtil.attachmentDir + name;
            }
            this.recordId = recordId;
        }
    }

    /**
     * Empty constructor.
     */
    public RecordEntry()
    {
    }

    /**
     * Writes this object to an output stream...
     * 
     * @param s the output stream.
     */
    public final void write(DataOutputStream s) throws IOException
    {
        try
        {
            // Field order here must match read exactly. kind is stored as one byte, so 200 reads
            // back as -56. writeUTF throws NullPointerException on a null name or url.
            s.writeByte(kind);
            s.writeUTF(name);
            s.writeUTF(url);
            s.writeInt(recordId);
            s.writeInt(version);
            s.writeByte(priority);
            s.writeByte(flags);
            s.writeBoolean(enabled);
            s.flush();
        }
        catch (IOException e)
        {
            System.out.println(e);
            throw e;
        }
    }

    /**
     * Reads an object from an input stream...
     * 
     * @param s the input stream.
     */
    public final void read(DataInputStream s)
    {
        // On an IOException the fields read before the failure keep their new values and the rest
        // keep their old ones.
        try
        {
            kind = s.readByte();
            name = s.readUTF();
            url = s.readUTF();
            recordId = s.readInt();
            version = s.readInt();
            priority = s.readByte();
            flags = s.readByte();
            enabled = s.readBoolean();
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
    }
}
