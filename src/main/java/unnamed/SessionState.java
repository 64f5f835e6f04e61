package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The class contains the mutable members of a session.
 */
public final class SessionState
{
    /** Session ID */
    public int          sessionId;
    /** Action counter */
    public int          counter;
    /** Operations enabled */
    public boolean      enabled  = true;
    /** Logged-in flag */
    private boolean loggedIn;
    /** Paused flag */
    private boolean paused;
    /** Token */
    public String       token;
    /** Retry count */
    public int          retryCount;
    /** Sequence number */
    public int          sequence;

    public SessionState()
    {
        // do nothing
    }

    /**
     * Converts an array of bytes into this object.
     * 
     * @param bytes the array of bytes to be converted.
     */
    public final void deserialize(byte[] bytes)
    {
        DataInputStream idata = new DataInputStream(
            new ByteArrayInputStream(bytes));

        try
        {
            // Order must match serialize. enabled and sequence are not stored, so they keep their
            // current values.
            this.sessionId = idata.readInt();
            this.counter = idata.readInt();
            this.loggedIn = idata.readBoolean();
            this.paused = idata.readBoolean();
            this.token = idata.readUTF();
            this.retryCount = idata.readInt();

            idata.close();
        }
        catch (IOException e)
        {
            // Keep the values read so far
        }
    }

    /**
     * Serializes this object into a byte array.
     * 
     * @return the byte array from serialization or null if the serialization
     *         failed.
     */
    public final byte[] serialize()
    {
        ByteArrayOutputStream tmpBytes = new ByteArrayOutputStream();
        DataOutputStream odata = new DataOutputStream(tmpBytes);
        byte[] bytes = null;

        try
        {
            // Layout is 4 + 4 + 1 + 1 + (2 + UTF-8 bytes of token) + 4, so token "ab" gives 18
            // bytes. token must be non-null, or writeUTF throws NullPointerException, which is not
            // caught here.
            odata.writeInt(this.sessionId);
            odata.writeInt(this.counter);
            odata.writeBoolean(this.loggedIn);
            odata.writeBoolean(this.paused);
            odata.writeUTF(this.token);
            odata.writeInt(this.retryCount);
            
            odata.flush();
            bytes = tmpBytes.toByteArray();
            odata.close();
        }
        catch (IOException e)
        {
        }
        
        return bytes;
    }
}
