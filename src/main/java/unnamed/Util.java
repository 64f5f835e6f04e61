/*
 * Static helpers used across the client: size and string formatting, address and phone cleanup,
 * base64 conversion, GMT timestamp parsing and formatting, record store wiping, placeholder
 * expansion, Hashtable persistence and loading of localized text. writeHashtable and readHashtable
 * are a pair that share one stream layout. In that layout a String[] value travels as a prefixed,
 * tab-terminated string, and splitFrom turns it back into an array. loadStringResources fills
 * AppStrings fields line by line from a locale resource, and expandPlaceholders later reads
 * several of those fields, so its output reflects whichever locale was loaded last. The class
 * caches a platform number and two Class objects in static fields that are filled on first use.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Util {
    /**
     * Cache for getPlatformVersion. -1 means the system property has not been read yet. After the
     * first call it holds the parsed number, or 0 when the property is missing or cannot be
     * parsed.
     */
    public static int platformVersion = -1;
    /**
     * Copies the reference held in AppStrings.initializingMessage when this class initializes. A
     * later loadStringResources assigns that field anew but does not change this one.
     */
    public static String waitMessage = AppStrings.initializingMessage;
    /**
     * A 64-entry output table indexed by a 6-bit value and read only by base64Encode.
     * decodeBase64Char maps bytes back to indices by range tests rather than by searching this
     * table.
     */
    private static byte[] base64Alphabet = new byte[]{(byte) 65, (byte) 66, (byte) 67, (byte) 68, (byte) 69, (byte) 70, (byte) 71, (byte) 72, (byte) 73, (byte) 74, (byte) 75, (byte) 76, (byte) 77, (byte) 78, (byte) 79, (byte) 80, (byte) 81, (byte) 82, (byte) 83, (byte) 84, (byte) 85, (byte) 86, (byte) 87, (byte) 88, (byte) 89, (byte) 90, (byte) 97, (byte) 98, (byte) 99, (byte) 100, (byte) 101, (byte) 102, (byte) 103, (byte) 104, (byte) 105, (byte) 106, (byte) 107, (byte) 108, (byte) 109, (byte) 110, (byte) 111, (byte) 112, (byte) 113, (byte) 114, (byte) 115, (byte) 116, (byte) 117, (byte) 118, (byte) 119, (byte) 120, (byte) 121, (byte) 122, (byte) 48, (byte) 49, (byte) 50, (byte) 51, (byte) 52, (byte) 53, (byte) 54, (byte) 55, (byte) 56, (byte) 57, (byte) 43, (byte) 47};
    /**
     * Lazily cached Class of String[]. loadClass fills it the first time writeHashtable or
     * readHashtable needs its name as the array marker.
     */
    public static Class stringArrayClass;
    /**
     * Lazily cached Class of this type, used by loadStringResources to open its resource stream.
     */
    public static Class utilClass;

    static {
        new StringBuffer(3000);
        // Time zone offsets and daylight saving transitions; built here but never used
        int[][] zoneOffsets = new int[][]{new int[]{36000000, 0, 0}, new int[]{28800000, 3600000, 1}, new int[]{25200000, 3600000, 1}, new int[]{25200000, 0, 0}, new int[]{21600000, 3600000, 1}, new int[]{18000000, 3600000, 1}, new int[]{18000000, 0, 0}, new int[]{14400000, 3600000, 1}, new int[]{0, 0, 0}, new int[]{0, 3600000, 2}, new int[]{-3600000, 3600000, 3}, new int[]{-28800000, 0, 0}, new int[]{-32400000, 0, 0}};
        long[][][] transitionTimes = new long[][][]{new long[][]{new long[]{1112493600000L, 1130637600000L}, new long[]{1111885200000L, 1130637600000L}, new long[]{1111888800000L, 1130641200000L}}, new long[][]{new long[]{1143943200000L, 1162087200000L}, new long[]{1143334800000L, 1162087200000L}, new long[]{1143338400000L, 1162090800000L}}, new long[][]{new long[]{1173578400000L, 1194141600000L}, new long[]{1174784400000L, 1193536800000L}, new long[]{1174788000000L, 1193540400000L}}};
    }

    /**
     * Produces whole sizes, rounded up. Whole kilobytes come from integer division, and the
     * megabyte branch is taken only when forceKB is false and that count exceeds 1024. Example:
     * 3,500,000 bytes gives 3417 KB, so mods = 3; 3417 % 1024 = 345 is nonzero, giving "4MB". 1500
     * bytes gives 1 KB with remainder 476, so "2K". Exactly 1,048,576 bytes is 1024 KB, which is
     * not above 1024, so it prints "1024K". Zero bytes prints "0K".
     */
    public static String formatSize(long sizeBytes, boolean forceKB) {
        StringBuffer s = new StringBuffer();
        long mods = 0;
        // Integer division truncates, so 1023 bytes gives 0 here and relies on the remainder check
        // below to become "1K".
        long kilobytes = sizeBytes / 1024;
        if (!forceKB && kilobytes > 1024) {
            mods = kilobytes / 1024;
        }
        if (mods == 0) {
            if (sizeBytes % 1024 > 0) {
                kilobytes++;
            }
            s.append(kilobytes).append("K");
        } else {
            // Megabyte rounding looks only at whole kilobytes, because the bytes below one
            // kilobyte were already dropped. So 2,097,652 bytes (2048 KB plus 500 bytes) prints
            // "2MB".
            if (kilobytes % 1024 > 0) {
                mods++;
            }
            s.append(mods).append("MB");
        }
        return s.toString();
    }

    /**
     * True for null and for strings that are empty or hold only characters that trim removes, so "
     * " counts as blank here while isEmpty treats it as content.
     */
    public static boolean isBlankOrNull(String str) {
        if (str == null) {
            return true;
        }
        if (str == null || str.trim().length() != 0) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isBlankOrNull, whitespace counts as content here. parseDateToMillis uses this test to
     * decide whether to fall back to the current time.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The output holds four bytes per started group of three input bytes: 6 bytes give 8, 5 bytes
     * give (1 + 1) * 4 = 8, and an empty array gives an empty result. A null argument fails on the
     * length read. The main loop covers whole groups.
     */
    public static byte[] base64Encode(byte[] binData) {
        byte[] outBuffer;
        int idx;
        // For lengths divisible by three the exact 4/3 ratio holds: 9 bytes give 12.
        if (binData.length % 3 == 0) {
            outBuffer = new byte[((binData.length * 4) / 3)];
        } else {
            outBuffer = new byte[((binData.length / 3) + 1) * 4];
        }
        int j = 0;
        int i = 0;
        // The loop bound rounds the length down to a multiple of three, so for 5 bytes it stops at
        // i = 3 and leaves two bytes for the tail.
        while (i < (binData.length / 3) * 3) {
            // The & 255 turns signed Java bytes into 0..255. Without it, a byte such as -1 would
            // sign-extend and the shifts below would carry ones into the index bits.
            idx = binData[i] & 255;
            int idx1 = binData[i + 1] & 255;
            int idx2 = binData[i + 2] & 255;
            // Each group of 24 bits splits into four 6-bit indices. Example: bytes 77, 97, 110
            // give 77 >>> 2 = 19, then (6 | 1232) & 63 = 22, then (1 | 388) & 63 = 5, and 110 & 63
            // = 46. The & 63 drops the bits that shifting left pushed above six.
            int char1 = (idx >>> 2) & 63;
            int char2 = ((idx1 >>> 4) | (idx << 4)) & 63;
            int char3 = ((idx2 >>> 6) | (idx1 << 2)) & 63;
            int char4 = idx2 & 63;
            outBuffer[j] = base64Alphabet[char1];
            outBuffer[j + 1] = base64Alphabet[char2];
            outBuffer[j + 2] = base64Alphabet[char3];
            outBuffer[j + 3] = base64Alphabet[char4];
            // i advances by three input bytes while j advances by four output bytes, so j equals i
            // * 4 / 3 at the top of each pass.
            i += 3;
            j += 4;
        }
        // Encode the remaining one or two bytes and pad with '='
        switch (binData.length % 3) {
            // One leftover byte yields two indices: its top six bits, then its low two bits moved
            // up by four with zeros below. The last two slots get the padding byte.
            case 1:
                idx = binData[binData.length - 1] & 255;
                outBuffer[outBuffer.length - 4] = base64Alphabet[(idx >>> 2) & 63];
                outBuffer[outBuffer.length - 3] = base64Alphabet[(idx << 4) & 63];
                outBuffer[outBuffer.length - 2] = (byte) 61;
                outBuffer[outBuffer.length - 1] = (byte) 61;
                break;
            // Two leftover bytes yield three indices, covering their 16 bits plus two zero bits,
            // followed by a single padding byte.
            case 2:
                idx = binData[binData.length - 2] & 255;
                int idx1 = binData[binData.length - 1] & 255;
                outBuffer[outBuffer.length - 4] = base64Alphabet[(idx >>> 2) & 63];
                outBuffer[outBuffer.length - 3] = base64Alphabet[((idx1 >>> 4) | (idx << 4)) & 63];
                outBuffer[outBuffer.length - 2] = base64Alphabet[(idx1 << 2) & 63];
                outBuffer[outBuffer.length - 1] = (byte) 61;
                break;
        }
        return outBuffer;
    }

    /**
     * Inverse of the encoder's table, computed by ranges: bytes 65..90 map to 0..25, 97..122 to
     * 26..51, 48..57 to 52..61, 43 to 62 and 47 to 63. Every other byte value, including the
     * padding byte, returns -1.
     */
    private static int decodeBase64Char(byte B) {
        if (B >= (byte) 65 && B <= (byte) 90) {
            return B - 65;
        }
        if (B >= (byte) 97 && B <= (byte) 122) {
            return (B - 97) + 26;
        }
        if (B >= (byte) 48 && B <= (byte) 57) {
            return (B - 48) + 52;
        }
        if (B == (byte) 43) {
            return 62;
        }
        return B == (byte) 47 ? 63 : -1;
    }

    /**
     * Reads four characters per pass and writes up to three bytes. The result is sized len * 3 / 4
     * up front and never trimmed, so input that ends in padding returns trailing zero bytes. For
     * example, 8 characters with two padding bytes carry 4 data bytes but come back in a 6-byte
     * array. A padding byte in the third or fourth slot of a group ends decoding at once.
     */
    public static byte[] base64Decode(byte[] code64) {
        int len = code64.length;
        byte[] bout = new byte[(len * 3) / 4];
        int k = 0;
        int i = 0;
        // The first two characters of a group always yield one byte. The third and fourth are each
        // optional, as the bounds tests below show, and i is advanced once per character slot.
        while (i < len) {
            byte b0 = code64[i];
            int pos0 = decodeBase64Char(b0);
            i++;
            byte b1 = code64[i];
            int pos1 = decodeBase64Char(b1);
            // i2 names the next free output slot while k trails behind. The two trade places so
            // that at the end of each pass k again names the next free slot.
            int i2 = k + 1;
            // First output byte: all six bits of the first index shifted left by two, plus the top
            // two bits of the second. With indices 19, 22, 5, 46 this gives 76 | 1 = 77. The byte
            // cast stores values 128..255 as negative bytes.
            bout[k] = (byte) ((pos0 << 2) | ((pos1 >> 4) & 3));
            i++;
            // Input that ends right after two characters yields just that one byte; no padding is
            // needed to stop.
            if (i < len) {
                b0 = code64[i];
                if (61 == b0) {
                    return bout;
                }
                pos0 = decodeBase64Char(b0);
                k = i2 + 1;
                // Second byte: the low four bits of the second index, then the top four bits of
                // the third. In the same example, (352 & 240) | 1 = 97.
                bout[i2] = (byte) (((pos1 << 4) & 240) | ((pos0 >> 2) & 15));
                i2 = k;
            }
            i++;
            if (i < len) {
                b0 = code64[i];
                if (61 == b0) {
                    return bout;
                }
                pos1 = decodeBase64Char(b0);
                k = i2 + 1;
                // Third byte: the low two bits of the third index above the six bits of the
                // fourth, (320 & 192) | 46 = 110, which matches the encoder example.
                bout[i2] = (byte) (((pos0 << 6) & 192) | pos1);
            } else {
                k = i2;
            }
            i++;
        }
        return bout;
    }

    /**
     * Returns "" for null, and also when the candidate fails a minimal shape check. When character
     * code 60 is followed later by code 62, only the text between them is kept; otherwise the
     * whole input is the candidate.
     */
    public static String extractEmailAddress(String fullAddr) {
        if (fullAddr == null) {
            return "";
        }
        int gt;
        String address = fullAddr;
        // indexOf with an int argument searches for that character code. The closing code is
        // searched only from lt onward, so one appearing before the opening code is ignored.
        int lt = fullAddr.indexOf(60);
        if (lt >= 0 && (gt = fullAddr.indexOf(62, lt)) >= 0) {
            address = fullAddr.substring(lt + 1, gt);
        }
        // Double and single quotes are removed anywhere in the candidate, after bracket
        // extraction, so text outside the brackets never reaches this step.
        address = removeChar(removeChar(address, '\"'), '\'');
        int at = address.indexOf(64);
        // The code-64 character must exist and must not come first, and the last code-46 character
        // must sit at least two positions after it. Example: with the code-64 character at index
        // 3, a last code-46 character at index 4 fails and one at index 5 passes. No code-46
        // character at all gives -1 and fails.
        if (at <= 0 || address.lastIndexOf(46) <= at + 1) {
            return "";
        }
        return address;
    }

    /**
     * Returns the same instance when the character is absent. Otherwise it copies the text before
     * the first match in one step and filters the rest character by character, so removing '"'
     * from a"b"c yields abc.
     */
    public static String removeChar(String target, char remove) {
        int pos = target.indexOf(remove);
        if (pos < 0) {
            return target;
        }
        int targetLen = target.length();
        StringBuffer result = new StringBuffer(targetLen);
        result.append(target.substring(0, pos));
        for (int i = pos; i < targetLen; i++) {
            char c = target.charAt(i);
            if (c != remove) {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Keeps a plus sign only when it is the very first character, and keeps every character
     * Character.isDigit accepts. Spaces, brackets, dashes and later plus signs are dropped.
     * Example: "+1 (23) 45-6" becomes "+123456", while "1+2" becomes "12". Null passes through as
     * null.
     */
    public static String stripToPhoneNumber(String p) {
        if (p == null) {
            return null;
        }
        int len = p.length();
        StringBuffer r = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c = p.charAt(i);
            if (i == 0 && c == '+') {
                r.append(c);
            }
            // A leading plus is not a digit, so it is appended only once, by the branch above.
            if (Character.isDigit(c)) {
                r.append(c);
            }
        }
        return r.toString();
    }

    /**
     * Nulls each slot in place so the array no longer references its strings. The array keeps its
     * length, and a null array is ignored.
     */
    public static void clearArray(String[] s) {
        if (null != s) {
            for (int i = 0; i < s.length; i++) {
                s[i] = null;
            }
        }
    }

    /**
     * Null in, null out. Each token is trimmed before it is stored.
     */
    public static String[] splitToArray(String source) {
        if (source == null) {
            return null;
        }
        Tokenizer t = new Tokenizer(source, ",;");
        // countTokens sizes the array before any token is taken, so the loop relies on nextToken
        // producing exactly that many tokens.
        String[] recipients = new String[t.countTokens()];
        int offset = 0;
        while (t.hasMoreTokens()) {
            recipients[offset] = t.nextToken().trim();
            offset++;
        }
        return recipients;
    }

    /**
     * Returns "" for a null or empty list. Otherwise it rebuilds the list from the tokens
     * Tokenizer finds between comma, semicolon and space delimiters, and omits every token equal
     * to item, so duplicates all go. Survivors are rejoined with ", " whatever separator they had.
     */
    public static String removeListItem(String list, String item) {
        String result = "";
        if (list != null) {
            if (!"".equals(list)) {
                Tokenizer t;
                String s = null;
                StringBuffer buf = new StringBuffer(list.length());
                t = new Tokenizer(list, ",; ");
                while (t.hasMoreTokens()) {
                    String token = t.nextToken();
                    // The comparison is exact and case-sensitive. A null item removes nothing,
                    // because token.equals(null) is false.
                    if (!(token == null || token.equals(item))) {
                        buf.append(token);
                        if (t.hasMoreTokens()) {
                            buf.append(", ");
                        }
                    }
                }
                return buf.toString();
            }
        }
        return result;
    }

    /**
     * Parses "yyyy-MM-ddTHH:mm:ss" followed by a zone suffix; returns -1 when no suffix follows.
     */
    public static long parseDateToMillis(String datetime) {
        // -1 stays the answer when the text stops at the seconds field, since millis is set only
        // inside the suffix branch below.
        long millis = -1;
        // Null or empty input gives the current time rather than -1 or an error.
        if (isEmpty(datetime)) {
            return new Date().getTime();
        }
        // getInstance starts at the current moment. Setting every field down to milliseconds below
        // replaces all of it, so no part of the current time leaks into the result.
        Calendar rt = Calendar.getInstance();
        // Fields are taken as GMT wall-clock values, so the suffix offset below is the only zone
        // correction applied. Inputs shorter than 19 characters throw
        // StringIndexOutOfBoundsException, and non-digit fields throw NumberFormatException;
        // neither is caught here.
        rt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // MONTH is zero-based, hence the - 1 on the next line.
        rt.set(Calendar.YEAR, Integer.parseInt(datetime.substring(0, 4)));
        rt.set(Calendar.MONTH, Integer.parseInt(datetime.substring(5, 7)) - 1);
        rt.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datetime.substring(8, 10)));
        rt.set(Calendar.HOUR_OF_DAY, Integer.parseInt(datetime.substring(11, 13)));
        rt.set(Calendar.MINUTE, Integer.parseInt(datetime.substring(14, 16)));
        rt.set(Calendar.SECOND, Integer.parseInt(datetime.substring(17, 19)));
        rt.set(Calendar.MILLISECOND, 0);
        long offset = 0;
        if (datetime.length() > 19) {
            String str = datetime.substring(19);
            // Only a suffix of exactly five characters, a sign followed by hhmm, changes the
            // result. Any other suffix, such as the single trailing Z from toIsoString, leaves the
            // offset at zero, so the fields are read as GMT.
            if (str.length() == 5) {
                String operator = str.substring(0, 1);
                String hours = str.substring(1, 3);
                String minutes = str.substring(3);
                // Example: "+0530" gives (5 * 60 * 60 + 30 * 60) * 1000 = 19,800,000 ms.
                offset = (((long) (Integer.parseInt(hours) * 60)) * 60) + ((long) (Integer.parseInt(minutes) * 60));
                offset *= 1000;
                // A plus sign means local time is ahead of GMT, so the offset is subtracted. Any
                // other sign character keeps it positive, so it is added.
                if ("+".equals(operator)) {
                    offset *= -1;
                }
            }
            // The result is the GMT instant of the parsed fields, corrected by the offset. For
            // example, a "+0530" time comes out 19,800,000 ms earlier than the same fields read as
            // GMT.
            millis = rt.getTime().getTime() + offset;
        }
        return millis;
    }

    /**
     * Uses the device default zone, so two instants map to the same value only when they fall on
     * the same local calendar day. The result is that day's local midnight in epoch milliseconds.
     */
    public static long startOfDay(long millis) {
        Calendar rt = Calendar.getInstance();
        rt.setTime(new Date(millis));
        rt.set(Calendar.HOUR_OF_DAY, 0);
        rt.set(Calendar.MINUTE, 0);
        rt.set(Calendar.SECOND, 0);
        rt.set(Calendar.MILLISECOND, 0);
        // The day, month and year fields are untouched, so clearing the four time fields leaves
        // midnight of the same local date.
        return rt.getTime().getTime();
    }

    /**
     * A Calendar positioned at the current instant whose field getters report GMT values.
     */
    public static Calendar gmtCalendar() {
        Calendar result = Calendar.getInstance();
        result.setTimeZone(TimeZone.getTimeZone("GMT"));
        return result;
    }

    /**
     * Same as gmtCalendar, but it reports fields in the device default zone.
     */
    public static Calendar localCalendar() {
        Calendar result = Calendar.getInstance();
        result.setTimeZone(TimeZone.getDefault());
        return result;
    }

    /**
     * A default-zone Calendar positioned at the given epoch milliseconds, ready for field reads.
     */
    public static Calendar calendarForMillis(long millis) {
        Calendar result = Calendar.getInstance();
        result.setTimeZone(TimeZone.getDefault());
        result.setTime(new Date(millis));
        return result;
    }

    /**
     * Formats in GMT with a trailing Z at second precision, dropping milliseconds. Month, day,
     * hour, minute and second are zero-padded to two digits, but the year is appended as is, so
     * only four-digit years keep the fixed positions that parseDateToMillis reads. Passing the
     * output back through parseDateToMillis hits its one-character suffix branch with zero offset.
     * That returns the same instant truncated to whole seconds.
     */
    public static String toIsoString(Date d) {
        StringBuffer s = new StringBuffer(32);
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        c.setTime(d);
        s.append(c.get(Calendar.YEAR));
        s.append("-");
        int month = c.get(Calendar.MONTH) + 1;
        if (month < 10) {
            // append(0) adds the int zero as the digit "0", giving the leading pad for
            // single-digit values.
            s.append(0).append(month);
        } else {
            s.append(month);
        }
        s.append("-");
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            s.append(0).append(day);
        } else {
            s.append(day);
        }
        s.append('T');
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            s.append(0).append(hour);
        } else {
            s.append(hour);
        }
        s.append(":");
        int minute = c.get(Calendar.MINUTE);
        if (minute < 10) {
            s.append(0).append(minute);
        } else {
            s.append(minute);
        }
        s.append(":");
        int second = c.get(Calendar.SECOND);
        if (second < 10) {
            s.append(0).append(second);
        } else {
            s.append(second);
        }
        s.append('Z');
        return s.toString();
    }

    /**
     * Removes every record store the suite can list. The try wraps the whole loop, so the first
     * RecordStoreException stops the remaining deletions and is swallowed; one such case is a
     * store that is still open. The caller gets no signal of a partial wipe.
     */
    public static void deleteAllRecordStores() {
        try {
            String[] storeNames = RecordStore.listRecordStores();
            if (storeNames != null) {
                // Each listed name is deleted in turn, in the order listRecordStores returned.
                for (String str : storeNames) {
                    RecordStore.deleteRecordStore(str);
                }
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Replaces each "<%NAME%>" placeholder with a value from the table or a built-in value.
     */
    public static String expandPlaceholders(String message, Hashtable htValues) {
        // Each pass replaces only the first placeholder and then rescans the whole new message
        // from the start. Text substituted in one pass is therefore scanned again, so a value that
        // contains another placeholder is expanded too. The loop ends only through the two return
        // statements.
        String url;
        String expanded;
        while (true) {
            // -1 means no opening marker is left, which is the normal way out once every
            // placeholder has been replaced.
            int placeholderStart = message.indexOf("<%");
            if (-1 == placeholderStart) {
                return message;
            }
            // The closing marker is searched from the start of the message, not from
            // placeholderStart. If a "%>" appears before the first "<%", the method returns the
            // message unchanged even when a full placeholder follows later.
            int placeholderEnd = message.indexOf("%>");
            if (-1 == placeholderEnd || placeholderStart > placeholderEnd) {
                return message;
            }
            // placeholderEnd now points just past the closing marker, so placeholderText includes
            // both markers, for example "<%USER_NAME%>".
            placeholderEnd += "%>".length();
            boolean atEnd;
            // When the placeholder ends the message, no tail follows to be appended below.
            if (placeholderEnd >= message.length()) {
                atEnd = true;
            } else {
                atEnd = false;
            }
            String placeholderText = message.substring(placeholderStart, placeholderEnd);
            // The caller's table is consulted first, so an entry there overrides any built-in
            // value for the same key. Keys must include the markers, and values are cast to
            // String.
            if (htValues != null && htValues.containsKey(placeholderText)) {
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append((String) htValues.get(placeholderText)).toString();
            } else if (placeholderText.equals("<%OTA_URL%>")) {
                // Taken from the UpgradeServer application property through the Visto instance,
                // read again at each expansion.
                url = Visto.getInstance().getAppProperty("UpgradeServer");
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append(url).toString();
            } else if (placeholderText.equals("<%PROD%>") || placeholderText.equals("<%PRODUCT_NAME%>")) {
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append(AppStrings.productName).toString();
            } else if (placeholderText.equals("<%DAC_NAME%>")) {
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append(AppStrings.dacName).toString();
            } else if (placeholderText.equals("<%DELEGATION_URL%>")) {
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append(AppStrings.companyWebsiteUrl).toString();
            } else if (placeholderText.equals("<%VMES_SERVER_NAME%>")) {
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append(AppStrings.vmesServerName).toString();
            } else if (placeholderText.equals("<%VISTO_SUPPORT_PHONE%>")) {
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append(AppStrings.supportPhoneDisplay).toString();
            } else if (placeholderText.equals("<%USER_NAME%>")) {
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append(AppStrings.msisdnLabel).toString();
            } else if (placeholderText.equals("<%CSR_NUMBER%>")) {
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append(AppStrings.tollFreeSupportNumber).toString();
            } else if (placeholderText.equals("<%MAX_CONTACT_COUNT%>")) {
                // The four numeric placeholders read fields of Visto.config. Each first calls
                // getInstance(), discards its result and then reads the static config field.
                StringBuffer buffer = new StringBuffer().append(message.substring(0, placeholderStart));
                Visto.getInstance();
                expanded = buffer.append(Visto.config.maxContactCount).toString();
            } else if (placeholderText.equals("<%MAX_EMAIL_COUNT%>")) {
                StringBuffer buffer = new StringBuffer().append(message.substring(0, placeholderStart));
                Visto.getInstance();
                expanded = buffer.append(Visto.config.maxEmailCount).toString();
            } else if (placeholderText.equals("<%SAVED_DRAFTS_LIMIT%>")) {
                StringBuffer buffer = new StringBuffer().append(message.substring(0, placeholderStart));
                Visto.getInstance();
                expanded = buffer.append(Visto.config.savedDraftsLimit).toString();
            } else if (placeholderText.equals("<%MAX_MAILBOX_MSG_COUNT%>")) {
                StringBuffer buffer = new StringBuffer().append(message.substring(0, placeholderStart));
                Visto.getInstance();
                expanded = buffer.append(Visto.config.maxMailboxMessageCount).toString();
            } else {
                // Any unrecognized placeholder becomes "...", so an unknown key never survives to
                // stop the loop on a later pass.
                expanded = new StringBuffer().append(message.substring(0, placeholderStart)).append("...").toString();
            }
            // The text after the placeholder is reattached, and the result becomes the next pass's
            // message. Example: "Hi <%USER_NAME%>!" becomes "Hi " plus AppStrings.msisdnLabel plus
            // "!" in one pass. The second pass finds no opening marker, as long as that label
            // holds none, and returns.
            if (!atEnd) {
                expanded = new StringBuffer().append(expanded).append(message.substring(placeholderEnd)).toString();
            }
            message = expanded;
        }
    }

    /**
     * Closes the event list and the contact list where they are left open. Any exception from
     * either close is swallowed, so a failed save leaves no trace for the caller.
     */
    public static void closePimLists() {
        // Both closes share one try, so an exception from closing the event list skips the contact
        // list close entirely. Each list's open flag is checked on its singleton first, so a list
        // already closed is left alone.
        try {
            if (PimEventHelper.getInstance().eventListOpen) {
                PimEventHelper.getInstance().closeEventList();
            }
            if (ContactManager.getInstance().contactListOpen) {
                ContactManager.getInstance().closeContactList();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the entry count as an int, then for each entry a UTF key from toString and a UTF
     * value. Non-array values are written through toString and come back from readHashtable as
     * Strings. writeUTF refuses any string whose encoding exceeds 65535 bytes. Entries follow
     * Hashtable's key order, which need not match insertion order.
     */
    public static void writeHashtable(Hashtable data, DataOutputStream output) throws IOException {
        output.writeInt(data.size());
        Enumeration e = data.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            output.writeUTF(key.toString());
            Object value = data.get(key);
            // Only String[] values get the special encoding; other array types go through toString
            // like any other object.
            if (value instanceof String[]) {
                String[] strvalue = (String[]) value;
                StringBuffer strb = new StringBuffer();
                // Each element is followed by a tab, and null elements are written as empty text.
                // Example: {"a", null, "b"} becomes "[Ljava.lang.String;a\t\tb\t". Because the tab
                // follows each element rather than separating elements, an empty trailing element
                // still leaves its own tab.
                strb.append((stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass).getName());
                for (int i = 0; i < strvalue.length; i++) {
                    String str = strvalue[i];
                    strb.append(str == null ? "" : str);
                    strb.append('\t');
                }
                value = strb;
            }
            // Hashtable does not accept null values, so value is never null and toString is always
            // callable here.
            output.writeUTF(value.toString());
        }
        // flush pushes buffered bytes to the underlying stream; the stream stays open for the
        // caller.
        output.flush();
    }

    /**
     * Expects the layout writeHashtable produces. Entries are added without clearing the table, so
     * keys already present are overwritten and other keys stay. Each value is first stored as a
     * String, then replaced by a String[] when it begins with the String[] class name. A plain
     * string value that happens to start with that name is converted too.
     */
    public static void readHashtable(Hashtable hash, DataInputStream input) throws IOException {
        // A zero or negative count reads nothing and leaves the table unchanged.
        for (int numEntries = input.readInt(); numEntries > 0; numEntries--) {
            String key = input.readUTF();
            String svalue = input.readUTF();
            hash.put(key, svalue);
            if (svalue == null) {
                System.out.println("Value null when reading Hashtable from RecordStore !");
            } else if (svalue.indexOf((stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass).getName()) == 0) {
                // Splitting starts after the prefix, which is 19 characters long. Example:
                // "[Ljava.lang.String;a\t\tb\t" yields {"a", "", "b"}, so null elements written
                // earlier come back as empty strings. An empty array was written as the bare
                // prefix and comes back as an empty array.
                hash.put(key, splitFrom(svalue, "\t", (stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass).getName().length()));
            }
        }
    }

    /**
     * Splits content, starting at fromIdx, into the pieces between delim occurrences. Empty pieces
     * between adjacent delimiters are kept, but a trailing delimiter adds no empty piece. Text
     * after the last delimiter is added only when it is non-empty. Example: splitFrom("x:a::b:",
     * ":", 2) returns {"a", "", "b"}. With no delimiter at all, the remainder becomes the single
     * element, or the array is empty when the remainder is empty.
     */
    public static String[] splitFrom(String content, String delim, int fromIdx) {
        Vector v = new Vector();
        int delimLength = delim.length();
        String[] array = null;
        int fromIndex = fromIdx;
        // The first delimiter is searched from fromIdx, so content before it, such as the
        // array-marker prefix, never becomes part of any element.
        int idx = content.indexOf(delim, fromIdx);
        while (idx > -1) {
            fromIdx = fromIndex;
            v.addElement(content.substring(fromIdx, idx));
            // The next search starts just past the delimiter, so multi-character delimiters are
            // matched without overlap.
            fromIndex = idx + delimLength;
            idx = content.indexOf(delim, fromIndex);
        }
        if (fromIndex != content.length()) {
            v.addElement(content.substring(fromIndex));
        }
        // Vector.copyInto fills an array sized exactly to the collected pieces.
        array = new String[v.size()];
        v.copyInto(array);
        return array;
    }

    /**
     * Reads the localized strings of the given locale, one per line, in fixed order;
     * lines that are not assigned are read and skipped.
     */
    public static void loadStringResources(String locale) {
        // Opens the resource named by buildResourcePath through this class's resource lookup. If
        // getResourceAsStream returns null, in.available() throws, and the catch-all below ends
        // the method with every AppStrings field untouched.
        String filePath = buildResourcePath(locale);
        long millis = System.currentTimeMillis();
        InputStream in = (utilClass == null ? (utilClass = Util.class) : utilClass).getResourceAsStream(filePath);
        String encoding = System.getProperty("microedition.encoding");
        LineReader reader = null;
        int inputStreamSize = 0;
        try {
            // available() reports the bytes readable without blocking and is taken here as the
            // resource size before the buffer is sized.
            inputStreamSize = in.available();
            // The buffer takes the whole stream when a third of free memory exceeds its size;
            // otherwise it is that third plus 4096 bytes. Example: a 40,000-byte resource with
            // 90,000 bytes free gives 30,000, which is not larger, so the buffer is 34,096.
            int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 3);
            int bufferSize = freeMemory > inputStreamSize ? inputStreamSize : freeMemory + 4096;
            reader = new LineReader(in, bufferSize, (byte) 9);
            String encod = null;
            // Only locales whose tag begins with "en" try a single-byte encoding. Each candidate
            // name is tested by decoding a one-byte array, and the first that does not throw
            // UnsupportedEncodingException is kept. If none works, the reader falls back to UTF-8,
            // and all other locales are read as UTF-8.
            if (locale.startsWith("en")) {
                String enc = "ISO-8859-1";
                try {
                    new String(new byte[1], enc);
                    encod = enc;
                } catch (UnsupportedEncodingException e) {
                    enc = "ISO8859_1";
                    try {
                        new String(new byte[1], enc);
                        encod = enc;
                    } catch (UnsupportedEncodingException e2) {
                        enc = "Cp1252";
                        try {
                            new String(new byte[1], enc);
                            encod = enc;
                        } catch (UnsupportedEncodingException e3) {
                            enc = "CP1252";
                            try {
                                new String(new byte[1], enc);
                                encod = enc;
                            } catch (UnsupportedEncodingException e4) {
                            }
                        }
                    }
                }
                if (encod != null) {
                    reader.encoding = encod;
                } else {
                    reader.encoding = "UTF-8";
                }
            } else {
                reader.encoding = "UTF-8";
            }
            // The reader is filled once here, before the first readLine.
            reader.fill();
            // Position alone decides which field each line lands in. Inserting or removing a line
            // in the resource, or a readLine call here, shifts every later assignment by one.
            AppStrings.localeTag = reader.readLine();
            AppStrings.dateFormatPattern = reader.readLine();
            AppStrings.inboxFolderName = reader.readLine();
            AppStrings.outboxFolderName = reader.readLine();
            AppStrings.sentFolderName = reader.readLine();
            AppStrings.draftsFolderName = reader.readLine();
            reader.readLine();
            AppStrings.productName = reader.readLine();
            AppStrings.productNameMobile = reader.readLine();
            AppStrings.productNameByVendor = reader.readLine();
            AppStrings.copyrightNotice = reader.readLine();
            AppStrings.rightsReservedNotice = reader.readLine();
            AppStrings.supportContactInfo = reader.readLine();
            AppStrings.deactivateConfirmMessage = reader.readLine();
            AppStrings.productNamePrefix = reader.readLine();
            AppStrings.msisdnLabel = reader.readLine();
            AppStrings.tollFreeSupportNumber = reader.readLine();
            AppStrings.dacName = reader.readLine();
            AppStrings.vmesServerName = reader.readLine();
            AppStrings.companyWebsiteUrl = reader.readLine();
            AppStrings.supportPhoneDisplay = reader.readLine();
            AppStrings.companyHomepageUrl = reader.readLine();
            // Assigning initializingMessage here does not update Util.waitMessage, which copied
            // the earlier reference when this class was initialized.
            AppStrings.initializingMessage = reader.readLine();
            AppStrings.pleaseWaitMessage = reader.readLine();
            reader.readLine();
            AppStrings.selectLabel = reader.readLine();
            AppStrings.exitLabel = reader.readLine();
            AppStrings.newMessageLabel = reader.readLine();
            AppStrings.composeLabel = reader.readLine();
            AppStrings.emailLabel = reader.readLine();
            AppStrings.calendarLabel = reader.readLine();
            AppStrings.contactsLabel = reader.readLine();
            AppStrings.statusLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.settingsLabel = reader.readLine();
            AppStrings.helpLabel = reader.readLine();
            AppStrings.aboutLabel = reader.readLine();
            AppStrings.readLabel = reader.readLine();
            AppStrings.replyLabel = reader.readLine();
            AppStrings.attachmentsLabel = reader.readLine();
            AppStrings.deleteLabel = reader.readLine();
            reader.readLine();
            AppStrings.restoreLabel = reader.readLine();
            AppStrings.deleteMessageLabel = reader.readLine();
            reader.readLine();
            AppStrings.fromPhoneOnlyOption = reader.readLine();
            AppStrings.fromPhoneAndServerOption = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.moveToDraftsLabel = reader.readLine();
            AppStrings.markUnreadLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.addToContactsLabel = reader.readLine();
            AppStrings.getMoreLabel = reader.readLine();
            AppStrings.partialGettingMoreMessage = reader.readLine();
            AppStrings.addLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.foldersLabel = reader.readLine();
            AppStrings.backLabel = reader.readLine();
            AppStrings.doneLabel = reader.readLine();
            AppStrings.sendLabel = reader.readLine();
            AppStrings.cancelLabel = reader.readLine();
            AppStrings.nextLabel = reader.readLine();
            reader.readLine();
            AppStrings.yesLabel = reader.readLine();
            AppStrings.noLabel = reader.readLine();
            AppStrings.resolveLabel = reader.readLine();
            AppStrings.continueLabel = reader.readLine();
            AppStrings.supportLabel = reader.readLine();
            AppStrings.callLabel = reader.readLine();
            AppStrings.retryLabel = reader.readLine();
            AppStrings.contactSupportLabel = reader.readLine();
            AppStrings.saveAsDraftLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.lookUpLabel = reader.readLine();
            AppStrings.quickMsgLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.setImportantLabel = reader.readLine();
            AppStrings.setNormalLabel = reader.readLine();
            reader.readLine();
            AppStrings.meetingRequestLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.fromPrefix = reader.readLine();
            reader.readLine();
            AppStrings.toPrefix = reader.readLine();
            AppStrings.ccPrefix = reader.readLine();
            AppStrings.bccPrefix = reader.readLine();
            AppStrings.subjectPrefix = reader.readLine();
            AppStrings.bodyPrefix = reader.readLine();
            AppStrings.accountPrefix = reader.readLine();
            AppStrings.partialPrefix = reader.readLine();
            AppStrings.importancePrefix = reader.readLine();
            AppStrings.highValue = reader.readLine();
            AppStrings.lowValue = reader.readLine();
            AppStrings.whenPrefix = reader.readLine();
            AppStrings.wherePrefix = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.okLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.replyToAllLabel = reader.readLine();
            AppStrings.forwardLabel = reader.readLine();
            AppStrings.viewHeaderLabel = reader.readLine();
            AppStrings.hideHeaderLabel = reader.readLine();
            AppStrings.acceptLabel = reader.readLine();
            AppStrings.tentativeLabel = reader.readLine();
            AppStrings.declineLabel = reader.readLine();
            AppStrings.rejectLabel = reader.readLine();
            AppStrings.callSenderLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.chooseNumberLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.lastNameLabel = reader.readLine();
            AppStrings.firstNameLabel = reader.readLine();
            AppStrings.companyLabel = reader.readLine();
            AppStrings.titleLabel = reader.readLine();
            AppStrings.emailFieldLabel = reader.readLine();
            AppStrings.email2Label = reader.readLine();
            AppStrings.email3Label = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.mobilePhoneLabel = reader.readLine();
            AppStrings.workPhoneLabel = reader.readLine();
            AppStrings.workPhone2Label = reader.readLine();
            AppStrings.homePhoneLabel = reader.readLine();
            AppStrings.homePhone2Label = reader.readLine();
            reader.readLine();
            AppStrings.directConnectLabel = reader.readLine();
            AppStrings.pagerLabel = reader.readLine();
            AppStrings.workFaxLabel = reader.readLine();
            AppStrings.homeFaxLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.viewLabel = reader.readLine();
            AppStrings.editLabel = reader.readLine();
            AppStrings.saveLabel = reader.readLine();
            AppStrings.saveAllLabel = reader.readLine();
            AppStrings.newContactLabel = reader.readLine();
            AppStrings.editContactLabel = reader.readLine();
            AppStrings.loginLabel = reader.readLine();
            reader.readLine();
            AppStrings.quickMessagesLabel = reader.readLine();
            AppStrings.signatureLabel = reader.readLine();
            AppStrings.warningMessagesLabel = reader.readLine();
            AppStrings.warningsOnStatus = reader.readLine();
            AppStrings.warningsOffStatus = reader.readLine();
            AppStrings.turnWarningsOnQuestion = reader.readLine();
            AppStrings.turnWarningsOffQuestion = reader.readLine();
            AppStrings.deactivatePrefix = reader.readLine();
            reader.readLine();
            AppStrings.activatePrefix = reader.readLine();
            AppStrings.activatingPrefix = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.versionPrefix = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.useSignatureOption = reader.readLine();
            AppStrings.signatureAllMessagesOption = reader.readLine();
            AppStrings.signatureNewMessagesOption = reader.readLine();
            AppStrings.signatureBlankMessage = reader.readLine();
            AppStrings.acceptedPrefix = reader.readLine();
            AppStrings.tentativePrefix = reader.readLine();
            AppStrings.declinedPrefix = reader.readLine();
            AppStrings.replyPrefixRE = reader.readLine();
            AppStrings.forwardPrefixFW = reader.readLine();
            AppStrings.configureLabel = reader.readLine();
            AppStrings.welcomeTitle = reader.readLine();
            AppStrings.welcomeMessage = reader.readLine();
            AppStrings.learnMoreLabel = reader.readLine();
            AppStrings.setupLabel = reader.readLine();
            reader.readLine();
            AppStrings.stepLabel = reader.readLine();
            AppStrings.ofLabel = reader.readLine();
            reader.readLine();
            AppStrings.aboutTitle = reader.readLine();
            AppStrings.aboutSetupText = reader.readLine();
            AppStrings.aboutEmailText = reader.readLine();
            AppStrings.aboutSyncText = reader.readLine();
            AppStrings.aboutEnterpriseText = reader.readLine();
            AppStrings.blankPlaceholder1 = reader.readLine();
            AppStrings.blankPlaceholder2 = reader.readLine();
            AppStrings.blankPlaceholder3 = reader.readLine();
            AppStrings.blankPlaceholder4 = reader.readLine();
            AppStrings.blankPlaceholder5 = reader.readLine();
            AppStrings.blankPlaceholder6 = reader.readLine();
            AppStrings.termsAndConditionsLabel = reader.readLine();
            reader.readLine();
            AppStrings.paymentPlanLabel = reader.readLine();
            AppStrings.paymentPlanSetTitle = reader.readLine();
            AppStrings.paymentPlanAcceptedMessage = reader.readLine();
            AppStrings.clickToSubscribeLabel = reader.readLine();
            AppStrings.freeTrialOverTitle = reader.readLine();
            AppStrings.freeTrialOverMessage = reader.readLine();
            AppStrings.paymentPlanErrorMessage = reader.readLine();
            AppStrings.subscribeNowLabel = reader.readLine();
            AppStrings.laterLabel = reader.readLine();
            AppStrings.learnTariffsLabel = reader.readLine();
            AppStrings.visitSiteLabel = reader.readLine();
            AppStrings.selectTariffMessage = reader.readLine();
            AppStrings.selectedTariffPrefix = reader.readLine();
            AppStrings.downloadRestFailedMessage = reader.readLine();
            AppStrings.viewEntireMessageTitle = reader.readLine();
            AppStrings.viewEntireMessagePrompt = reader.readLine();
            AppStrings.viewEntireMessageSuffix = reader.readLine();
            AppStrings.messageSizeLimitMessage = reader.readLine();
            AppStrings.maxTextDeliveredTitle = reader.readLine();
            AppStrings.messageClippedMessage = reader.readLine();
            AppStrings.gettingMoreMessage = reader.readLine();
            AppStrings.patentsTitle = reader.readLine();
            AppStrings.patentsText = reader.readLine();
            AppStrings.mobileNumberLabel = reader.readLine();
            AppStrings.passwordLabel = reader.readLine();
            AppStrings.enterPasswordPrompt = reader.readLine();
            AppStrings.alertOnNewEmailOption = reader.readLine();
            AppStrings.toneLabel = reader.readLine();
            AppStrings.vibrateLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.alertsLabel = reader.readLine();
            AppStrings.pleaseReadLabel = reader.readLine();
            AppStrings.connectLabel = reader.readLine();
            AppStrings.disconnectLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.linksLabel = reader.readLine();
            AppStrings.activateLinkLabel = reader.readLine();
            AppStrings.composeToAddressPrompt = reader.readLine();
            AppStrings.dialNumberPrompt = reader.readLine();
            reader.readLine();
            AppStrings.messageSavedLabel = reader.readLine();
            AppStrings.attachmentInfoTitle = reader.readLine();
            AppStrings.attachmentInfoText = reader.readLine();
            AppStrings.phoneNumberLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.mailboxesLabel = reader.readLine();
            AppStrings.messageLimitTitle = reader.readLine();
            AppStrings.messageLimitPrompt = reader.readLine();
            AppStrings.messagesPerMailboxLabel = reader.readLine();
            AppStrings.emailAccountsTitle = reader.readLine();
            AppStrings.statusWaiting = reader.readLine();
            AppStrings.statusConnected = reader.readLine();
            AppStrings.statusConnecting = reader.readLine();
            reader.readLine();
            AppStrings.statusError = reader.readLine();
            AppStrings.statusNotActivated = reader.readLine();
            AppStrings.statusDisconnected = reader.readLine();
            AppStrings.statusPleaseWait = reader.readLine();
            AppStrings.statusConnectToActivate = reader.readLine();
            AppStrings.untilPrefix = reader.readLine();
            AppStrings.sincePrefix = reader.readLine();
            reader.readLine();
            AppStrings.statusPending = reader.readLine();
            AppStrings.statusUpdatesUnavailable = reader.readLine();
            AppStrings.statusServerUnavailable = reader.readLine();
            AppStrings.statusMailboxError = reader.readLine();
            AppStrings.statusWaitingForData = reader.readLine();
            AppStrings.unreadMessageSingular = reader.readLine();
            AppStrings.unreadMessagesPlural = reader.readLine();
            AppStrings.noUnreadMessages = reader.readLine();
            AppStrings.contactSingular = reader.readLine();
            AppStrings.contactsPlural = reader.readLine();
            AppStrings.noContacts = reader.readLine();
            AppStrings.upcomingEventSingular = reader.readLine();
            AppStrings.upcomingEventsPlural = reader.readLine();
            AppStrings.noUpcomingEvents = reader.readLine();
            AppStrings.statusInformationTitle = reader.readLine();
            AppStrings.notConnectedStatus = reader.readLine();
            AppStrings.constantSyncDisconnectedText = reader.readLine();
            AppStrings.constantSyncConnectingText = reader.readLine();
            AppStrings.constantSyncConnectedText = reader.readLine();
            AppStrings.constantSyncAwaitingReconnectText = reader.readLine();
            AppStrings.activationRequiredSyncText = reader.readLine();
            reader.readLine();
            AppStrings.localInfoStaleText = reader.readLine();
            AppStrings.contactsSavedMessage = reader.readLine();
            AppStrings.contactsSavedNamesWarning = reader.readLine();
            AppStrings.contactsInfoTitle = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.sundayShort = reader.readLine();
            AppStrings.mondayShort = reader.readLine();
            AppStrings.tuesdayShort = reader.readLine();
            AppStrings.wednesdayShort = reader.readLine();
            AppStrings.thursdayShort = reader.readLine();
            AppStrings.fridayShort = reader.readLine();
            AppStrings.saturdayShort = reader.readLine();
            AppStrings.janShort = reader.readLine();
            AppStrings.febShort = reader.readLine();
            AppStrings.marShort = reader.readLine();
            AppStrings.aprShort = reader.readLine();
            AppStrings.mayShort = reader.readLine();
            AppStrings.junShort = reader.readLine();
            AppStrings.julShort = reader.readLine();
            AppStrings.augShort = reader.readLine();
            AppStrings.sepShort = reader.readLine();
            AppStrings.octShort = reader.readLine();
            AppStrings.novShort = reader.readLine();
            AppStrings.decShort = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.yesReplyPhrase = reader.readLine();
            AppStrings.noReplyPhrase = reader.readLine();
            AppStrings.cantTalkReplyPhrase = reader.readLine();
            AppStrings.rightThereReplyPhrase = reader.readLine();
            AppStrings.runningLateReplyPhrase = reader.readLine();
            AppStrings.whereAreYouReplyPhrase = reader.readLine();
            AppStrings.helloReplyPhrase = reader.readLine();
            AppStrings.goodbyeReplyPhrase = reader.readLine();
            AppStrings.callLaterReplyPhrase = reader.readLine();
            AppStrings.deleteMessageConfirm = reader.readLine();
            reader.readLine();
            AppStrings.saveDraftConfirm = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.errorTitle = reader.readLine();
            AppStrings.unknownErrorMessage = reader.readLine();
            AppStrings.internalServerErrorMessage = reader.readLine();
            reader.readLine();
            AppStrings.internalErrorGeneralMessage = reader.readLine();
            AppStrings.internalErrorConfigReadMessage = reader.readLine();
            AppStrings.internalErrorConfigUpdateMessage = reader.readLine();
            AppStrings.internalErrorReadEmailMessage = reader.readLine();
            AppStrings.internalErrorSendEmailMessage = reader.readLine();
            AppStrings.internalErrorUpdateEmailMessage = reader.readLine();
            AppStrings.internalErrorDeleteEmailMessage = reader.readLine();
            AppStrings.internalErrorFetchEmailMessage = reader.readLine();
            AppStrings.internalErrorReadAppointmentsMessage = reader.readLine();
            AppStrings.internalErrorSaveAppointmentMessage = reader.readLine();
            AppStrings.internalErrorUpdateAppointmentMessage = reader.readLine();
            AppStrings.internalErrorDeleteAppointmentMessage = reader.readLine();
            AppStrings.internalErrorReadContactsMessage = reader.readLine();
            AppStrings.internalErrorSaveContactMessage = reader.readLine();
            AppStrings.internalErrorUpdateContactMessage = reader.readLine();
            AppStrings.internalErrorDeleteContactMessage = reader.readLine();
            AppStrings.internalErrorResetAccountMessage = reader.readLine();
            AppStrings.internalErrorDbRepairMessage = reader.readLine();
            AppStrings.usernameRequiredTitle = reader.readLine();
            AppStrings.usernameRequiredMessage = reader.readLine();
            AppStrings.passwordRequiredTitle = reader.readLine();
            AppStrings.accountPasswordRequiredMessage = reader.readLine();
            AppStrings.mailboxPasswordRequiredMessage = reader.readLine();
            AppStrings.forgotPasswordMessage = reader.readLine();
            AppStrings.autoSyncSmsAddressMessage = reader.readLine();
            AppStrings.addresseeRequiredMessage = reader.readLine();
            AppStrings.noEmailAddressContactMessage = reader.readLine();
            AppStrings.editToSubjectNotSupportedMessage = reader.readLine();
            AppStrings.appointmentPastMessage = reader.readLine();
            AppStrings.endTimeBeforeStartMessage = reader.readLine();
            AppStrings.contactNameRequiredMessage = reader.readLine();
            AppStrings.maxContactsReachedMessage = reader.readLine();
            AppStrings.senderContactNotFoundMessage = reader.readLine();
            AppStrings.senderNoPhoneNumbersMessage = reader.readLine();
            AppStrings.cannotSpeedDialMessage = reader.readLine();
            AppStrings.cannotOpenLinkMessage = reader.readLine();
            AppStrings.invalidNumberRangeMessage = reader.readLine();
            AppStrings.invalidEmailAddressMessage = reader.readLine();
            AppStrings.emailAddressRequiredTitle = reader.readLine();
            AppStrings.enterInformationMessage = reader.readLine();
            AppStrings.noNewEmailsToAddMessage = reader.readLine();
            AppStrings.noNameEnteredMessage = reader.readLine();
            AppStrings.maxEntryLengthMessage = reader.readLine();
            AppStrings.eulaLabel = reader.readLine();
            AppStrings.agreementsLabel = reader.readLine();
            reader.readLine();
            AppStrings.contactCompanyAdminMessage = reader.readLine();
            AppStrings.callSupportHoursMessage = reader.readLine();
            AppStrings.cannotConnectTitle = reader.readLine();
            AppStrings.cannotConnectMessage = reader.readLine();
            AppStrings.browserTestMessage = reader.readLine();
            AppStrings.credentialsFailedTitle = reader.readLine();
            AppStrings.passwordNotAcceptedMessage = reader.readLine();
            AppStrings.passwordEmailedHintMessage = reader.readLine();
            AppStrings.accountSuspendedTitle = reader.readLine();
            AppStrings.subscriptionProblemActivationMessage = reader.readLine();
            AppStrings.forbiddenTitle = reader.readLine();
            AppStrings.subscriptionTypeUnsupportedMessage = reader.readLine();
            AppStrings.updateRequiredTitle = reader.readLine();
            AppStrings.clientIncompatibleMessage = reader.readLine();
            AppStrings.upgradeViaBrowserMessage = reader.readLine();
            AppStrings.securityLockoutTitle = reader.readLine();
            AppStrings.maxLoginAttemptsMessage = reader.readLine();
            AppStrings.serviceUnavailableTitle = reader.readLine();
            AppStrings.activateLaterMessage = reader.readLine();
            AppStrings.serviceNotRespondingTitle = reader.readLine();
            AppStrings.activateLaterRetryMessage = reader.readLine();
            AppStrings.serviceNotRespondingDetail = reader.readLine();
            AppStrings.activationRequiredTitle = reader.readLine();
            AppStrings.accountNotActivatedMessage = reader.readLine();
            AppStrings.activationInstructionsMessage = reader.readLine();
            AppStrings.identificationFailedTitle = reader.readLine();
            AppStrings.deviceNotRecognizedMessage = reader.readLine();
            AppStrings.simCardIdentificationMessage = reader.readLine();
            AppStrings.identificationFailedDetailTitle = reader.readLine();
            AppStrings.mobileNumberNotRecognizedMessage = reader.readLine();
            AppStrings.subscriptionProvisioningMessage = reader.readLine();
            AppStrings.authFailedTitle = reader.readLine();
            AppStrings.loginCredentialsFailedMessage = reader.readLine();
            AppStrings.invalidRequestTitle = reader.readLine();
            AppStrings.versionAuthProblemMessage = reader.readLine();
            AppStrings.upgradeViaBrowserAltMessage = reader.readLine();
            AppStrings.lockoutTitle = reader.readLine();
            AppStrings.maxLoginAttemptsAltMessage = reader.readLine();
            AppStrings.notActivatedTitle = reader.readLine();
            AppStrings.activationRequiredToUseMessage = reader.readLine();
            AppStrings.forbiddenAltTitle = reader.readLine();
            AppStrings.noClientSubscriptionMessage = reader.readLine();
            AppStrings.suspendedTitle = reader.readLine();
            AppStrings.subscriptionAuthProblemMessage = reader.readLine();
            AppStrings.updateRequiredAltTitle = reader.readLine();
            AppStrings.clientIncompatibleAltMessage = reader.readLine();
            AppStrings.upgradeViaBrowserAlt2Message = reader.readLine();
            AppStrings.timeoutTitle = reader.readLine();
            AppStrings.authTimeoutMessage = reader.readLine();
            AppStrings.authFailedAltTitle = reader.readLine();
            AppStrings.mobileOrPasswordRejectedMessage = reader.readLine();
            AppStrings.radiusAuthErrorMessage = reader.readLine();
            AppStrings.roamingTitle = reader.readLine();
            AppStrings.networkAccessDeniedTitle = reader.readLine();
            AppStrings.networkSettingBlockingMessage = reader.readLine();
            AppStrings.connectionErrorTitle = reader.readLine();
            AppStrings.connectionNotEstablishedMessage = reader.readLine();
            AppStrings.deviceLimitationTitle = reader.readLine();
            AppStrings.mailboxDeviceLimitMessage = reader.readLine();
            AppStrings.mailboxTotalLimitMessage = reader.readLine();
            AppStrings.sendFailedTitle = reader.readLine();
            AppStrings.replyNotSentMessage = reader.readLine();
            AppStrings.itemNotFoundTitle = reader.readLine();
            AppStrings.attachmentsNotFoundMessage = reader.readLine();
            AppStrings.noMailboxAccountsTitle = reader.readLine();
            AppStrings.selectToAddLabel = reader.readLine();
            AppStrings.authFailedThirdTitle = reader.readLine();
            AppStrings.internetMailErrorMessage = reader.readLine();
            AppStrings.notRespondingTitle = reader.readLine();
            AppStrings.internetMailNotRespondingMessage = reader.readLine();
            AppStrings.internetMailNotRespondingReasons = reader.readLine();
            AppStrings.furtherSetupTitle = reader.readLine();
            AppStrings.outlookNotesInstructionsSent = reader.readLine();
            AppStrings.dacSetupCompletionMessage = reader.readLine();
            AppStrings.updatesUnavailableTitle = reader.readLine();
            AppStrings.localInfoStaleDacMessage = reader.readLine();
            AppStrings.dacUnavailableReasonsMessage = reader.readLine();
            AppStrings.updatesUnavailableVmesTitle = reader.readLine();
            AppStrings.localInfoStaleVmesMessage = reader.readLine();
            AppStrings.vmesUnavailableReasonsMessage = reader.readLine();
            AppStrings.serverUnavailableTitle = reader.readLine();
            AppStrings.exchangeDominoUnreachableMessage = reader.readLine();
            AppStrings.exchangeDominoUnavailableReasonsMessage = reader.readLine();
            AppStrings.exchangeDominoScheduledReasonsMessage = reader.readLine();
            AppStrings.serverUnavailableAltTitle = reader.readLine();
            AppStrings.credentialsFailedSyncMessage = reader.readLine();
            AppStrings.credentialsFixStepsMessage = reader.readLine();
            AppStrings.updatesUnavailableContactsTitle = reader.readLine();
            AppStrings.contactsDataUnavailableMessage = reader.readLine();
            AppStrings.notesDelegateContactsMessage = reader.readLine();
            AppStrings.inotesTemplateModifiedMessage = reader.readLine();
            AppStrings.updatesUnavailableOutlookTitle = reader.readLine();
            AppStrings.outlookNotRunningMessage = reader.readLine();
            AppStrings.sohoModeMessage = reader.readLine();
            AppStrings.versionIncompatibleTitle = reader.readLine();
            AppStrings.componentUpgradeRequiredMessage = reader.readLine();
            AppStrings.versionIncompatibleVmesMessage = reader.readLine();
            AppStrings.deviceSoftwareIncompatibleMessage = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.upgradeApplicationTitle = reader.readLine();
            AppStrings.checkForUpdatesLabel = reader.readLine();
            AppStrings.checkForUpdatesPrompt = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.newVersionAvailableMessage = reader.readLine();
            AppStrings.clickToUpgradeLabel = reader.readLine();
            AppStrings.downloadUpdatesLabel = reader.readLine();
            AppStrings.newVersionInstallPrompt = reader.readLine();
            AppStrings.installLaterLabel = reader.readLine();
            AppStrings.installNowLabel = reader.readLine();
            reader.readLine();
            AppStrings.addMailboxLabel = reader.readLine();
            AppStrings.editMailboxLabel = reader.readLine();
            AppStrings.deleteMailboxLabel = reader.readLine();
            reader.readLine();
            AppStrings.chooseAccountTypeTitle = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.mailboxDeletedTitle = reader.readLine();
            AppStrings.mailboxDeletedMessage = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.enterEmailPasswordMessage = reader.readLine();
            AppStrings.loginExistingAccountTitle = reader.readLine();
            AppStrings.loginFailedMessage = reader.readLine();
            AppStrings.setupSuccessTitle = reader.readLine();
            AppStrings.setupSuccessMessage = reader.readLine();
            AppStrings.confirmAccountInfoTitle = reader.readLine();
            AppStrings.setupAccountLabel = reader.readLine();
            reader.readLine();
            AppStrings.emailServerNotFoundMessage = reader.readLine();
            AppStrings.emailSetupTitle = reader.readLine();
            AppStrings.moreInfoRequiredMessage = reader.readLine();
            AppStrings.loginErrorTitle = reader.readLine();
            AppStrings.setupFailedLoginMessage = reader.readLine();
            AppStrings.loginInfoSourceMessage = reader.readLine();
            AppStrings.confirmAccountInfoAltTitle = reader.readLine();
            AppStrings.setupFailedConfirmMessage = reader.readLine();
            AppStrings.accountSetupTitle = reader.readLine();
            AppStrings.resendLabel = reader.readLine();
            AppStrings.corporateEmailLabel = reader.readLine();
            AppStrings.internetEmailLabel = reader.readLine();
            AppStrings.enterCorporateEmailPrompt = reader.readLine();
            AppStrings.inboxCheckConfirmMessage = reader.readLine();
            AppStrings.completionInstructionsMessage = reader.readLine();
            AppStrings.addressConfirmationTitle = reader.readLine();
            reader.readLine();
            AppStrings.invalidLoginOrPasswordMessage = reader.readLine();
            AppStrings.connectMailServerFailedMessage = reader.readLine();
            AppStrings.contactIspMessage = reader.readLine();
            AppStrings.textEntryModeTip = reader.readLine();
            AppStrings.emailAddressFieldLabel = reader.readLine();
            AppStrings.loginNameLabel = reader.readLine();
            AppStrings.loginNameHint = reader.readLine();
            AppStrings.serverNameLabel = reader.readLine();
            AppStrings.emailServerLabel = reader.readLine();
            AppStrings.mailServerLabel = reader.readLine();
            AppStrings.finishLabel = reader.readLine();
            AppStrings.mailServerHint = reader.readLine();
            AppStrings.mailboxNameLabel = reader.readLine();
            AppStrings.nameLabel = reader.readLine();
            AppStrings.deleteMailboxTitle = reader.readLine();
            AppStrings.deleteMailboxConfirm = reader.readLine();
            AppStrings.contactsCalendarNotSyncedNote = reader.readLine();
            AppStrings.instructionsSentOutlookMessage = reader.readLine();
            AppStrings.noMailboxesPrompt = reader.readLine();
            AppStrings.mailboxSetupTitle = reader.readLine();
            AppStrings.mailboxRequiredMessage = reader.readLine();
            AppStrings.connectionRequiredTitle = reader.readLine();
            AppStrings.connectNowPrompt = reader.readLine();
            AppStrings.unableToConnectTitle = reader.readLine();
            AppStrings.reconnectFailedMessage = reader.readLine();
            AppStrings.notAllowedTitle = reader.readLine();
            AppStrings.accountPermissionsMessage = reader.readLine();
            AppStrings.continueWaitingTitle = reader.readLine();
            AppStrings.mailboxRequestTimeoutPrompt = reader.readLine();
            AppStrings.mailboxLimitReachedTitle = reader.readLine();
            AppStrings.mailboxLimitReachedMessage = reader.readLine();
            AppStrings.emailServerNotRespondingTitle = reader.readLine();
            AppStrings.internetMailServerNotRespondingMessage = reader.readLine();
            AppStrings.loginFailedTitle = reader.readLine();
            reader.readLine();
            AppStrings.duplicateMailboxTitle = reader.readLine();
            AppStrings.duplicateMailboxMessage = reader.readLine();
            AppStrings.ispNotSupportedTitle = reader.readLine();
            AppStrings.ispNotSupportedMessage = reader.readLine();
            AppStrings.additionalConfigTitle = reader.readLine();
            AppStrings.additionalConfigMessage = reader.readLine();
            AppStrings.serverNotFoundTitle = reader.readLine();
            AppStrings.serverDiscoveryFailedMessage = reader.readLine();
            AppStrings.emailServerNotFoundTitle = reader.readLine();
            AppStrings.serverNameNotResolvedMessage = reader.readLine();
            AppStrings.mailboxNotFoundTitle = reader.readLine();
            AppStrings.mailboxNoLongerExistsMessage = reader.readLine();
            AppStrings.unableToContinueTitle = reader.readLine();
            AppStrings.unrecoverableErrorMessage = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.unrecognizedIspTitle = reader.readLine();
            AppStrings.unrecognizedIspMessage = reader.readLine();
            AppStrings.outOfRangeTitle = reader.readLine();
            AppStrings.draftsLimitReachedTitle = reader.readLine();
            AppStrings.draftsLimitReachedMessage = reader.readLine();
            AppStrings.draftsAlertTitle = reader.readLine();
            AppStrings.draftsAlertMessage = reader.readLine();
            AppStrings.draftSavedMessage = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.readMoreLabel = reader.readLine();
            AppStrings.roamingTitleAlt = reader.readLine();
            AppStrings.roamingWarningMessage = reader.readLine();
            AppStrings.roamingTariffsMessage = reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.replacingDataMessage = reader.readLine();
            AppStrings.replaceDataTitle = reader.readLine();
            AppStrings.replaceDataPrompt = reader.readLine();
            AppStrings.replaceLabel = reader.readLine();
            AppStrings.replaceDataInfoMessage = reader.readLine();
            AppStrings.progressTitle = reader.readLine();
            AppStrings.removingDataMessage = reader.readLine();
            AppStrings.preserveDataLabel = reader.readLine();
            AppStrings.preserveDataPrompt = reader.readLine();
            AppStrings.combineLabel = reader.readLine();
            AppStrings.combineWarningMessage = reader.readLine();
            AppStrings.backUpLabel = reader.readLine();
            AppStrings.backUpInstructionsMessage = reader.readLine();
            AppStrings.contactsItemLabel = reader.readLine();
            AppStrings.calendarItemLabel = reader.readLine();
            AppStrings.tasksItemLabel = reader.readLine();
            AppStrings.thisWord = reader.readLine();
            AppStrings.theseWord = reader.readLine();
            AppStrings.applicationWord = reader.readLine();
            AppStrings.applicationsWord = reader.readLine();
            AppStrings.actionLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.inboxLimitNote = reader.readLine();
            AppStrings.authRequiredTitle = reader.readLine();
            AppStrings.readyToInstallTitle = reader.readLine();
            AppStrings.loginErrorAltTitle = reader.readLine();
            AppStrings.loginErrorMessage = reader.readLine();
            AppStrings.termsOfUseTitle = reader.readLine();
            AppStrings.spaceString = reader.readLine();
            AppStrings.confirmMailboxPasswordTitle = reader.readLine();
            AppStrings.confirmPasswordPrompt = reader.readLine();
            AppStrings.incorrectPasswordMessage = reader.readLine();
            AppStrings.cancelMailboxSetupTitle = reader.readLine();
            AppStrings.setupForLabel = reader.readLine();
            AppStrings.cancelSetupConfirmMessage = reader.readLine();
            AppStrings.premiumPrefix = reader.readLine();
            AppStrings.inUsePhrase = reader.readLine();
            AppStrings.premiumMailboxPrefix = reader.readLine();
            AppStrings.premiumSyncPhrase = reader.readLine();
            AppStrings.versionSupportPhrase = reader.readLine();
            AppStrings.premiumLimitPhrase = reader.readLine();
            AppStrings.selectOkPhrase = reader.readLine();
            AppStrings.emailOnlySetupPhrase = reader.readLine();
            AppStrings.addPremiumMailboxMessage = reader.readLine();
            AppStrings.yourPrefix = reader.readLine();
            AppStrings.mailboxReadyPhrase = reader.readLine();
            AppStrings.becausePhrase = reader.readLine();
            AppStrings.premiumDataAccountPhrase = reader.readLine();
            AppStrings.syncToPhonePhrase = reader.readLine();
            AppStrings.andConjunction = reader.readLine();
            AppStrings.passwordConfirmedTitle = reader.readLine();
            AppStrings.mailboxForPrefix = reader.readLine();
            AppStrings.mailboxReadyEmailPhrase = reader.readLine();
            AppStrings.dataSyncShortlyPhrase = reader.readLine();
            AppStrings.andConjunctionAlt = reader.readLine();
            AppStrings.backUpActionLabel = reader.readLine();
            AppStrings.combineActionLabel = reader.readLine();
            AppStrings.helpTitle = reader.readLine();
            AppStrings.helpMessage = reader.readLine();
            AppStrings.openLabel = reader.readLine();
            AppStrings.attachLabel = reader.readLine();
            AppStrings.browserLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.downloadingLabel = reader.readLine();
            AppStrings.notDownloadedLabel = reader.readLine();
            AppStrings.partialLabel = reader.readLine();
            AppStrings.completeLabel = reader.readLine();
            AppStrings.fileSavingMessage = reader.readLine();
            AppStrings.pleaseWaitAltMessage = reader.readLine();
            reader.readLine();
            AppStrings.downloadAttachmentTitle = reader.readLine();
            AppStrings.downloadLabel = reader.readLine();
            AppStrings.openErrorTitle = reader.readLine();
            AppStrings.attachmentsTitle = reader.readLine();
            AppStrings.insertAttachmentTitle = reader.readLine();
            AppStrings.attachmentsAltTitle = reader.readLine();
            AppStrings.insertAttachmentAltTitle = reader.readLine();
            AppStrings.downloadAltLabel = reader.readLine();
            AppStrings.cancelAltLabel = reader.readLine();
            AppStrings.viewAltLabel = reader.readLine();
            AppStrings.saveAltLabel = reader.readLine();
            AppStrings.deleteAltLabel = reader.readLine();
            AppStrings.removeLabel = reader.readLine();
            AppStrings.snapshotLabel = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.attachmentsThirdTitle = reader.readLine();
            AppStrings.confirmDownloadTitle = reader.readLine();
            AppStrings.unsupportedFileMessage = reader.readLine();
            AppStrings.insufficientMemoryMessage = reader.readLine();
            AppStrings.pictureNotViewableMessage = reader.readLine();
            AppStrings.mediaNotOpenMessage = reader.readLine();
            AppStrings.phoneMemoryLabel = reader.readLine();
            AppStrings.myFavoritesLabel = reader.readLine();
            AppStrings.alertToneLabel = reader.readLine();
            AppStrings.ringToneLabel = reader.readLine();
            AppStrings.wallpaperLabel = reader.readLine();
            AppStrings.clipartLabel = reader.readLine();
            AppStrings.frameLabel = reader.readLine();
            AppStrings.collectionLabel = reader.readLine();
            AppStrings.gamesLabel = reader.readLine();
            AppStrings.screenSaverLabel = reader.readLine();
            AppStrings.attachmentSingularLabel = reader.readLine();
            AppStrings.lockLabel = reader.readLine();
            AppStrings.unlockLabel = reader.readLine();
            AppStrings.lockedLabel = reader.readLine();
            AppStrings.unlockKeypadLabel = reader.readLine();
            AppStrings.lockKeypadLabel = reader.readLine();
            AppStrings.pressStarUnlockHint = reader.readLine();
            reader.readLine();
            AppStrings.contactExistsMessage = reader.readLine();
            reader.readLine();
            reader.readLine();
            AppStrings.tellAFriendLabel = reader.readLine();
            AppStrings.tellAFriendTitle = reader.readLine();
            AppStrings.messagePrefix = reader.readLine();
            AppStrings.tellAFriendText = reader.readLine();
            AppStrings.invalidPhoneNumberMessage = reader.readLine();
            AppStrings.smsSecurityDialogMessage = reader.readLine();
            AppStrings.smsCloseErrorMessage = reader.readLine();
            AppStrings.callNumberLabel = reader.readLine();
            AppStrings.unavailableLabel = reader.readLine();
            AppStrings.agreementsUnavailableMessage = reader.readLine();
            AppStrings.termsAndConditionsTitle = reader.readLine();
            AppStrings.accountChangedTermsMessage = reader.readLine();
            AppStrings.laterAltLabel = reader.readLine();
            AppStrings.tryAgainLaterLabel = reader.readLine();
            AppStrings.connectionFailedMessage = reader.readLine();
            // Reached only when every read succeeds. Any exception above is swallowed by the two
            // catch blocks. Fields assigned before the failure keep their new values, while later
            // fields keep whatever they held before.
            reader.close();
        } catch (IOException e5) {
        } catch (Exception e6) {
        }
    }

    /**
     * Builds a root-relative resource path from a leading slash, "str_", the locale with hyphens
     * turned into underscores, and ".loc", then lowercases the whole string. Example: "en-US"
     * becomes "/str_en_us.loc". A null locale throws NullPointerException.
     */
    public static String buildResourcePath(String locale) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("/");
        sbuf.append("str_").append(locale.replace('-', '_'));
        sbuf.append(".loc");
        return sbuf.toString().toLowerCase();
    }

    /**
     * Returns the Sony Ericsson Java platform number read once from the system property, or 0.
     */
    public static float getPlatformVersion() {
        // The -1 sentinel marks the first call. Setting 0 before parsing means a missing or
        // malformed property is read only once and then stays 0.
        if (platformVersion < 0) {
            platformVersion = 0;
            String property = System.getProperty("com.sonyericsson.java.platform");
            if (property != null && property.length() > 0) {
                try {
                    // Parsing skips the first three characters and takes the text up to the first
                    // code-46 character, or to the end when there is none. Example: "xyz12.3"
                    // gives 12, and "xyz7" gives 7. A property of three characters or fewer, or
                    // one with non-digits in that span, throws inside the try and leaves 0.
                    int dot = property.indexOf(46);
                    if (dot < 0) {
                        platformVersion = Integer.parseInt(property.substring(3));
                    } else {
                        platformVersion = Integer.parseInt(property.substring(3, dot));
                    }
                } catch (Exception e) {
                }
            }
        }
        // The int cache is widened to float, so the result never has a fractional part.
        return platformVersion;
    }

    /**
     * Wraps Class.forName for the lazy class caches above. It turns the checked
     * ClassNotFoundException into an unchecked NoClassDefFoundError, so callers such as
     * writeHashtable need no extra throws clause.
     */
    public static Class loadClass(String clazzName) {
        try {
            return Class.forName(clazzName);
        } catch (ClassNotFoundException cnfe) {
            // The new error keeps only the original message, not the ClassNotFoundException itself
            // as a cause.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
