/*
 * Holds one logged event and turns it into bytes and back. toBytes writes type, subtype, tag,
 * primary, secondary, priority and timestamp in that fixed order, and fromBytes reads them in the
 * same order. The two text lines may be null, so each one is written as a presence flag followed
 * by its text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One EventLog entry: type and subtype codes, two text lines, a priority, a tag and the time it
 * was logged. EventLog persists it through toBytes/fromBytes.
 */
public final class ActionEvent {
    public int type;
    public int subtype;
    /** "N/A" unless the event was logged with a tag */
    public String tag = "N/A";
    public String primary;
    public String secondary;
    public int priority;
    public long timestamp;

    public ActionEvent(int type, int subtype, String primary, String secondary, int priority) {
        this.type = type;
        this.subtype = subtype;
        this.primary = primary;
        this.secondary = secondary;
        this.priority = priority;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(type);
        out.writeInt(subtype);
        // A null tag is stored as "N/A", so a decoded event never has a null tag.
        out.writeUTF(tag == null ? "N/A" : tag);
        writeText(out, primary);
        writeText(out, secondary);
        out.writeInt(priority);
        out.writeLong(timestamp);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Any change to the field order in toBytes must be made here too, or later fields are decoded
     * from the wrong bytes.
     */
    public static ActionEvent fromBytes(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int type = in.readInt();
        int subtype = in.readInt();
        String tag = in.readUTF();
        String primary = readText(in);
        String secondary = readText(in);
        // Priority follows the two text lines in the stream, so it is read only after both of
        // them.
        ActionEvent event = new ActionEvent(type, subtype, primary, secondary, in.readInt());
        event.tag = tag;
        event.timestamp = in.readLong();
        return event;
    }

    /**
     * For example, a null string writes a single false byte and no text, and readText then returns
     * null.
     */
    private static void writeText(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
