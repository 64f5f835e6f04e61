package unnamed;

import javax.microedition.pim.RepeatRule;

/**
 * Day, week and month values of a repeat rule
 * 
 */
public final class RepeatPattern {

	public int dayOfMonth;
	public int weekdayMask;
	public int weekOrdinal;
	public int monthMask;

	// initialize members with default values
	public RepeatPattern() {
		dayOfMonth = -1;
		weekdayMask = -1;
		weekOrdinal = -2;
		monthMask = -1;
	}

	// convert day bitmask of values {1,2,4,8,16,32,64}
	// (sunday .. saturday) to the repeat rule day of week bitmask
	public final void setWeekdayMask(int dayMask) {

		int mask = 0;
		if ((dayMask & 1) == 1) {
			// For example, dayMask 5 (Sunday and Tuesday) gives SUNDAY | TUESDAY.
			mask |= RepeatRule.SUNDAY;
		}
		if ((dayMask & 2) == 2) {
			mask |= RepeatRule.MONDAY;
		}
		if ((dayMask & 4) == 4) {
			mask |= RepeatRule.TUESDAY;
		}
		if ((dayMask & 8) == 8) {
			mask |= RepeatRule.WEDNESDAY;
		}
		if ((dayMask & 16) == 16) {
			mask |= RepeatRule.THURSDAY;
		}
		if ((dayMask & 32) == 32) {
			mask |= RepeatRule.FRIDAY;
		}
		if ((dayMask & 64) == 64) {
			mask |= RepeatRule.SATURDAY;
		}
		this.weekdayMask = mask;
	}

	// Convert the repeat rule day of week bitmask
	// into smaller bitmask {1,2,4,8,16,32,64} ORDER MATTERS
	// sunday, monday, tuesday, wednesday, thursday, friday, saturday		
	public final int getWeekdayMask() {
		int mask = 0;

		// Inverse of setWeekdayMask: SUNDAY | TUESDAY maps back to 1 | 4 = 5. Bits outside
		// SATURDAY..SUNDAY are ignored.
		if ((this.weekdayMask & RepeatRule.SUNDAY) == RepeatRule.SUNDAY) {
			mask |= 1; // SUNDAY
		}

		if ((this.weekdayMask & RepeatRule.MONDAY) == RepeatRule.MONDAY) {
			mask |= 2; // MONDAY
		}

		if ((this.weekdayMask & RepeatRule.TUESDAY) == RepeatRule.TUESDAY) {
			mask |= 4; // TUESDAY
		}

		if ((this.weekdayMask & RepeatRule.WEDNESDAY) == RepeatRule.WEDNESDAY) {
			mask |= 8; // WEDNESDAY
		}

		if ((this.weekdayMask & RepeatRule.THURSDAY) == RepeatRule.THURSDAY) {
			mask |= 16; // THURSDAY
		}

		if ((this.weekdayMask & RepeatRule.FRIDAY) == RepeatRule.FRIDAY) {
			mask |= 32; // FRIDAY
		}

		if ((this.weekdayMask & RepeatRule.SATURDAY) == RepeatRule.SATURDAY) {
			mask |= 64; // SATURDAY
		}

		return mask;
	}

	// convert week values {1,2,3,4,-1} to week bits {1,2,4,8,32}
	// ORDER MATTERS
	public final void setWeekOrdinal(int week) {
		// 3 → 4 and 4 → 8 follow the one-bit-per-week layout. -1 maps to 32, and 16 has no
		// simple value, so it is left unchanged here.
		switch (week) {
		case 1:
			this.weekOrdinal = 1;
			break;
		case 2:
			this.weekOrdinal = 2;
			break;
		case 3:
			this.weekOrdinal = 4;
			break;
		case 4:
			this.weekOrdinal = 8;
			break;
		case -1:
			this.weekOrdinal = 32;
			break;
		default:
			// NOP
		}
	}

	// Convert weekOrdinal values {1,2,4,8,32}
	// to simple values {1,2,3,4,-1}, -2 if unknown
	public final int getWeekOrdinal() {
		// Any weekOrdinal outside {1, 2, 4, 8, 32}, including the default -2, yields -2.
		int week = -2;
		if (this.weekOrdinal == 1) {
			week = 1;
		} else if (this.weekOrdinal == 2) {
			week = 2;
		} else if (this.weekOrdinal == 4) {
			week = 3;
		} else if (this.weekOrdinal == 8) {
			week = 4;
		} else if (this.weekOrdinal == 32) {
			week = -1;
		}
		return week;
	}

	// Convert simple values {1,2,3,4,5,6,7,8,9,10,11,12}
	// into yearly repeat month bit {131072**}
	// ORDER MATTERS
	public final void setMonthMask(int month) {

		// Values outside 1..12 leave monthMask unchanged.
		switch (month) {
		case 1:
			this.monthMask = RepeatRule.JANUARY;
			break;
		case 2:
			this.monthMask = RepeatRule.FEBRUARY;
			break;
		case 3:
			this.monthMask = RepeatRule.MARCH;
			break;
		case 4:
			this.monthMask = RepeatRule.APRIL;
			break;
		case 5:
			this.monthMask = RepeatRule.MAY;
			break;
		case 6:
			this.monthMask = RepeatRule.JUNE;
			break;
		case 7:
			this.monthMask = RepeatRule.JULY;
			break;
		case 8:
			this.monthMask = RepeatRule.AUGUST;
			break;
		case 9:
			this.monthMask = RepeatRule.SEPTEMBER;
			break;
		case 10:
			this.monthMask = RepeatRule.OCTOBER;
			break;
		case 11:
			this.monthMask = RepeatRule.NOVEMBER;
			break;
		case 12:
			this.monthMask = RepeatRule.DECEMBER;
			break;
		default:
			// NOP
		}
	}

	// Convert January 131072, February 262144, March 524288,  
	// April 1048576, May 2097152, June 4194304, July 8388608,   
	// August 16777216, September 33554432, October 67108864,  
	// November 134217728, and December 268435456 
	// into simple month values {1,2,3,4,5,6,7,8,9,10,11,12}
	// ORDER MATTERS
	public final int getMonthMask() {
		// Only a single month bit is recognised. A mask with two or more months set, or the
		// default -1, returns -1.
		int month = -1;
		if (this.monthMask == RepeatRule.JANUARY) {
			month = 1;
		} else if (this.monthMask == RepeatRule.FEBRUARY) {
			month = 2;
		} else if (this.monthMask == RepeatRule.MARCH) {
			month = 3;
		} else if (this.monthMask == RepeatRule.APRIL) {
			month = 4;
		} else if (this.monthMask == RepeatRule.MAY) {
			month = 5;
		} else if (this.monthMask == RepeatRule.JUNE) {
			month = 6;
		} else if (this.monthMask == RepeatRule.JULY) {
			month = 7;
		} else if (this.monthMask == RepeatRule.AUGUST) {
			month = 8;
		} else if (this.monthMask == RepeatRule.SEPTEMBER) {
			month = 9;
		} else if (this.monthMask == RepeatRule.OCTOBER) {
			month = 10;
		} else if (this.monthMask == RepeatRule.NOVEMBER) {
			month = 11;
		} else if (this.monthMask == RepeatRule.DECEMBER) {
			month = 12;
		}
		return month;
	}

}
