/*
 * Stand-in for JSR-75's javax.microedition.pim.Event, which MicroEmulator does not ship: a
 * calendar entry of the EventList, with JSR-75's field numbers and an optional repeat rule.
 */
package javax.microedition.pim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Event extends PIMItem
{
    public static final int ALARM = 100;
    public static final int CLASS = 101;
    public static final int END = 102;
    public static final int LOCATION = 103;
    public static final int NOTE = 104;
    public static final int REVISION = 105;
    public static final int START = 106;
    public static final int SUMMARY = 107;
    public static final int UID = 108;

    public static final int CLASS_CONFIDENTIAL = 200;
    public static final int CLASS_PRIVATE = 201;
    public static final int CLASS_PUBLIC = 202;

    private RepeatRule repeat;

    Event(PIMList list)
    {
        super(list);
    }

    int uidField()
    {
        return UID;
    }

    /** A copy of the event's repeat rule, or null when it does not repeat. */
    public RepeatRule getRepeat()
    {
        return repeat == null ? null : repeat.copy();
    }

    /** Replaces the repeat rule; null makes the event a single one. */
    public void setRepeat(RepeatRule value)
    {
        repeat = value == null ? null : value.copy();
    }

    PIMItem copyFor(PIMList target)
    {
        Event copy = (Event) super.copyFor(target);
        copy.repeat = repeat == null ? null : repeat.copy();
        return copy;
    }

    void write(DataOutputStream out) throws IOException
    {
        super.write(out);
        out.writeBoolean(repeat != null);
        if (repeat != null) {
            repeat.write(out);
        }
    }

    void read(DataInputStream in) throws IOException
    {
        super.read(in);
        if (in.readBoolean()) {
            repeat = new RepeatRule();
            repeat.read(in);
        }
    }
}
