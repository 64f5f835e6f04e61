package unnamed;

import java.util.Vector;

/**
 * How a calendar event repeats, as the sync protocol and PimEventHelper describe it: the type
 * (Daily, Weekly, MonthlyByDate, MonthlyByDay, YearlyByDate, YearlyByDay), the interval, the last
 * day (-1 for none), the day pattern and the exception dates.
 */
public final class RepeatInfo {

	public String type = "";
	public int interval = 1;
	public long until = -1;

	// Always one pattern: buildEventXml reads the first one even for Daily.
	private RepeatPattern[] patterns = { new RepeatPattern() };
	private Vector exceptionDates = new Vector();

	public RepeatPattern[] getPatterns() {
		return patterns;
	}

	public void setPattern(RepeatPattern pattern) {
		patterns = new RepeatPattern[] { pattern };
	}

	public long[] getExceptionDates() {
		long[] dates = new long[exceptionDates.size()];
		for (int i = 0; i < dates.length; i++) {
			dates[i] = ((Long) exceptionDates.elementAt(i)).longValue();
		}
		return dates;
	}

	public void addExceptionDate(long date) {
		exceptionDates.addElement(new Long(date));
	}

	/**
	 * Built from the content only, since it goes into the event checksum: two equal rules give
	 * the same text.
	 */
	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append(type).append(';').append(interval).append(';').append(until);
		for (int i = 0; i < patterns.length; i++) {
			text.append(';').append(patterns[i].dayOfMonth).append(',').append(patterns[i].weekdayMask);
			text.append(',').append(patterns[i].weekOrdinal).append(',').append(patterns[i].monthMask);
		}
		long[] dates = getExceptionDates();
		for (int i = 0; i < dates.length; i++) {
			text.append(";x").append(dates[i]);
		}
		return text.toString();
	}
}
