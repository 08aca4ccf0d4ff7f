/*
 * Static string helpers for small screens: splitting, greedy word wrapping against a font, suffix
 * truncation, size and decimal formatting, field extraction from '|'-delimited messages, and date
 * display. The date helpers read the fixed layout of Date.toString (weekday, three-letter month,
 * day, HH:mm:ss, zone, year) by character position; formatUtcDate first rewrites an ISO-style
 * timestamp into that layout. capitalizeWords writes into one shared static buffer, so concurrent
 * calls would mix their output.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {
    /**
     * Characters removed by removeSeparators; '|' is also where extractField stops.
     */
    private static char[] separators = new char[]{'|'};
    private static StringBuffer buffer = new StringBuffer();

    /**
     * Index 0 is empty so a month number indexes its name directly; monthNumbers is parallel.
     */
    public final static String[] monthNames = new String[]{
            "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    public final static String[] monthNumbers = new String[]{
            "", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"
    };

    /**
     * Keeps empty pieces: "a||b" split on "|" gives a, empty, b, and a trailing splitter adds a
     * trailing empty string. An exception is swallowed and the pieces collected so far are
     * returned.
     */
    public static String[] split(String source, String splitter) {
        int start = 0, pos;

        Vector v = new Vector(0, 1);
        try {

            while ((pos = source.indexOf(splitter, start)) != -1) {
                v.addElement(source.substring(start, pos));
                start = pos + splitter.length();
            }
            v.addElement(source.substring(start));
        } catch (Exception e) {
        }

        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Greedy wrap: words join the current line while it fits displayWidth; a word that overflows
     * starts a new line, and a word wider than the whole width is cut into pieces, the last
     * becoming the current line. Null or empty input yields one empty line.
     */
    public static Vector wrapText(String s, int displayWidth, Font font) {
        //merapikan baris-baris supaya tidak lebih panjang
        //dari layar

        int wCurrent;

        Vector result = new Vector(0, 1);

        String currentLine = "";

        if (s != null && !s.equals("")) {
            String arr[] = split(s, " ");

            for (int i = 0; i < arr.length; i++) {
                String tmpLine = currentLine.length() > 0
                        ? new StringBuffer().append(currentLine).append(' ').append(arr[i]).toString()
                        : arr[i];
                wCurrent = font.stringWidth(tmpLine);

                if (wCurrent > displayWidth) {
                    if (!"".equals(currentLine)) {
                        result.addElement(currentLine);
                    }

                    if (font.stringWidth(arr[i]) <= displayWidth) {
                        currentLine = arr[i];
                    } else {
                        // Grows a prefix from currentIndex; when it overflows, the prefix one
                        // character shorter is emitted and scanning continues from the overflowing
                        // character.
                        int currentIndex = 0;
                        for (int j = 1; j <= arr[i].length(); j++) {
                            if (font.substringWidth(arr[i], currentIndex, j - currentIndex)
                                    > displayWidth) {
                                result.addElement(arr[i].substring(currentIndex, j - 1));
                                currentIndex = j - 1;
                                j++;
                            }
                        }

                        currentLine = arr[i].substring(currentIndex);
                    }
                } else {
                    currentLine = tmpLine;
                }
            }

            if (currentLine.length() > 0) {
                result.addElement(currentLine);
            }
        } else {
            result.addElement("");
        }

        return result;
    }

    /**
     * Rebuilds the string around each '|' until none is left, e.g. "a|b|c" becomes "abc".
     */
    public static String removeSeparators(String s) {
        int pos;
        for (int i = 0; i < separators.length; i++) {
            while ((pos = s.indexOf(separators[i])) != -1) {
                s = new StringBuffer().append(
                        s.substring(0, pos)).append(
                                s.substring(pos + 1)).toString();
            }
        }
        return s;
    }

    /**
     * Characters 11 to 16 of Date.toString are HH:mm in the default time zone.
     */
    public static String currentTime() {
        long timestamp;
        Date d;
        String dateString;
        String timeString;
        timestamp = System.currentTimeMillis();
        d = new Date(timestamp);
        dateString = d.toString();
        timeString = dateString.substring(11, 16);
        return timeString;
    }

    /**
     * Reads four bytes at offset as a big-endian int, e.g. 00 00 01 02 gives 258; with fewer than
     * four bytes left the exception is swallowed and 0 is returned.
     */
    public static int readIntAt(byte[] data, int offset) {

        int result = 0;

        try {

            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data, offset, 4));
            result = dis.readInt();

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Trims, then upper-cases each word's first letter and lower-cases the rest. Multi-word input
     * gets a space after every word, so "hello WORLD" gives "Hello World " with a trailing space;
     * a single word gets none.
     */
    public static String capitalizeWords(String source) {
        if ((source = source.trim()) == null || source.equals("")) {
            return source;
        }

        buffer.delete(0, buffer.length());

        if (source.indexOf(" ") != -1) { // terdiri dari banyak kata
            String[] arr = split(source, " ");
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].length() > 0) {
                    buffer.append(Character.toUpperCase(arr[i].charAt(0)));
                }
                if (arr[i].length() > 1) {
                    buffer.append(arr[i].substring(1).toLowerCase());
                }

                buffer.append(" ");
            }
        } else { // source terdiri satu kata saja
            buffer.append(Character.toUpperCase(source.charAt(0)));
            if (source.length() > 1) {
                buffer.append(source.substring(1).toLowerCase());
            }
        }
        return buffer.toString();
    }

    /**
     * The last space-separated token of Date.toString is the year.
     */
    public static int currentYear() {
        String dateString = new Date().toString();
        return Integer.parseInt(
                dateString.substring(
                        dateString.lastIndexOf(' ')
                ).trim()
        );
    }

    /**
     * Divides by 1024 until under 1024, then truncates rather than rounds to precision decimals.
     * Example: 1536 with precision 1 gives 1.5 and u 2, "1.5 KB"; precision 0 gives "1 KB". Sizes
     * 0 and 1 use the singular unit, e.g. "1.0 byte".
     */
    public static String formatSize(long size, int precision) {

        String result = null;

        // setup array dari  units [ignore betabytes & exabytes ;-)]
        String[] units = new String[]{" byte", " bytes", " KB", " MB", " GB", " TB"};

        float s = size;
        int u;

        if (s < 2) {
            u = 0;
        } else {
            u = 1;
            while (u < units.length) {
                if (s >= 1024) {
                    s /= 1024;
                    u++;
                } else {
                    break;
                }
            }
        }

        result = "" + s;

        int point = result.indexOf(".");

        // Cuts only when more digits follow than requested; fewer are never padded.
        if (point != -1 && point + precision < result.length()) {

            if (precision != 0) {
                result = result.substring(0, point + precision + 1);
            } else {
                result = result.substring(0, point + precision);
            }
        }

        return result.concat(units[u]);
    }

    /**
     * Same truncation on a string: "3.14159" with 2 gives "3.14", "3.7" with 0 gives "3".
     */
    public static String truncateDecimals(String src, int desiredPrecision) {
        String result = src;

        int point = result.indexOf(".");

        if (point != -1 && point + desiredPrecision < result.length()) {
            if (desiredPrecision != 0) {
                result = result.substring(0, point + desiredPrecision + 1);
            } else {
                result = result.substring(0, point + desiredPrecision);
            }
        }

        return result;
    }

    /**
     * Skips field plus one delimiter character and returns text up to the next '|' or the end,
     * e.g. "id=5|name=x" with "name" gives "x". Plain substring search, so field can also match
     * inside another name or value; absent field gives "".
     */
    public static String extractField(String message, String field) {
        String result = "";
        int posFieldName = message.indexOf(field);
        int endIndex;
        if (posFieldName != -1) {
            result = message.substring(posFieldName + field.length() + 1);
            endIndex = result.indexOf("|");
            if (endIndex != -1) {
                result = result.substring(0, endIndex);
            }
        }
        return result;
    }

    /**
     * Expects the Date.toString layout: month at 4 to 7, day at 8 to 10, HH:mm at 11 to 16, year
     * as the last four characters. Today's date yields just HH:mm, any other day-MM-year HH:mm;
     * empty or null input gives "".
     */
    public static String formatRelativeDate(String xmlDate) {
        String result = "";

        if (xmlDate != null && !xmlDate.equals("")) {
            String receivedYear = xmlDate.substring(
                    xmlDate.length() - 4, xmlDate.length());
            String receivedMonth = xmlDate.substring(4, 7);
            String receivedDay = xmlDate.substring(8, 10);
            String receivedTime = xmlDate.substring(11, 16);

            if (isToday(receivedYear, receivedMonth, receivedDay)) {
                result = receivedTime;
            } else {
                result = toNumericDate(receivedDay, receivedMonth, receivedYear)
                        .concat(" ").concat(receivedTime);
            }
        }

        return result;
    }

    public static String formatUtcDate(String sourceDate) {
        String result = "";

        if (sourceDate != null && !sourceDate.equals("")) {
            result = formatRelativeDate(toUtcString(sourceDate));
        }

        return result;
    }

    private static boolean isToday(
            String dateToCheckYear, String dateToCheckMonth, String dateToCheckDay) {

        long timestamp = System.currentTimeMillis();
        Date d = new Date(timestamp);
        String ds = d.toString();

        // Today's fields come from the same positions as the received date's, so both sides
        // compare alike.
        String todayYear = ds.substring(ds.length() - 4, ds.length());
        String todayMonth = ds.substring(4, 7);
        String todayDay = ds.substring(8, 10);

        if (todayYear.equalsIgnoreCase(dateToCheckYear)
                && todayMonth.equalsIgnoreCase(dateToCheckMonth)
                && todayDay.equalsIgnoreCase(dateToCheckDay)) {

            return true;
        }

        return false;
    }

    /**
     * Maps yyyy-MM-ddTHH:mm:ss positions onto Date.toString positions; the four leading characters
     * take the place of the weekday and its space so the month lands at index 4. The time is
     * copied unchanged and labelled UTC, with no zone conversion.
     */
    private static String toUtcString(String receivedDateTime) {
        return "xxxx".concat(monthNames[Integer.parseInt(receivedDateTime.substring(5, 7))])
                .concat(" ").concat(receivedDateTime.substring(8, 10))
                .concat(" ").concat(receivedDateTime.substring(11, 19))
                .concat(" UTC").concat(" ").concat(receivedDateTime.substring(0, 4));
    }

    private static String toNumericDate(String day, String month, String year) {
        String result;

        // An unrecognised month name is kept as is.
        for (int i = 1; i <= 12; i++) {
            if (month.equalsIgnoreCase(monthNames[i])) {
                month = monthNumbers[i];
                break;
            }
        }

        result = day.concat("-").concat(month).concat("-").concat(year);

        return result;
    }

    // Used to fit the label with dots at the end of string if the string is too long to fit
    // where msg = the message, dot = the dots representation, font = string font, maxwidth = max width
    public static final String fitWithSuffix(String msg, String dot, Font font, int maxwidth) {
        // When msg is too wide, returns the longest prefix that fits together with dot; returns
        // null when msg is null or even a one-character prefix plus dot is too wide.
        String result = null;

        if (msg != null) {
            if (dot == null) dot = "";
            if (font == null) font = Font.getDefaultFont();
            // find if the string is too much, we will append the dots then
            if (font.stringWidth(msg) > maxwidth) {
                // start from the original string length and shorten one character at a time
                for (int i = msg.length() - 1; i > 0; i--) {
                    String s = msg.substring(0, i) + dot;
                    if (font.stringWidth(s) <= maxwidth) {
                        result = msg.substring(0, i) + dot;
                        break;
                    }
                }
            } else {
                result = msg;
            }
        }

        return result;
    }

    public static String newlinesToBreaks(String str) {

        String result = "";

        String newlines = "";
        // \r\n is tested before \r and \n so a CRLF pair becomes one <br>, not two.
        String[] allNewlines = new String[]{"\r\n", "\n\r", "\r", "\n"};

        for (int i = 0; i < allNewlines.length; i++) {

            if (str.indexOf(allNewlines[i]) != -1) {
                newlines = allNewlines[i];
                break;
            }
        }

        if (!newlines.equalsIgnoreCase("")) {

            String[] arr = TextUtil.split(str, newlines);

            String helper = arr[0];
            for (int i = 1; i < arr.length; i++) {
                helper = helper + "<br>" + arr[i];
            }
            // One newline kind is replaced per pass and recursion handles the rest, e.g. a, CRLF,
            // b, LF, c becomes a<br>b<br>c after two passes.
            result = newlinesToBreaks(helper);
        } else {
            result = str;
        }

        return result;
    }
}
