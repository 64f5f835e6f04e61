package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry in the attachment registry
 */
public final class RecordEntry
{
    /** The attachment id */
    public int   id       = 0;
    /** The name of the object */
    public String name         = "";
    /** The size in bytes */
    public int   size         = 0;
    /** The bytes received so far */
    public int   received      = 0;
    /** A path under the attachment directory */
    public String url      = "";
    /** Enabled flag */
    public boolean enabled    = false;
    /** 1 while the attachment is being fetched */
    public byte    fetching   = 0;
    /** 0 nothing stored, 1 partial, 2 complete */
    public byte    state      = 0;

    /**
     * Creates an entry according to the given name, URI or both,
     * on attachment directory, with the given size.
     * 
     * @param name  the name of the entry, or null.
     * @param url   the URI of the entry, or null.
     * @param size the size of the attachment in bytes.
     */
    public RecordEntry(String name, String url, int size)
    {
        // With both name and url null, every field keeps its default and size is ignored,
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
            this.size = size;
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
            // Field order here must match read exactly. id is stored as one byte, so 200 reads
            // back as -56. writeUTF throws NullPointerException on a null name or url.
            s.writeByte(id);
            s.writeUTF(name);
            s.writeUTF(url);
            s.writeInt(size);
            s.writeInt(received);
            s.writeByte(fetching);
            s.writeByte(state);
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
            id = s.readByte();
            name = s.readUTF();
            url = s.readUTF();
            size = s.readInt();
            received = s.readInt();
            fetching = s.readByte();
            state = s.readByte();
            enabled = s.readBoolean();
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
    }
}
