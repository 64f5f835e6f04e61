/*
 * Stand-in for JSR-75's javax.microedition.pim.EventList, which MicroEmulator does not ship: the
 * device's calendar, with the fields ALARM, CLASS, END, LOCATION, NOTE, REVISION, START, SUMMARY
 * and UID, and repeat rules of every frequency.
 */
package javax.microedition.pim;

public class EventList extends PIMList
{
    EventList(ItemFile file, int mode)
    {
        super(file, mode);
    }

    int fieldType(int field)
    {
        switch (field) {
        case Event.ALARM:
        case Event.CLASS:
            return INT;
        case Event.END:
        case Event.REVISION:
        case Event.START:
            return DATE;
        case Event.LOCATION:
        case Event.NOTE:
        case Event.SUMMARY:
        case Event.UID:
            return STRING;
        default:
            return -1;
        }
    }

    int attributeBits(int field)
    {
        return 0;
    }

    PIMItem newItem()
    {
        return new Event(this);
    }

    public int stringArraySize(int stringArrayField)
    {
        throw new IllegalArgumentException("not a string array field: " + stringArrayField);
    }

    public Event createEvent()
    {
        return new Event(this);
    }

    /** Removes the committed event with the same UID; one never committed is left alone. */
    public void removeEvent(Event event) throws PIMException
    {
        checkOpen();
        file.remove(event);
    }

    /**
     * The repeat-rule fields, and field combinations, usable with a frequency. Every frequency
     * takes COUNT, END and INTERVAL.
     */
    public int[] getSupportedRepeatRuleFields(int frequency)
    {
        switch (frequency) {
        case RepeatRule.DAILY:
            return new int[] { RepeatRule.COUNT, RepeatRule.END, RepeatRule.INTERVAL };
        case RepeatRule.WEEKLY:
            return new int[] { RepeatRule.COUNT, RepeatRule.END, RepeatRule.INTERVAL,
                RepeatRule.DAY_IN_WEEK };
        case RepeatRule.MONTHLY:
            return new int[] { RepeatRule.COUNT, RepeatRule.END, RepeatRule.INTERVAL,
                RepeatRule.DAY_IN_MONTH, RepeatRule.DAY_IN_WEEK, RepeatRule.WEEK_IN_MONTH,
                RepeatRule.DAY_IN_WEEK | RepeatRule.WEEK_IN_MONTH };
        case RepeatRule.YEARLY:
            return new int[] { RepeatRule.COUNT, RepeatRule.END, RepeatRule.INTERVAL,
                RepeatRule.DAY_IN_MONTH, RepeatRule.DAY_IN_WEEK, RepeatRule.WEEK_IN_MONTH,
                RepeatRule.MONTH_IN_YEAR, RepeatRule.DAY_IN_MONTH | RepeatRule.MONTH_IN_YEAR,
                RepeatRule.DAY_IN_WEEK | RepeatRule.WEEK_IN_MONTH | RepeatRule.MONTH_IN_YEAR };
        default:
            return new int[0];
        }
    }
}
