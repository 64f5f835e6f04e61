/*
 * Holds one message's header fields and converts them to and from a byte record with
 * DataOutputStream and DataInputStream. The byte-array constructor fills the fields by decoding.
 * The no-argument constructor leaves them for the caller to set before toBytes. recordId is never
 * part of the encoded bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MessageHeader {
    public String recipients;
    public int messageId;
    public int messageRecordId;
    public int bodySize;
    public long timestamp;
    public int importance;
    public int attachmentCount;
    public int type;
    public byte flags;
    public String subject = null;
    public String sender;
    public int recordId;

    public MessageHeader()
    {
    	attachmentCount=0;
    }

    public MessageHeader(int id, byte[] data)
    {
        // recordId comes from the caller, not from data.
        recordId = id;
        fromBytes(data);
    }

    /**
     * The write order is the stored format and must match fromBytes field for field. sender,
     * recipients and subject must be non-null, since writeUTF cannot encode null. Returns null if
     * writing fails.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bos);
        byte[] data = null;

        try {
            ds.writeInt(messageId);
            ds.writeInt(messageRecordId);
            ds.writeInt(bodySize);
            ds.writeLong(timestamp);
            ds.writeInt(type);
            ds.writeByte(flags);
            ds.writeInt(importance);
            ds.writeInt(attachmentCount);
            ds.writeUTF(sender);
            ds.writeUTF(recipients);
            ds.writeUTF(subject);
            ds.flush();
            data = bos.toByteArray();

        } catch (IOException ioe) {
        }

        return data;
    }

    /**
     * Reads in toBytes order: three ints, a long, an int, the flag byte, two more ints, then three
     * modified-UTF strings. On a truncated or malformed record the read stops and later fields
     * keep their defaults; for example subject stays null.
     */
    private void fromBytes(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(bis);

        try {
            messageId = stream.readInt();
            messageRecordId = stream.readInt();
            bodySize = stream.readInt();
            timestamp = stream.readLong();
            type = stream.readInt();
            flags = stream.readByte();
            importance = stream.readInt();
            attachmentCount = stream.readInt();
            sender = stream.readUTF();
            recipients = stream.readUTF();
            subject = stream.readUTF();
        } catch (IOException ioe) {
        }
    }

    public final boolean hasFlag(byte mask) {
        // True when any bit of mask is also set in flags; flags 0x05 with mask 0x04 gives true,
        // and with mask 0x02 gives false.
        return (flags & mask) != 0;
    }

    public final boolean isMeeting() {
        // Only type 1 counts as a plain message; every other value, including 0, is a meeting.
        return type != 1;
    }
}
