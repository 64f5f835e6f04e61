package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MessageHeader {
    public String owner;
    public int score;
    public int level;
    public int total;
    public long timestamp;
    public int rank;
    public int moves;
    public int state;
    public byte flags;
    public String note = null;
    public String title;
    public int recordId;

    /**
     * recordId stays 0 until the record is read back through the id constructor.
     */
    public MessageHeader()
    {
    	moves=0;
    }

    public MessageHeader(int id, byte[] data)
    {
        recordId = id;
        fromBytes(data);
    }

    /**
     * The write order is the stored format and must match fromBytes field for field. title, owner
     * and note must be non-null, since writeUTF cannot encode null. Returns null if writing fails.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bos);
        byte[] data = null;

        try {
            ds.writeInt(score);
            ds.writeInt(level);
            ds.writeInt(total);
            ds.writeLong(timestamp);
            ds.writeInt(state);
            ds.writeByte(flags);
            ds.writeInt(rank);
            ds.writeInt(moves);
            ds.writeUTF(title);
            ds.writeUTF(owner);
            ds.writeUTF(note);
            ds.flush();
            data = bos.toByteArray();

        } catch (IOException ioe) {
        }

        return data;
    }

    /**
     * On truncated data, reading stops at the failing field, and that field and the later ones
     * keep their prior values.
     */
    private void fromBytes(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(bis);

        try {
            score = stream.readInt();
            level = stream.readInt();
            total = stream.readInt();
            timestamp = stream.readLong();
            state = stream.readInt();
            flags = stream.readByte();
            rank = stream.readInt();
            moves = stream.readInt();
            title = stream.readUTF();
            owner = stream.readUTF();
            note = stream.readUTF();
        } catch (IOException ioe) {
        }
    }

    public final boolean hasFlag(byte mask) {
        return (flags & mask) != 0;
    }

    public final boolean isActive() {
        // Only state 1 counts as inactive; every other value, including 0, is active.
        return state != 1;
    }
}
