/*
 * Static text helpers for a small screen: splitting on a delimiter, word wrapping and truncation
 * measured with a Font, and cleanup of '|' characters and word case. The date helpers share the
 * layout of Date.toString(), "EEE MMM dd HH:mm:ss zzz yyyy". formatHttpDate rewrites a numeric
 * timestamp into that layout with toDisplayDate. formatShortDate then cuts the result at fixed
 * offsets and compares it with today's date through isToday.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StringUtil {
    
    /**
     * Characters that removeBars strips; each is removed wherever it occurs.
     */
    private static char[] delimiters = {'|'};
    /**
     * Scratch buffer shared by every capitalizeWords call; each call clears it first and copies it
     * out with toString.
     */
    private static StringBuffer buffer = new StringBuffer();
    /**
     * Index 0 is empty so that a month number from 1 to 12 indexes its name directly; monthNumbers
     * keeps the same order for formatIsoDate.
     */
    public static final String[] monthAbbreviations = { "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    public static final String[] monthNumbers = { "", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    /**
     * Splits at every occurrence of delim and keeps empty pieces: "a||b" split on "|" gives "a",
     * "" and "b", and a trailing delimiter gives a trailing empty string. A null str throws inside
     * the try and yields an empty array.
     */
    public static String[] split(String str, String delim) {
        Vector v = new Vector(0, 1);
        int i = 0;
        int j = 0;
        try {
            while ((j = str.indexOf(delim, i)) != -1) {
                v.addElement(str.substring(i, j));
                i = j + delim.length();
            }
            v.addElement(str.substring(i));
        } catch (Exception e) {
        }
        String[] spl = new String[v.size()];
        v.copyInto(spl);
        return spl;
    }

    /**
     * Greedy wrap: words join the current line while font.stringWidth stays within width, and
     * otherwise the line is emitted and the word starts the next one. Null or empty text returns
     * one empty line.
     */
    public static Vector wrapText(String text, int width, Font font) {
        Vector vector = new Vector(0, 1);
        if (text != null && !text.equals("")) {
            String[] words = split(text, " ");
            String oldString = "";
            String newString = null;
            for (int i = 0; i < words.length; i++) {
                if (oldString.length() > 0) {
                    newString = new StringBuffer().append(oldString).append(' ').append(words[i]).toString();
                } else {
                    newString = words[i];
                }
                if (font.stringWidth(newString) <= width) {
                    oldString = newString;
                } else {
                    if (!"".equals(oldString)) {
                        vector.addElement(oldString);
                    }
                    if (font.stringWidth(words[i]) <= width) {
                        oldString = words[i];
                    } else {
                        // word wider than a line: break it into pieces that fit
                        int start = 0;
                        for (int end = 1; end <= words[i].length(); end++) {
                            // Once the piece from start to end is too wide, the part before its
                            // last character is emitted and the next piece starts at that
                            // character. The final remainder becomes the current line, so
                            // following words can join it.
                            if (font.substringWidth(words[i], start, end - start) > width) {
                                vector.addElement(words[i].substring(start, end - 1));
                                start = end - 1;
                                end++;
                            }
                        }
                        oldString = words[i].substring(start);
                    }
                }
            }
            if (oldString.length() > 0) {
                vector.addElement(oldString);
            }
        } else {
            vector.addElement("");
        }
        return vector;
    }

    /**
     * Rebuilds the string without the found character on each pass until indexOf finds none, so
     * "a|b|" becomes "ab".
     */
    public static String removeBars(String input) {
        int indexBar = 0;
        for (int i = 0; i < delimiters.length; i++) {
            while (true) {
                indexBar = input.indexOf(delimiters[i]);
                if (indexBar == -1)
                    break;
                input = new StringBuffer().append(input.substring(0, indexBar)).append(input.substring(indexBar + 1)).toString();
            }
        }
        return input;
    }

    public static String currentTime() {
        long currentTimeMillis = System.currentTimeMillis();
        Date currentDate = new Date(currentTimeMillis);
        String dateString = currentDate.toString();
        // In Date.toString() characters 11 to 15 are the hours and minutes, as HH:mm.
        return dateString.substring(11, 16);
    }

    public static String capitalizeWords(String str) {
        // Uppercases the first character of each space-separated word and lowercases the rest, so
        // "hELLO wORLD" becomes "Hello World".
        str = str.trim();
        if (str != null && !str.equals("")) {
            buffer.delete(0, buffer.length());
            if (str.indexOf(" ") != -1) {
                String[] words = split(str, " ");
                for (int i = 0; i < words.length; i++) {
                    // Consecutive spaces produce empty words, which keep their spaces. Words are
                    // joined by single spaces with none after the last word.
                    if (i > 0) {
                        buffer.append(" ");
                    }
                    if (words[i].length() > 0) {
                        buffer.append(Character.toUpperCase(words[i].charAt(0)));
                    }
                    if (words[i].length() > 1) {
                        buffer.append(words[i].substring(1).toLowerCase());
                    }
                }
            } else {
                buffer.append(Character.toUpperCase(str.charAt(0)));
                if (str.length() > 1) {
                    buffer.append(str.substring(1).toLowerCase());
                }
            }
            return buffer.toString();
        } else {
            return str;
        }
    }

    /**
     * Finds the first occurrence of fieldName anywhere in xmlData, skips it and one separator
     * character, and returns the text up to the next '|' or to the end. For example,
     * extractField("a=1|b=22", "b") gives "22", and an absent name gives "".
     */
    public static String extractField(String xmlData, String fieldName) {
        String fieldData = "";
        int start = xmlData.indexOf(fieldName);
        if (start != -1) {
            fieldData = xmlData.substring(start + fieldName.length() + 1);
            int end = fieldData.indexOf("|");
            if (end != -1) {
                fieldData = fieldData.substring(0, end);
            }
        }
        return fieldData;
    }

    /**
     * Expects the Date.toString() layout: the year is the last four characters, the month name
     * sits at 4 to 6, the day at 8 and 9 and HH:mm at 11 to 15. A date equal to today returns only
     * the time; other dates return "dd-MM-yyyy HH:mm".
     */
    public static String formatShortDate(String datetime) {
        if (datetime == null || datetime.equals("")) {
            return "";
        }
        String year = datetime.substring(datetime.length() - 4, datetime.length());
        String month = datetime.substring(4, 7);
        String day = datetime.substring(8, 10);
        String time = datetime.substring(11, 16);
        if (isToday(year, month, day)) {
            return time;
        } else
            return (formatIsoDate(day, month, year) + ' ' + time);
    }

    public static String formatHttpDate(String gmtTimeString) {
        if (gmtTimeString != null && !gmtTimeString.equals("")) {
            return formatShortDate(toDisplayDate(gmtTimeString));
        } else {
            return "";
        }
    }

    private static boolean isToday(String year, String month, String date) {
        long currentTimeMillis = System.currentTimeMillis();
        Date today = new Date(currentTimeMillis);
        String currentDate = today.toString();
        String currentYear = currentDate.substring(currentDate.length() - 4, currentDate.length());
        String currentMonth = currentDate.substring(4, 7);
        String currentDay = currentDate.substring(8, 10);
        if (currentYear.equalsIgnoreCase(year) && currentMonth.equalsIgnoreCase(month) && currentDay.equalsIgnoreCase(date)) {
            return true;
        } else
            return false;
    }

    /**
     * Reads the year at 0 to 3, the month digits at 5 and 6, the day at 8 and 9 and the time at 11
     * to 18, and writes them in the Date.toString() layout. The four-character placeholder stands
     * in for the weekday and its space, so the month name lands at index 4; month "03" parses to 3
     * and becomes "Mar".
     */
    private static String toDisplayDate(String gmtTimeString) {
        String weekdayPlaceholder = "xxxx";
        return weekdayPlaceholder.concat(monthAbbreviations[Integer.parseInt(gmtTimeString.substring(5, 7))]).concat(" ").concat(gmtTimeString.substring(8, 10)).concat(" ").concat(gmtTimeString.substring(11, 19)).concat(" UTC").concat(" ").concat(gmtTimeString.substring(0, 4));
    }

    /**
     * Maps the month name to its two-digit number by a case-insensitive search; a name with no
     * match is kept as it is.
     */
    private static String formatIsoDate(String day, String month, String year) {
        for (int i = 1; i <= 12; i++) {
            if (month.equalsIgnoreCase(monthAbbreviations[i])) {
                month = monthNumbers[i];
                break;
            }
        }
        return (day.concat("-").concat(month).concat("-").concat(year));
    }

    /**
     * When text is too wide, tries ever shorter prefixes, starting one character short, and
     * returns the longest one that fits maxWidth with truncationString appended. Returns null when
     * even a one-character prefix does not fit.
     */
    public static final String truncateText(String text, String truncationString, Font font, int maxWidth) {
        if (text == null)
            return null;
        if (truncationString == null)
            truncationString = "";
        if (font == null)
            font = Font.getDefaultFont();
        if (font.stringWidth(text) > maxWidth) {
            int length = text.length() - 1;
            while (length > 0) {
                String s = text.substring(0, length);
                if (font.stringWidth((new StringBuffer().append(s).append(truncationString).toString())) <= maxWidth)
                    return (new StringBuffer().append(text.substring(0, length)).append(truncationString).toString());
                length--;
            }
            return null;
        } else {
            return text;
        }
    }
}
