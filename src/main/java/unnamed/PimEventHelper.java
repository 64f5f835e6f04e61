package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.pim.Event;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.RepeatRule;

/**
 * Helper on top of the PIM EventList/Event classes for creating, updating,
 * reading and deleting calendar events.
 */
public final class PimEventHelper extends PimStore {

	private static PimEventHelper instance = null;
	private static boolean initialized = false;
	
	private PimEventHelper() {
	}

	/**
	 * @return PimEventHelper instance
	 */
	public static PimEventHelper getInstance() {
		// The first call creates the instance, and later calls return the same object.
		if (false == initialized) {
			instance = new PimEventHelper();
			initialized = true;
		}
		return instance;
	}

	/**
	 * Calculates the number of occurrences within next 7 days.
	 * 
	 * 1. For yearly repeats the start date is moved into the current year and
	 * the following year, and each of these occurrences is checked by hand
	 * against the range (and against the repeat rule's END date).
	 * 
	 * 2. For other repeat rules the occurrences returned by
	 * RepeatRule.dates() for the range are counted.
	 * 
	 * 3. If the event object does not contain a repeat rule, then we check if
	 * the event itself falls in range, and if so then count is 1.
	 * 
	 * @param event object event to calculate occurrences from
	 * @return number of occurrences in next 7 days
	 */
	public final int countOccurrences(Event event) {
		int counter = 0;
		try {
			long nowMillis = Util.gmtCalendar().getTime().getTime();
			// 7 × 24 × 60 × 60 × 1000 = 604800000 ms. The repeating branches treat the window as
			// [now, now + 7 days), with the upper end excluded.
			long sevenDaysOut = nowMillis + 604800000; // 7 days out
			RepeatRule repeatRule = event.getRepeat();

			if (null != repeatRule) {
				switch (repeatRule.getInt(RepeatRule.FREQUENCY)) {
				case RepeatRule.YEARLY: {
					// Calendar instance for the current time
					Calendar currentCalendar = Calendar
							.getInstance(TimeZone.getTimeZone("GMT"));
					currentCalendar.setTime(new Date(nowMillis));
					int currentYear = currentCalendar
							.get(java.util.Calendar.YEAR);

					// Calendar instance for the event start date
					long d = event.getDate(Event.START, 0);
					currentCalendar.setTime(new Date(d));

					// Set the year part to the current year
					currentCalendar.set(Calendar.YEAR, currentYear);

					// Check this year's and next year's occurrence
					for (int k = 0; k < 2; k++) {
						// Check if this occurrence (represented by
						// currentCalendar) is in range
						d = currentCalendar.getTime().getTime();
						// Check END before the range test, so an occurrence past the rule's END
						// date is never counted even when it falls inside the 7-day window.
						if ((containsField(repeatRule.getFields(),
								RepeatRule.END))
								&& (d > repeatRule.getDate(RepeatRule.END))) {
							// Repeat rule has an end date and it's before
							// this occurrence.
							break;
						}
						if ((d >= nowMillis) && (d < sevenDaysOut)) {
							counter++;
							// A 7-day window can hold at most one yearly occurrence, so stop after
							// the first hit. This branch therefore adds 0 or 1.
							break;
						}
						// Increment year for the next occurrence
						currentCalendar.set(Calendar.YEAR, (currentCalendar
								.get(Calendar.YEAR) + 1));
					}// occurrence
				}
					break;
				default: {
					// dates() gets the event START as the rule's origin and [nowMillis,
					// sevenDaysOut] as the subset, so only occurrences in the window are
					// enumerated and counted.
					Enumeration occurrences = (repeatRule.dates(event.getDate(
							Event.START, 0), nowMillis, sevenDaysOut));
					while (occurrences.hasMoreElements()) {
						counter++;
						occurrences.nextElement();
					}
				}
					break;
				} //repeatRule.getInt(RepeatRule.FREQUENCY)
			} else {
				if (event.getDate(Event.START, 0) >= nowMillis && event.getDate(Event.START, 0) <= sevenDaysOut) {
					counter++;
				}
			}//end null != repeatRule
		} catch (Exception e) {
			// NOP
		} catch (Throwable e) {
			// NOP
		}
		// Any exception or error above is swallowed, so this returns the count reached so far: 0
		// if it failed before counting.
		return counter;
	}

	/**
	 * Create new event, read values and extract count of occurrences, and
	 * return values extracted as a string array.
	 * 
	 * @param eventData
	 *            data to create the event
	 * @throws AlertException
	 *             on operation error
	 * @return String array describing the results
	 *         <p>
	 *         [0] create success (true|false)
	 *         <p>
	 *         [1] unique id
	 *         <p>
	 *         [2] event checksum (as produced by eventChecksum())
	 *         <p>
	 *         [3] occurrence count
	 */
	public final String[] createEvent(EventData eventData) throws AlertException {
		Event event = null;
		String[] result = { "false", "", "", "" };

		try {
			// create the new event
			boolean createSuccess = false;
			int i = 0;
			// Up to 8 attempts. Each attempt builds a fresh event, and an attempt without both
			// START and END is removed before the next try.
			while ((!createSuccess) && (i != 8)) {
				event = newEvent();
				applyFields(event, eventData, false);
				try {
					// commit the event
					event.commit();
					// store number of occurrences in result
					result[3] = Integer.toString(countOccurrences(event));
				} catch (PIMException e) {
					// an event that cannot be stored is an error, reported below as 901
					throw e;
				}
				if ((event.countValues(Event.START) == 0)
						|| (event.countValues(Event.END) == 0)) {
					// event must have START and END
					createSuccess = false;
					eventList.removeEvent(event);
					i++;
				} else {
					createSuccess = true;
				}
			}

			// Only i == 8 (all attempts rejected) skips this. The result then keeps "false" and
			// empty strings for the id and checksum.
			if (i < 8) {

				// store result of create option
				result[0] = String.valueOf(createSuccess);
				// store unique id
				if (event.countValues(Event.UID) > 0) {
					result[1] = event.getString(Event.UID, 0);
				}
				// store event checksum
				result[2] = String.valueOf(eventChecksum(event));

			}

		} catch (Exception e) {
			// Any Exception from creation, commit handling or export is reported as code 901 with
			// its message.
			throw new AlertException(901,
					e.getMessage());
		}
		return result;

	}

	/**
	 * Finds event by UID and applies the given data to it.
	 * 
	 * @param eventId
	 *            event uid
	 * @param eventData
	 *            client data for updated event
	 * @throws AlertException
	 *             on operation error
	 * @return crc32 checksum of the newly modified event
	 */
	public final int updateEvent(String eventId, EventData eventData) throws AlertException {
		Event event = null;
		int checksum = 0;

		try {
			// find the event to update
			event = findEvent(eventId);

			if (null != event) {
				// modify fields
				applyFields(event, eventData, true);
				// commit event changes
				event.commit();
				// store crc32 checksum of the newly modified event.
				checksum = eventChecksum(event);
			}

			// An unknown UID is not an error here: the method returns 0, the same value
			// eventChecksum gives for a null event.
			return checksum;

		} catch (PIMException e) {
			throw new AlertException(901,
					e.getMessage());
		}
	}

	/**
	 * Finds event by ID then deletes and return its occurrence count.
	 * A failed removal throws; on any other error the count gathered so far is returned.
	 * 
	 * @param eventId
	 *            event ID
	 * @return number of occurrences in the next 7 days
	 */
	public final int deleteEvent(String eventId) throws AlertException {
		Event event = null;
		int occurrences = 0;

		try {
			try {
				// find event to delete
				event = findEvent(eventId);

				if (null != event) {
					// count occurrences
					occurrences = countOccurrences(event);
					// delete event
					eventList.removeEvent(event);
				}

				return occurrences;

			} catch (PIMException e) {
				throw new AlertException(901,
						e.getMessage());
			}
		} catch (AlertException e) {
			throw e;
		} catch (Throwable e) {
			return occurrences;
		}
	}

	/**
	 * populates the event with data
	 * @param event event to populate
	 * @param eventData data to write into the event
	 * @param isUpdate true to replace existing values instead of adding new ones
	 * @throws AlertException if the repeat rule cannot be applied
	 */
	private void applyFields(Event event, EventData eventData, boolean isUpdate) throws AlertException {

		// start date
		long startTime = eventData.startDate;
		// end time
		long endTime = eventData.endDate;

		// START is singular - ignore reading at index 1
		if ((eventStartSupported) && startTime > 0) {
			// On update, replace value 0 when one exists, so the singular field does not get a
			// second value. Otherwise add it. A start time of 0 or less leaves START untouched.
			if ((isUpdate) && (event.countValues(Event.START) != 0)) {
				event.setDate(Event.START, 0, 0, startTime);
			} else {
				event.addDate(Event.START, 0, startTime);
			}
		}

		// END is singular - ignore reading at index 1
		if ((eventEndSupported) && endTime > 0) {
			if ((isUpdate) && (event.countValues(Event.END) != 0)) {
				event.setDate(Event.END, 0, 0, endTime);
			} else {
				event.addDate(Event.END, 0, endTime);
			}
		}

		if ((eventAlarmSupported)
				&& eventData.alarm > 0) {
			if ((isUpdate) && (event.countValues(Event.ALARM) != 0)) {
				event.setInt(Event.ALARM, 0, 0, eventData.alarm);
			} else {
				event.addInt(Event.ALARM, 0, eventData.alarm);
			}
		}

		// SUMMARY is singular
		if (eventSummarySupported) {
			if ((isUpdate) && (event.countValues(Event.SUMMARY) != 0)) {
				event.setString(Event.SUMMARY, 0, 0, eventData.summary);
			} else {
				event.addString(Event.SUMMARY, 0, eventData.summary);
			}
		}

		// LOCATION is singular
		if (eventLocationSupported) {
			if ((isUpdate) && (event.countValues(Event.LOCATION) != 0)) {
				event.setString(Event.LOCATION, 0, 0, eventData.location);
			} else {
				event.addString(Event.LOCATION, 0, eventData.location);
			}
		}
		// NOTE is singular
		if (eventNoteSupported) {
			if ((isUpdate) && (event.countValues(Event.NOTE) != 0)) {
				event.setString(Event.NOTE, 0, 0, eventData.note);
			} else {
				event.addString(Event.NOTE, 0, eventData.note);
			}

		}

		if (eventClassSupported) {
			// sensitivity 0: public, 1 and 2: private, 3: confidential
			int tagValue = Event.CLASS_PUBLIC;
			// Values outside 0..3 keep CLASS_PUBLIC. Sensitivity 1 is written as PRIVATE but read
			// back by readFields as 2, so 1 does not round-trip.
			switch (eventData.sensitivity) {
			case 0:
				tagValue = Event.CLASS_PUBLIC;
				break;
			case 1:
			case 2:
				tagValue = Event.CLASS_PRIVATE;
				break;
			case 3:
				tagValue = Event.CLASS_CONFIDENTIAL;
				break;
			default:
				break;
			}
			if ((isUpdate) && (event.countValues(Event.CLASS) != 0)) {
				event.setInt(Event.CLASS, 0, 0, tagValue);
			} else {
				event.addInt(Event.CLASS, 0, tagValue);
			}
		}

		// data has not repeat rule specified - nothing else to do
		RepeatInfo repeatInfo = eventData.repeat;
		if (repeatInfo == null) {
			return;
		}

		// only a single repeat day entry is supported
		RepeatPattern[] patterns = repeatInfo.getPatterns();
		// Only one pattern is accepted. More than one is rejected with 403 before any
		// repeat rule is built.
		if (patterns.length > 1) {
			throw new AlertException(403);
		}

		RepeatRule repeatRule = new RepeatRule();
		if (repeatInfo.type.equals("Daily")) {
			int[] supportedFields = eventList
					.getSupportedRepeatRuleFields(RepeatRule.DAILY);
			// A frequency with no supported repeat rule fields on this list is rejected with 403.
			if (supportedFields.length == 0) {
				throw new AlertException(403);
			}

			// FREQ FIELD (required, single value)
			repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.DAILY);

			// repeat rule COUNT field (optional, single value)
			// used only when there is no end date
			if ((isRepeatRuleFieldSupported(RepeatRule.DAILY,
					RepeatRule.COUNT)) && (repeatInfo.until == -1)) {
				repeatRule.setInt(RepeatRule.COUNT, 1095);
			}

			// repeat rule INTERVAL field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.DAILY,
					RepeatRule.INTERVAL)) {
				repeatRule.setInt(RepeatRule.INTERVAL, repeatInfo.interval);
			}

			// repeat rule END field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.DAILY, RepeatRule.END) && (repeatInfo.until != -1)) {
				repeatRule.setDate(RepeatRule.END, repeatInfo.until);
			}

		} else if (repeatInfo.type.equals("Weekly")) {
			int[] supportedFields = eventList
					.getSupportedRepeatRuleFields(RepeatRule.WEEKLY);
			if (supportedFields.length == 0) {
				throw new AlertException(403);
			}

			// FREQ FIELD (required, single value)
			repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.WEEKLY);

			// repeat rule DAY_IN_WEEK field (optional, bitmask)
			if (isRepeatRuleFieldSupported(RepeatRule.WEEKLY,
					RepeatRule.DAY_IN_WEEK)) {
				repeatRule.setInt(RepeatRule.DAY_IN_WEEK, patterns[0].weekdayMask);
			}

			// repeat rule COUNT field (optional, single value)
			// used only when there is no end date
			if ((isRepeatRuleFieldSupported(RepeatRule.WEEKLY,
					RepeatRule.COUNT)) && (repeatInfo.until == -1)) {
				repeatRule.setInt(RepeatRule.COUNT, 312);
			}

			// repeat rule INTERVAL field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.WEEKLY,
					RepeatRule.INTERVAL)) {
				repeatRule.setInt(RepeatRule.INTERVAL, repeatInfo.interval);
			}

			// repeat rule END field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.WEEKLY, RepeatRule.END) && (repeatInfo.until != -1)) {
				repeatRule.setDate(RepeatRule.END, repeatInfo.until);
			}

		} else if (repeatInfo.type.equals("MonthlyByDate")) {
			int[] supportedFields = eventList
					.getSupportedRepeatRuleFields(RepeatRule.MONTHLY);
			if (supportedFields.length == 0) {
				throw new AlertException(403);
			}

			// FREQ FIELD (required, single value)
			repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.MONTHLY);

			// repeat rule DAY_IN_MONTH field (optional)
			if (isRepeatRuleFieldSupported(RepeatRule.MONTHLY,
					RepeatRule.DAY_IN_MONTH)) {
				repeatRule.setInt(RepeatRule.DAY_IN_MONTH, patterns[0].dayOfMonth);
			}

			// repeat rule COUNT field (optional, single value)
			// used only when there is no end date
			if ((isRepeatRuleFieldSupported(RepeatRule.MONTHLY, RepeatRule.COUNT))
					&& (repeatInfo.until == -1)) {
				repeatRule.setInt(RepeatRule.COUNT, 144);
			}

			// repeat rule INTERVAL field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.MONTHLY,
					RepeatRule.INTERVAL)) {
				repeatRule.setInt(RepeatRule.INTERVAL, repeatInfo.interval);
			}

			// repeat rule END field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.MONTHLY, RepeatRule.END) && (repeatInfo.until != -1)) {
				repeatRule.setDate(RepeatRule.END, repeatInfo.until);
			}

		} else if (repeatInfo.type.equals("MonthlyByDay")) {
			int[] supportedFields = eventList
					.getSupportedRepeatRuleFields(RepeatRule.MONTHLY);
			if (supportedFields.length == 0) {
				throw new AlertException(403);
			}

			// FREQ FIELD (required, single value)
			repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.MONTHLY);

			// DAY_IN_WEEK and WEEK_IN_MONTH are both required
			if ((!isRepeatRuleFieldSupported(RepeatRule.MONTHLY,
					RepeatRule.DAY_IN_WEEK))
					|| (!isRepeatRuleFieldSupported(RepeatRule.MONTHLY,
							RepeatRule.WEEK_IN_MONTH))) {
				throw new AlertException(403);
			}

			// repeat rule DAY_IN_WEEK field (required, bitmask)
			repeatRule.setInt(RepeatRule.DAY_IN_WEEK, patterns[0].weekdayMask);

			// repeat rule WEEK_IN_MONTH field (required, single value)
			repeatRule.setInt(RepeatRule.WEEK_IN_MONTH, patterns[0].weekOrdinal);

			// COUNT is queried but not set
			isRepeatRuleFieldSupported(RepeatRule.MONTHLY,
					RepeatRule.COUNT);

			// repeat rule INTERVAL field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.MONTHLY,
					RepeatRule.INTERVAL)) {
				repeatRule.setInt(RepeatRule.INTERVAL, repeatInfo.interval);
			}

			// repeat rule END field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.MONTHLY, RepeatRule.END) && (repeatInfo.until != -1)) {
				repeatRule.setDate(RepeatRule.END, repeatInfo.until);
			}

		} else if (repeatInfo.type.equals("YearlyByDate")) {
			int[] supportedFields = eventList
					.getSupportedRepeatRuleFields(RepeatRule.YEARLY);
			if (supportedFields.length == 0) {
				throw new AlertException(403);
			}

			// FREQ FIELD (required, single value)
			repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.YEARLY);

			// repeat rule DAY_IN_MONTH field (optional)
			// repeat rule MONTH_IN_YEAR field (optional)
			if (isRepeatRuleFieldSupported(RepeatRule.YEARLY,
					(RepeatRule.MONTH_IN_YEAR | RepeatRule.DAY_IN_MONTH))) {
				// DAY_IN_MONTH field
				repeatRule.setInt(RepeatRule.DAY_IN_MONTH, patterns[0].dayOfMonth);
				// MONTH_IN_YEAR field (bitmask)
				repeatRule
						.setInt(RepeatRule.MONTH_IN_YEAR, patterns[0].monthMask);
			}

			// repeat rule COUNT field (optional, single value)
			// used only when there is no end date
			if ((isRepeatRuleFieldSupported(RepeatRule.YEARLY,
					RepeatRule.COUNT)) && (repeatInfo.until == -1)) {
				repeatRule.setInt(RepeatRule.COUNT, 30);
			}

			// repeat rule INTERVAL field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.YEARLY,
					RepeatRule.INTERVAL)) {
				repeatRule.setInt(RepeatRule.INTERVAL, repeatInfo.interval);
			}

			// repeat rule END field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.YEARLY, RepeatRule.END) && (repeatInfo.until != -1)) {
				repeatRule.setDate(RepeatRule.END, repeatInfo.until);
			}

		} else if (repeatInfo.type.equals("YearlyByDay")) {
			int[] supportedFields = eventList
					.getSupportedRepeatRuleFields(RepeatRule.YEARLY);
			if (supportedFields.length == 0) {
				throw new AlertException(403);
			}

			// FREQ FIELD (required, single value)
			repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.YEARLY);

			// DAY_IN_WEEK, WEEK_IN_MONTH and MONTH_IN_YEAR are all required
			if ((!isRepeatRuleFieldSupported(RepeatRule.YEARLY,
					RepeatRule.DAY_IN_WEEK))
					|| (!isRepeatRuleFieldSupported(RepeatRule.YEARLY,
							RepeatRule.WEEK_IN_MONTH))
					|| (!isRepeatRuleFieldSupported(RepeatRule.YEARLY,
							RepeatRule.MONTH_IN_YEAR))) {
				throw new AlertException(403);
			}

			// repeat rule DAY_IN_WEEK field (required, bitmask)
			repeatRule.setInt(RepeatRule.DAY_IN_WEEK, patterns[0].weekdayMask);

			// repeat rule WEEK_IN_MONTH field (required, single value)
			repeatRule.setInt(RepeatRule.WEEK_IN_MONTH, patterns[0].weekOrdinal);

			// repeat rule MONTH_IN_YEAR field (required, single value)
			repeatRule.setInt(RepeatRule.MONTH_IN_YEAR, patterns[0].monthMask);

			// COUNT is queried but not set
			isRepeatRuleFieldSupported(RepeatRule.YEARLY,
					RepeatRule.COUNT);

			// repeat rule INTERVAL field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.YEARLY,
					RepeatRule.INTERVAL)) {
				repeatRule.setInt(RepeatRule.INTERVAL, repeatInfo.interval);
			}

			// repeat rule END field (recommended, single value)
			if (isRepeatRuleFieldSupported(RepeatRule.YEARLY, RepeatRule.END) && (repeatInfo.until != -1)) {
				repeatRule.setDate(RepeatRule.END, repeatInfo.until);
			}

		}

		// Exception dates are added before setRepeat, so the rule is complete when it is attached
		// to the event.
		long[] exceptionDates = repeatInfo.getExceptionDates();
		if (exceptionDates.length > 0) {
			for (int i = 0; i < exceptionDates.length; i++) {
				repeatRule.addExceptDate(exceptionDates[i]);
			}
		}

		// The rule replaces any existing repeat on the event. This is only reached when
		// eventData.repeat is non-null.
		event.setRepeat(repeatRule);
	}

	/**
	 * Read data from device calendar event
	 * @param eventData object to populate
	 * @param event event to read fields from
	 * @throws AlertException if exception occured during reading
	 */
	public final void readFields(EventData eventData, Event event) throws AlertException {
		try {
			// start date
			long startTime = 0;
			// end date
			long endTime = 0;

			
			// START is singular - read at index 0
			if ((eventStartSupported) && event.countValues(Event.START) > 0) {
				startTime = event.getDate(Event.START, 0);
			}

			// END is singular - read at index 0
			if ((eventEndSupported) && event.countValues(Event.END) > 0) {
				endTime = event.getDate(Event.END, 0);
			}

			// save time values
			eventData.startDate = startTime;
			eventData.endDate = endTime;

			if ((eventAlarmSupported)
					&& event.countValues(Event.ALARM) > 0) {
				eventData.alarm = event.getInt(Event.ALARM, 0);
			}
			
			if ((eventSummarySupported) && event.countValues(Event.SUMMARY) > 0) {
				// SUMMARY is singular - read at index 0
				eventData.summary = event.getString(Event.SUMMARY, 0);
			}
			
			
			if ((eventLocationSupported) && event.countValues(Event.LOCATION) > 0) {
				// LOCATION is singular - read at index 0
				eventData.location = event.getString(Event.LOCATION, 0);
			}

			if ((eventNoteSupported) && event.countValues(Event.NOTE) > 0) {
				// NOTE is singular - read at index 0
				eventData.note = event.getString(Event.NOTE, 0);
			}

			if ((eventClassSupported) && event.countValues(Event.CLASS) > 0) {
				// sensitivity 0: public, 2: private, 3: confidential
				switch (event.getInt(Event.CLASS, 0)) {
				case Event.CLASS_CONFIDENTIAL:
					eventData.sensitivity = 3;
					break;
				case Event.CLASS_PRIVATE:
					eventData.sensitivity = 2;
					break;
				case Event.CLASS_PUBLIC:
					eventData.sensitivity = 0;
					break;
				default:
					break;
				}
			}

			RepeatRule repeatRule = event.getRepeat();
			if (repeatRule == null) {
				// no repeat rule specified - nothing else to do
				return;
			}

			RepeatInfo repeatInfo = new RepeatInfo();
			int[] fields = repeatRule.getFields();

			// -1 marks a field that is absent from the rule. The switches below test for values >
			// 0.
			int freq = -1;
			int byDay = -1;
			int byWeek = -1;
			int byDate = -1;
			int byMonth = -1;

			RepeatPattern pattern = new RepeatPattern();

			// initialize local vars with repeat rule fields
			if (containsField(fields, RepeatRule.FREQUENCY)) {
				freq = repeatRule.getInt(RepeatRule.FREQUENCY);
			}
			if (containsField(fields, RepeatRule.DAY_IN_WEEK)) {
				byDay = repeatRule.getInt(RepeatRule.DAY_IN_WEEK);
			}
			if (containsField(fields, RepeatRule.DAY_IN_MONTH)) {
				byDate = repeatRule.getInt(RepeatRule.DAY_IN_MONTH);
			}
			if (containsField(fields, RepeatRule.WEEK_IN_MONTH)) {
				byWeek = repeatRule.getInt(RepeatRule.WEEK_IN_MONTH);
			}
			if (containsField(fields, RepeatRule.MONTH_IN_YEAR)) {
				byMonth = repeatRule.getInt(RepeatRule.MONTH_IN_YEAR);
			}

			switch (freq) {
			case RepeatRule.DAILY:
				if (freq > 0) {
					repeatInfo.type = "Daily";
				}
				break;
			case RepeatRule.WEEKLY:
				repeatInfo.type = "Weekly";
				if (byDay > 0) {
					pattern.weekdayMask = byDay;
				} else {
					// no day in week given: use the day of week of the
					// start time
					pattern.weekdayMask = weekdayFlag(startTime);
				}
				break;
			case RepeatRule.MONTHLY:
				if (byDate > 0) {
					repeatInfo.type = "MonthlyByDate";
					pattern.dayOfMonth = byDate;
				} else if (byDay > 0) {
					repeatInfo.type = "MonthlyByDay";
					pattern.weekdayMask = byDay;
					if (byWeek > 0) {
						pattern.weekOrdinal = byWeek;
					}
				} else {
					// monthly without specific date or day in week:
					// use the day of month of the start time
					repeatInfo.type = "MonthlyByDate";
					// A monthly rule without day fields repeats on the start date's day of month,
					// taken in GMT.
					pattern.dayOfMonth = dayOfMonth(startTime);
				}
				break;
			case RepeatRule.YEARLY:
				if (byDate > 0) {
					repeatInfo.type = "YearlyByDate";
					pattern.dayOfMonth = byDate;
					if (byMonth > 0) {
						pattern.monthMask = byMonth;
					}
				} else if (byDay > 0) {
					repeatInfo.type = "YearlyByDay";
					pattern.weekdayMask = byDay;
					if (byWeek > 0) {
						pattern.weekOrdinal = byWeek;
					}
					if (byMonth > 0) {
						pattern.monthMask = byMonth;
					}
				} else {
					// yearly without date or day in week:
					// use day of month and month of the start time
					repeatInfo.type = "YearlyByDate";
					// A yearly rule without day fields uses the start date's day of month and
					// month bit, both taken in GMT.
					pattern.dayOfMonth = dayOfMonth(startTime);
					pattern.monthMask = monthFlag(startTime);
				}
				break;
			default:
				break;
			}

			repeatInfo.setPattern(pattern);

			if (containsField(fields, RepeatRule.INTERVAL)) {
				repeatInfo.interval = repeatRule.getInt(RepeatRule.INTERVAL);
			} else {
				// A missing INTERVAL is treated as 1, the RepeatRule default.
				repeatInfo.interval = 1;
			}

			// Without END, repeatInfo.until keeps the value RepeatInfo starts with.
			if (containsField(fields, RepeatRule.END)) {
				repeatInfo.until = repeatRule.getDate(RepeatRule.END);
			}

			Enumeration exceptionDates = repeatRule.getExceptDates();
			while (exceptionDates.hasMoreElements()) {
				// getExceptDates() enumerates Date objects, and they are stored as millisecond
				// values.
				long d = ((Date) exceptionDates.nextElement()).getTime();
				repeatInfo.addExceptionDate(d);
			}

			// store repeat rule
			eventData.repeat = repeatInfo;

		} catch (Exception e) {
			// Any exception while reading, including a missing field or a bad cast, is reported as
			// 403.
			throw new AlertException(403);
		}
	}

	/**
	 * Search an event for specific event id.
	 * @param eventId uid
	 * @return the matching event, or null if none is found
	 * @throws AlertException
	 */
	public final Event findEvent(String eventId) throws AlertException {

		Event event = null;
		Event foundEvent = null;
		Enumeration items = null;

		try {
			Event eventTemplate = newEvent();
			// Without the UID in the template, items() walks every event, and the loop alone
			// filters by UID.
			if (eventUidSupported) {
				eventTemplate.addString(Event.UID, 0, eventId);
			}
			items = eventList.items(eventTemplate);
			while (items.hasMoreElements()) {
				event = (Event) items.nextElement();
				String uid = getUid(event);
				// items(template) is a field match, not a guaranteed exact UID lookup, so the
				// exact equals check decides which event is returned.
				if (uid.equals(eventId)) {
					foundEvent = event;
					break;
				}
			} // items

		} catch (PIMException e) {
			throw new AlertException(901,
					e.getMessage());
		}
		return foundEvent;
	}

	/**
	 * Gets uid from event.
	 * @param event to find uid from
	 * @return uid value
	 */
	public static String getUid( Event event ) {
		if (event.countValues(Event.UID) > 0) {
			return event.getString(Event.UID, 0);
		}
		// null when the event has no UID value.
		return null;
	}

	/**
	 * Generate a canonical text description of event fields we manage
	 * and return its checksum.
	 * 
	 * <pre>
	 * START:start date
	 * END:end date
	 * ALARM:alarm value
	 * SUMMARY:string  
	 * LOCATION:string  
	 * NOTE:string  
	 * SENSITIVITY:sensitivity
	 * REPEAT:repeat rule description (only if the event repeats)
	 * </pre>
	 * 
	 * @param event
	 *            the event object to extract data from
	 * @return crc32 checksum of the event description, 0 for a null event
	 */

	public final int eventChecksum(Event event) throws AlertException {

		// don't process null events
		if (null == event) {
			return 0;
		}

		// start building string using string buffer 
		StringBuffer stringBuffer = new StringBuffer();
		
		// read PIM event data into EventData object
		EventData eventData = new EventData();
		// AlertException from readFields propagates, so an unreadable repeat rule fails the export
		// instead of giving a checksum.
		readFields(eventData, event);
		
		// write each event field as TAG:VALUE
		stringBuffer.append("START:").append(eventData.startDate).append("\n");
		stringBuffer.append("END:").append(eventData.endDate).append("\n");
		stringBuffer.append("ALARM:").append(eventData.alarm).append("\n");
		stringBuffer.append("SUMMARY:").append(eventData.summary).append("\n");
		stringBuffer.append("LOCATION:").append(eventData.location).append("\n");
		stringBuffer.append("NOTE:").append(eventData.note).append("\n");
		stringBuffer.append("SENSITIVITY:").append(eventData.sensitivity).append("\n");
		
		// repeat rule not null
		if (eventData.repeat != null) {
			// REPEAT is appended only for repeating events, so adding or removing a rule changes
			// the checksum.
			stringBuffer.append("REPEAT:").append(eventData.repeat.toString()).append("\n");
		}
		
		// compute crc 32 checksum of the string buffer
		Crc32 crc = new Crc32();
		return crc.computeCrc(stringBuffer.toString());
	}

	// Utility to check if a field is contained in the given field list
	private static boolean containsField(int[] supportedFields, int fieldValue) {
		boolean found = false;
		// Linear scan: an empty field list always gives false.
		for (int i = 0; i < supportedFields.length; i++) {
			if (fieldValue == supportedFields[i]) {
				found = true;
				break;
			}
		}
		return found;
	}

	// Utility to return day of month of a time value (GMT)
	private static int dayOfMonth(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTime(new Date(millis));
		return calendar.get(java.util.Calendar.DATE);
	}

	// Utility to return repeat rule month bit of a time value (GMT)
	private static int monthFlag(long millis) {
		// Calendar.MONTH is 0-based, so case 0 is January. The -1 default is only returned for a
		// month outside 0..11.
		int month = -1;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTime(new Date(millis));
		switch (calendar.get(java.util.Calendar.MONTH)) {
		case 0:
			month = RepeatRule.JANUARY;
			break;
		case 1:
			month = RepeatRule.FEBRUARY;
			break;
		case 2:
			month = RepeatRule.MARCH;
			break;
		case 3:
			month = RepeatRule.APRIL;
			break;
		case 4:
			month = RepeatRule.MAY;
			break;
		case 5:
			month = RepeatRule.JUNE;
			break;
		case 6:
			month = RepeatRule.JULY;
			break;
		case 7:
			month = RepeatRule.AUGUST;
			break;
		case 8:
			month = RepeatRule.SEPTEMBER;
			break;
		case 9:
			month = RepeatRule.OCTOBER;
			break;
		case 10:
			month = RepeatRule.NOVEMBER;
			break;
		case 11:
			month = RepeatRule.DECEMBER;
			break;
		default:
			// NOP
		}

		return month;
	}

	// Utility to return repeat rule day of week bit of a time value (GMT)
	private static int weekdayFlag(long millis) {
		// Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, and each value is mapped to
		// its single RepeatRule day bit.
		int day = -1;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTime(new Date(millis));
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			day = RepeatRule.SUNDAY;
			break;
		case Calendar.MONDAY:
			day = RepeatRule.MONDAY;
			break;
		case Calendar.TUESDAY:
			day = RepeatRule.TUESDAY;
			break;
		case Calendar.WEDNESDAY:
			day = RepeatRule.WEDNESDAY;
			break;
		case Calendar.THURSDAY:
			day = RepeatRule.THURSDAY;
			break;
		case Calendar.FRIDAY:
			day = RepeatRule.FRIDAY;
			break;
		case Calendar.SATURDAY:
			day = RepeatRule.SATURDAY;
			break;
		default:
			// NOP
		}

		return day;
	}

}
