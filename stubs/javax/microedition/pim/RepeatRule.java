/*
 * Stand-in for JSR-75's javax.microedition.pim.RepeatRule, which MicroEmulator does not ship: how
 * an event repeats (frequency, interval, count, end, days, weeks and months, exception dates), with
 * JSR-75's field and value numbers. dates() works the occurrences out in the local time zone,
 * with weeks starting on Sunday.
 */
package javax.microedition.pim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JSR-75's RepeatRule also defines DAY_IN_YEAR and the week constants FIRST through FIFTHLAST, has
 * removeExceptDate, and overrides equals to compare content; this stub has none of these, so week
 * masks must be written as plain numbers and two rules with the same fields are not equal.
 */
public class RepeatRule
{
    public static final int FREQUENCY = 0;
    public static final int DAY_IN_MONTH = 1;
    public static final int DAY_IN_WEEK = 2;
    public static final int MONTH_IN_YEAR = 8;
    public static final int WEEK_IN_MONTH = 16;
    public static final int COUNT = 32;
    public static final int END = 64;
    public static final int INTERVAL = 128;

    public static final int DAILY = 16;
    public static final int WEEKLY = 17;
    public static final int MONTHLY = 18;
    public static final int YEARLY = 19;

    public static final int SATURDAY = 0x400;
    public static final int FRIDAY = 0x800;
    public static final int THURSDAY = 0x1000;
    public static final int WEDNESDAY = 0x2000;
    public static final int TUESDAY = 0x4000;
    public static final int MONDAY = 0x8000;
    public static final int SUNDAY = 0x10000;

    public static final int JANUARY = 0x20000;
    public static final int FEBRUARY = 0x40000;
    public static final int MARCH = 0x80000;
    public static final int APRIL = 0x100000;
    public static final int MAY = 0x200000;
    public static final int JUNE = 0x400000;
    public static final int JULY = 0x800000;
    public static final int AUGUST = 0x1000000;
    public static final int SEPTEMBER = 0x2000000;
    public static final int OCTOBER = 0x4000000;
    public static final int NOVEMBER = 0x8000000;
    public static final int DECEMBER = 0x10000000;

    /** Calendar.SUNDAY..SATURDAY in order, with their day bits. */
    private static final int[] DAY_BITS = { SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY };

    /** Integer field -> Integer, or Long for END. */
    private Hashtable fields = new Hashtable();
    /** Long exception dates. */
    private Vector exceptDates = new Vector();

    public RepeatRule()
    {
    }

    /**
     * A field without a value gives IllegalArgumentException here, whereas JSR-75 throws
     * FieldEmptyException for it.
     */
    public int getInt(int field)
    {
        Object v = fields.get(new Integer(field));
        if (!(v instanceof Integer)) {
            throw new IllegalArgumentException("int field " + field + " is not set");
        }
        return ((Integer) v).intValue();
    }

    /**
     * Any field other than END is stored with any value, where JSR-75 throws
     * IllegalArgumentException for a field or value not valid for setInt; a stored DAY_IN_YEAR
     * (4), for example, is kept but dates() never reads it.
     */
    public void setInt(int field, int value)
    {
        if (field == END) {
            throw new IllegalArgumentException("END is a date");
        }
        fields.put(new Integer(field), new Integer(value));
    }

    /**
     * As in getInt, an END without a value gives IllegalArgumentException here rather than
     * JSR-75's FieldEmptyException.
     */
    public long getDate(int field)
    {
        Object v = fields.get(new Integer(field));
        if (!(v instanceof Long)) {
            throw new IllegalArgumentException("date field " + field + " is not set");
        }
        return ((Long) v).longValue();
    }

    public void setDate(int field, long value)
    {
        if (field != END) {
            throw new IllegalArgumentException("field " + field + " is not a date");
        }
        fields.put(new Integer(field), new Long(value));
    }

    /** The fields that hold a value. */
    public int[] getFields()
    {
        int[] result = new int[fields.size()];
        int i = 0;
        for (Enumeration e = fields.keys(); e.hasMoreElements(); ) {
            result[i++] = ((Integer) e.nextElement()).intValue();
        }
        return result;
    }

    public void addExceptDate(long date)
    {
        exceptDates.addElement(new Long(date));
    }

    /** The exception dates, as java.util.Date. */
    public Enumeration getExceptDates()
    {
        Vector v = new Vector();
        for (int i = 0; i < exceptDates.size(); i++) {
            v.addElement(new Date(((Long) exceptDates.elementAt(i)).longValue()));
        }
        return v.elements();
    }

    private boolean has(int field)
    {
        return fields.containsKey(new Integer(field));
    }

    /**
     * The occurrences (java.util.Date) of an event starting at startDate that fall within
     * [subsetBeginning, subsetEnding], leaving out the exception dates' days. COUNT counts the
     * occurrences from startDate on, END ends them after its day.
     */
    public Enumeration dates(long startDate, long subsetBeginning, long subsetEnding)
    {
        Vector found = new Vector();
        if (subsetEnding < subsetBeginning) {
            throw new IllegalArgumentException("subset ends before it begins");
        }
        Calendar start = Calendar.getInstance();
        start.setTime(new Date(startDate));
        if (!has(FREQUENCY)) {
            if (startDate >= subsetBeginning && startDate <= subsetEnding && !excepted(start)) {
                found.addElement(new Date(startDate));
            }
            return found.elements();
        }
        int frequency = getInt(FREQUENCY);
        int interval = has(INTERVAL) && getInt(INTERVAL) > 0 ? getInt(INTERVAL) : 1;
        int count = has(COUNT) ? getInt(COUNT) : 0;
        long last = subsetEnding;
        if (has(END)) {
            Calendar end = Calendar.getInstance();
            end.setTime(new Date(getDate(END)));
            setDay(end, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);
            last = Math.min(last, end.getTime().getTime());
        }

        // The period (day, week, month or year) the start falls in, at its first day.
        Calendar period = Calendar.getInstance();
        period.setTime(new Date(startDate));
        setDay(period, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        if (frequency == WEEKLY) {
            period.add(Calendar.DATE, Calendar.SUNDAY - period.get(Calendar.DAY_OF_WEEK));
        } else if (frequency == MONTHLY) {
            period.set(Calendar.DATE, 1);
        } else if (frequency == YEARLY) {
            period.set(Calendar.DATE, 1);
            period.set(Calendar.MONTH, Calendar.JANUARY);
        } else if (frequency != DAILY) {
            return found.elements();
        }

        int produced = 0;
        while (period.getTime().getTime() <= last && (count == 0 || produced < count)) {
            Vector days = new Vector();
            periodDays(frequency, period, start, days);
            for (int i = 0; i < days.size() && (count == 0 || produced < count); i++) {
                Calendar day = (Calendar) days.elementAt(i);
                day.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
                day.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
                day.set(Calendar.SECOND, start.get(Calendar.SECOND));
                day.set(Calendar.MILLISECOND, start.get(Calendar.MILLISECOND));
                long t = day.getTime().getTime();
                if (t < startDate) {
                    continue;
                }
                if (t > last) {
                    break;
                }
                produced++;
                if (t >= subsetBeginning && !excepted(day)) {
                    found.addElement(new Date(t));
                }
            }
            if (frequency == DAILY) {
                period.add(Calendar.DATE, interval);
            } else if (frequency == WEEKLY) {
                period.add(Calendar.DATE, 7 * interval);
            } else if (frequency == MONTHLY) {
                period.add(Calendar.MONTH, interval);
            } else {
                period.add(Calendar.YEAR, interval);
            }
        }
        return found.elements();
    }

    /** Adds the days (Calendars at midnight, in order) the rule picks within one period. */
    private void periodDays(int frequency, Calendar period, Calendar start, Vector days)
    {
        if (frequency == DAILY) {
            days.addElement(period.clone());
        } else if (frequency == WEEKLY) {
            int mask = has(DAY_IN_WEEK) ? getInt(DAY_IN_WEEK) : DAY_BITS[start.get(Calendar.DAY_OF_WEEK) - 1];
            for (int d = 0; d < 7; d++) {
                if ((mask & DAY_BITS[d]) != 0) {
                    Calendar day = (Calendar) period.clone();
                    day.add(Calendar.DATE, d);
                    days.addElement(day);
                }
            }
        } else if (frequency == MONTHLY) {
            monthDays(period.get(Calendar.YEAR), period.get(Calendar.MONTH), start, days);
        } else {
            int months = has(MONTH_IN_YEAR) ? getInt(MONTH_IN_YEAR) : (JANUARY << start.get(Calendar.MONTH));
            for (int m = 0; m < 12; m++) {
                if ((months & (JANUARY << m)) != 0) {
                    monthDays(period.get(Calendar.YEAR), m, start, days);
                }
            }
        }
    }

    /** The days of one month the rule picks: a date, weekdays (by week), or the start's date. */
    private void monthDays(int year, int month, Calendar start, Vector days)
    {
        Calendar first = (Calendar) start.clone();
        setDay(first, year, month, 1);
        int length = first.getActualMaximum(Calendar.DATE);
        if (has(DAY_IN_WEEK)) {
            int mask = getInt(DAY_IN_WEEK);
            int weeks = has(WEEK_IN_MONTH) ? getInt(WEEK_IN_MONTH) : 0;
            for (int date = 1; date <= length; date++) {
                Calendar day = (Calendar) first.clone();
                day.set(Calendar.DATE, date);
                if ((mask & DAY_BITS[day.get(Calendar.DAY_OF_WEEK) - 1]) == 0) {
                    continue;
                }
                // FIRST..FIFTH are 1..16 counted from the start, LAST..FIFTHLAST 32..512 from the end.
                int fromStart = 1 << ((date - 1) / 7);
                int fromEnd = 32 << ((length - date) / 7);
                if (weeks == 0 || (weeks & fromStart) != 0 || (weeks & fromEnd) != 0) {
                    days.addElement(day);
                }
            }
            return;
        }
        int date = has(DAY_IN_MONTH) ? getInt(DAY_IN_MONTH) : start.get(Calendar.DATE);
        if (date >= 1 && date <= length) {
            Calendar day = (Calendar) first.clone();
            day.set(Calendar.DATE, date);
            days.addElement(day);
        }
    }

    private static void setDay(Calendar c, int year, int month, int date)
    {
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DATE, 1);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** True when an exception date falls on the same local day. */
    private boolean excepted(Calendar day)
    {
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < exceptDates.size(); i++) {
            c.setTime(new Date(((Long) exceptDates.elementAt(i)).longValue()));
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return true;
            }
        }
        return false;
    }

    RepeatRule copy()
    {
        RepeatRule copy = new RepeatRule();
        copy.fields = (Hashtable) fields.clone();
        copy.exceptDates = (Vector) exceptDates.clone();
        return copy;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeInt(fields.size());
        for (Enumeration e = fields.keys(); e.hasMoreElements(); ) {
            Integer key = (Integer) e.nextElement();
            Object v = fields.get(key);
            out.writeInt(key.intValue());
            out.writeLong(v instanceof Long ? ((Long) v).longValue() : ((Integer) v).intValue());
        }
        out.writeInt(exceptDates.size());
        for (int i = 0; i < exceptDates.size(); i++) {
            out.writeLong(((Long) exceptDates.elementAt(i)).longValue());
        }
    }

    void read(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int field = in.readInt();
            long v = in.readLong();
            if (field == END) {
                setDate(field, v);
            } else {
                setInt(field, (int) v);
            }
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            exceptDates.addElement(new Long(in.readLong()));
        }
    }
}
