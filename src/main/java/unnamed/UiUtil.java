/*
 * Shared MIDP UI helpers: fonts created once at class load, and resource images cached either by
 * table index or by name. It also provides width-bounded truncation and word wrapping, and date
 * strings built from Calendar fields. wrapText finds breaks with indexOfBreak and falls back to
 * wrapFirstLine when one word won't fit a fresh line. formatDate and formatDateMillis feed
 * formatCalendar, whose format argument only selects a fixed layout. formatTimeRange joins two
 * such strings after an isSameDay check.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class UiUtil {
    /**
     * One slot per entry of ResourceNames.iconNames; loadImageById fills a slot on first use, and
     * an id outside that range throws instead of returning null.
     */
    public static Image[] imageTable = new Image[ ResourceNames.iconNames.length ];

    /**
     * Built once when the class loads; the getters return these same instances, and wrapText and
     * wrapFirstLine both measure with fontMedium.
     */
    public static Font fontSmall = FontFactory.createSmall();
    public static Font fontMedium = FontFactory.createMedium();
    public static Font fontLarge = FontFactory.createLarge();
    public static Font fontBold = FontFactory.createBold();
    public static Font fontHeading = FontFactory.createHeading();
    public static String ellipsis = "...";

    /**
     * Used only by loadImageNamed; this class never removes entries, so every image loaded by name
     * stays referenced.
     */
    private static Hashtable imageCache = new Hashtable();

    public static void appendText(
            Form form,
            String text,
            int layout,
            Font font)
    {
        // Empty label, so only the text shows; layout and font are applied before the item joins
        // the form.
        StringItem item = new StringItem("", text);
        item.setLayout(layout);
        item.setFont(font);
        form.append(item);
    }

    public static void appendImage(
            Form form,
            Image image,
            int layout)
    {
        ImageItem item = new ImageItem("", image, layout, null);
        form.append(item);
    }

    public static Font getFontSmall() {
        return fontSmall;
    }

    public static Font getFontMedium() {
        return fontMedium;
    }

    public static Font getFontLarge() {
        return fontLarge;
    }

    public static Font getFontBold() {
        return fontBold;
    }

    public static Font getFontHeading() {
        return fontHeading;
    }

    public static String truncateText(Font fontBody, String text, int maxWidth) {
        String result = "";

        if (fontBody.stringWidth(text) <= maxWidth) {
            return text;
        }

        // Tries ever shorter prefixes plus the ellipsis, starting four characters short of the
        // full text, and keeps the first that fits. A 14-character title first tries its first 10
        // characters plus "...". If even the bare ellipsis at i = 0 is too wide, or the text has
        // fewer than four characters, the result stays empty.
        for (int i=text.length()-3-1; i>=0; i--) {
            String t = text.substring(0, i) + ellipsis;
            if (fontBody.stringWidth(t) <= maxWidth) {
                result = t;
                break;
            }
        }
        return result;
    }

    public static Image loadImageById(int imageId) {
        Image image = null;

        try {
            // A null slot means not yet loaded or a previous load failed, so a failed id is
            // retried on the next call; the gc calls free memory before and after decoding.
            if ( imageTable[imageId] == null )
            {
                // capture garbage before loading big images
                System.gc();

                // load big images into memory
                imageTable[imageId] = Image.createImage("/" + ResourceNames.iconNames [imageId]);

                // capture garbage after loading big images
                System.gc();
            }

            // Skipped on IOException, in which case null is returned and the slot stays empty.
            image = imageTable[imageId];
        } catch ( IOException e ) {
        }

        return image;
    }

    /**
     * Load an image from resources so it can be displayed, caching it by name.
     *
     * @param imageName resource name without the leading slash
     *
     * @return the image, or null if it could not be loaded
     */
    public static Image loadImageNamed(String imageName) {
        Image image = null;

        try {
            // Hashtable.get rejects a null key, so imageName must be non-null. A failed load puts
            // nothing into the cache, so it is retried on the next call.
            image = (Image) imageCache.get(imageName);

            if (null == image) {
                // capture garbage before loading big images
                System.gc();

                // load big images into memory
                image = Image.createImage("/" + imageName);
                imageCache.put(imageName, image);

                // capture garbage after loading big images
                System.gc();
            }

        } catch ( IOException e ) {
        }

        return image;
    }

    /**
     * Find a potential position to break
     *
     * @param text
     * @param offset
     */
    private static int indexOfBreak(
            String text,
            int offset)
    {
        // Gives the smallest index at or after offset holding a space or newline, or -1 if neither
        // occurs. For "ab cd\nx", offset 0 gives 2 and offset 3 gives 5.
        int minIndex = -1;
        char BREAKERS[] = {
            ' ',
            '\n'
        };

        for (int i=0; i<BREAKERS.length; i++) {
            int index = text.indexOf(BREAKERS[i], offset);

            if (index >= 0) {
                if (minIndex < 0 || index < minIndex) {
                    minIndex = index;
                }
            }
        }

        return minIndex;
    }

    /**
     * Break the line at the first possible char offset where the line overflows
     */
    private static int wrapFirstLine(String s, int width, Vector lines) {
        int extent = 0; // extent of substring so far
        int charOffset = 0; // num chars in line so far
        Font fontBody = getFontMedium();

        // Adds character widths until the running total reaches width; with 6-px characters and
        // width 20 the totals 6, 12, 18, 24 stop after four characters.
        while (charOffset < s.length() && extent < width) {
            extent += fontBody.charWidth(s.charAt(charOffset));
            charOffset++;
        }
        // Drops the last counted character so the kept prefix stays under width (three characters,
        // 18 px, above). It is also dropped when the loop ended at the string's end, and an empty
        // s leaves -1.
        charOffset--;

        // A count of 0 or -1 adds nothing, but the count is still returned and wrapText advances
        // its line start by it.
        if (charOffset > 0) {
            String segment = s.substring(0, charOffset);
            lines.addElement(segment);
        }

        return charOffset;
    }

    /**
     * Word-wrap text into lines that fit the given width
     *
     * @param input
     * @param width
     */
    public static Vector wrapText(String input, int width) {
        // Null input gives null, not an empty Vector. Carriage returns become spaces so only '\n'
        // forces a line end.
        if (input == null) {
            return null;
        }
        input = input.replace('\r', ' ');

        Font fontBody = getFontMedium();

        Vector lines = new Vector(10);

        int segOffsetStart = 0; // char offset where the current line starts
        int segOffsetEnd = 0; // char offset into original string where the next word starts
        int limit = input.length();
        int extent = 0; // extent of substring so far

        // True while the current line holds no word yet; an overflowing word then has no earlier
        // line to wrap onto and is split through wrapFirstLine.
        boolean wasBreak = true;

        // The usable width shrinks by 2 px before any measuring.
        width = width - 2;

        while (segOffsetEnd < limit) {
            int chars = -1;

            // Determine word length and wrap if necessary
            int segbreakpos;
            char segbreakchar;
            boolean isbreak;
            boolean isNewlineBreak;

            // Next space or newline from the current word start; with none, the word runs to the
            // end of the input.
            segbreakpos = indexOfBreak(input, segOffsetEnd);
            isbreak = segbreakpos >= 0;
            segbreakchar = isbreak ? input.charAt(segbreakpos) : '\0';
            isNewlineBreak = isbreak && segbreakchar == '\n';
            if (!isbreak) {
                segbreakpos = limit;
            }

            // Width of the word alone; its trailing break character is added to extent separately.
            int seglen = fontBody.substringWidth(
                    input,
                    segOffsetEnd,
                    segbreakpos - segOffsetEnd);

            // Example with 6-px characters, width 42 (40 after the reduction) and input "aa bb
            // cc". "aa" and "bb" fit, leaving extent 36. "cc" would make 48, so "aa bb " is pushed
            // with its trailing space kept, and the final block then adds "cc".
            if ( (extent + seglen) >= width )
            {
                // If the line just started, the word alone is too long:
                // force a break inside it.
                if ( wasBreak ) {
                    // Splits the text from the line start up to the break; wrapFirstLine pushes
                    // the part that fits and the loop resumes right after it, measuring the rest
                    // as a new line.
                    chars = wrapFirstLine(
                            input.substring(
                                    segOffsetStart,
                                    segbreakpos),
                            width,
                            lines);

                    extent = 0;
                    segOffsetStart = segOffsetStart + chars;
                    segOffsetEnd = segOffsetStart;

                    wasBreak = true;
                } else {
                    // we're going to wrap. push the current line.
                    if ( segOffsetEnd > segOffsetStart ) {
                        // The pushed line runs up to the current word and keeps its trailing
                        // space; the overflowing word starts the next line with its width already
                        // in extent.
                        lines.addElement( input.substring(segOffsetStart, segOffsetEnd) );
                    }

                    extent = seglen;
                    if (isbreak && !isNewlineBreak) {
                        extent += fontBody.charWidth(segbreakchar);
                    }
                    // A new line whose single word is at least width stays marked as started, so
                    // the next overflow splits it instead of wrapping again.
                    wasBreak = !(segOffsetEnd != segOffsetStart && seglen < width);
                    segOffsetStart = segOffsetEnd;
                    segOffsetEnd = segbreakpos + 1;
                }

            } else {
                // so far so good
                extent += seglen;
                // Spaces count toward the line width; a newline does not, since it ends the line
                // in the block below.
                if (isbreak && !isNewlineBreak) {
                    extent += fontBody.charWidth(segbreakchar);
                }
                segOffsetEnd = segbreakpos + 1;
                wasBreak = false;
            }

            // Runs only when no forced split happened this pass. A newline, or reaching the input
            // end, flushes the line up to the break, and whitespace-only remainders are not added.
            if (chars < 0 && (isNewlineBreak || segOffsetEnd >= limit)) {
                // we're done with the line, process whatever is left
                String lastSegment = input.substring(segOffsetStart, segbreakpos);
                if (lastSegment.trim().length() > 0) {
                    lines.addElement(lastSegment);
                }
                extent = 0;
                segOffsetEnd = segbreakpos + 1;
                segOffsetStart = segOffsetEnd;
                wasBreak = true;
            }
        }

        return lines;
    }

    /**
     * Format epoch to screen formatted data string
     *
     * @param epoch date in long epoch
     */
    public static String formatDate(
            long epoch,
            String format)
    {
        // Zero means no date and yields null; otherwise the fields come from Calendar.getInstance,
        // which uses the default time zone.
        if (epoch == 0) {
            return null;
        }

        Date date = new Date(epoch); // epoch
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        return formatCalendar(c, format);
    }

    /**
     * Format epoch to screen formatted data string
     *
     * @param epoch date in milliseconds
     */
    public static String formatDateMillis(
            long epoch,
            String format)
    {
        // Zero means "no date" and yields null. Unlike formatDate, the calendar comes from
        // Util.calendarForMillis.
        if (epoch == 0) {
            return null;
        }

        Calendar c = Util.calendarForMillis(epoch);
        return formatCalendar(c, format);
    }

    /**
     * Format a calendar to a screen formatted date string
     *
     * @param c calendar holding the date
     */
    private static String formatCalendar(Calendar c, String format) {
        // MONTH is 0-based: monthpos feeds monthName, while month is the 1-based number used in
        // numeric dates. HOUR_OF_DAY runs 0 to 23 and is never padded or given an AM/PM marker.
        int year = c.get(Calendar.YEAR);
        int monthpos = c.get(Calendar.MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int dayofweekpos = c.get(Calendar.DAY_OF_WEEK);

        StringBuffer minwork = new StringBuffer();
        // Minutes are padded to two digits, so minute 5 prints as "05" and 9:05 renders as "9:05".
        if ((min) < 10) {
            minwork.append(0).append(min);
        } else {
            minwork.append(min);
        }
        String minprint = minwork.toString();

        String monthname = monthName(monthpos);
        String dayofweekname = dayName(dayofweekpos);
        String datename = null;

        // The numeric date is day.month only when the pattern is exactly "dd/MM", otherwise
        // month.day, with no zero padding. Day 7 of month 3 gives "7.3" or "3.7".
        if (AppStrings.dateFormatPattern != null && AppStrings.dateFormatPattern.equals("dd/MM")) {
            datename =
                    new StringBuffer().append("").append(day).append('.').append(month).toString();
        } else {
            datename =
                    new StringBuffer().append("").append(month).append('.').append(day).toString();
        }

        StringBuffer datestring = new StringBuffer(2 * 128);
        if (format == null) {
            format = "";
        }

        // format is compared as a whole string to pick a fixed layout, not parsed as a pattern;
        // null and any unlisted string fall to the last branch.
        if (format.equals("h:mma")) {
            datestring.append(hour).append(':').append(minprint);
        } else if (format.equals("MM/dd")) {
            datestring.append(datename).append('.');
        } else if (format.equals("EEE, MM/dd/yy")) {
            datestring.append(dayofweekname).append(' ');
            // Two-digit year: the decimal year string with its first two characters removed.
            datestring.append(datename).append('.').append((new Integer(year)).toString().substring(2));
        } else if (format.equals("EEE MM/dd/yy h:mma")) {
            datestring.append(dayofweekname).append(' ');
            datestring.append(datename).append('.').append((new Integer(year)).toString().substring(2));
            datestring.append("  ").append(hour).append(':').append(minprint);  // 2 spaces.
        } else if (format.equals("h:mma, MM/dd/yy")) {
            datestring.append(hour).append(':').append(minprint).append(", ");
            datestring.append(datename).append('.').append((new Integer(year)).toString().substring(2));
        } else if (format.equals("EEE, MMM d, yyyy h:mm a")) {
            datestring.append(dayofweekname)
                    .append(", ")
                    .append(monthname)
                    .append(' ')
                    .append(day)
                    .append(", ")
                    .append(year);
            datestring.append(' ').append(hour).append(':').append(minprint);
        } else if (format.equals("EEE, MMM d, yyyy")) {
            datestring.append(dayofweekname).append(", ")
                    .append(monthname).append(' ')
                    .append(day).append(", ")
                    .append(year);
        } else {
            // Default layout: month name, day, full year and 24-hour time.
            datestring.append(monthname).append(' ')
                    .append(day).append(", ")
                    .append(year);
            datestring.append(' ').append(hour).append(':').append(minprint);
        }

        return datestring.toString();
    }

    /**
     * Are two date the same day?
     *
     */
    private static boolean isSameDay(
            long one,
            long two)
    {
        // Both times go through Util.calendarForMillis; equal year, month and day-of-month means
        // the same day.
        Calendar c1 = Util.calendarForMillis(one);
        Calendar c2 = Util.calendarForMillis(two);

        // year
        if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
            return false;
        }
        // month
        if (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH)) {
            return false;
        }
        // day
        if (c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }

        return true;
    }

    /**
     * Is this the same day?
     *
     */
    public static boolean isSameDay(
            long one,
            Calendar c2)
    {
        // Only one is converted via Util.calendarForMillis; c2's own year, month and day-of-month
        // fields are compared as they stand.
        Calendar c1 = Util.calendarForMillis(one);

        // year
        if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
            return false;
        }
        // month
        if (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH)) {
            return false;
        }
        // day
        if (c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }

        return true;
    }

    private static String monthName(int id) {
        String monthname = "";
        // id is a 0-based Calendar.MONTH value; anything outside 0 to 11 yields an empty string.
        switch(id) {
            case 0:
                monthname = AppStrings.janShort; break;
            case 1:
                monthname = AppStrings.febShort; break;
            case 2:
                monthname = AppStrings.marShort; break;
            case 3:
                monthname = AppStrings.aprShort; break;
            case 4:
                monthname = AppStrings.mayShort; break;
            case 5:
                monthname = AppStrings.junShort; break;
            case 6:
                monthname = AppStrings.julShort; break;
            case 7:
                monthname = AppStrings.augShort; break;
            case 8:
                monthname = AppStrings.sepShort; break;
            case 9:
                monthname = AppStrings.octShort; break;
            case 10:
                monthname = AppStrings.novShort; break;
            case 11:
                monthname = AppStrings.decShort; break;
        }

        return monthname;
    }

    private static String dayName(int id) {
        // Maps Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday; any other id
        // yields an empty string.
        String dayname = "";

        switch (id) {
            // the starting offset isn't zero
            case 1:
                dayname = AppStrings.sundayShort; break;
            case 2:
                dayname = AppStrings.mondayShort; break;
            case 3:
                dayname = AppStrings.tuesdayShort; break;
            case 4:
                dayname = AppStrings.wednesdayShort; break;
            case 5:
                dayname = AppStrings.thursdayShort; break;
            case 6:
                dayname = AppStrings.fridayShort; break;
            case 7:
                dayname = AppStrings.saturdayShort; break;
        }

        return dayname;
    }

    public static String formatTimeRange(
            long s,
            long e)
    {
        StringBuffer text = new StringBuffer(2* 64);

        // Calls the two-long isSameDay. On the same day the result is "h:mm - h:mm". Otherwise
        // each end gets its numeric date first, e.g. "3.7. 9:05 - 3.8. 10:30" in month.day order.
        // A zero time makes formatDateMillis return null, which StringBuffer appends as the text
        // null.
        if ( UiUtil.isSameDay (s, e) ) {
            text.append( UiUtil.formatDateMillis(s, "h:mma") );
            text.append(" - ");
            text.append( UiUtil.formatDateMillis(e, "h:mma") );
        } else {
            text.append( UiUtil.formatDateMillis(s, "MM/dd") );
            text.append(' ');
            text.append( UiUtil.formatDateMillis(s, "h:mma") );
            text.append(" - ");
            text.append( UiUtil.formatDateMillis(e, "MM/dd") );
            text.append(' ');
            text.append( UiUtil.formatDateMillis(e, "h:mma") );
        }

        return text.toString();
    }
}
