/*
 * Converts absolute millisecond times to zone-shifted values, formats them with one-letter
 * patterns and parses them with patterns whose letters repeat to mark field width. setZone stores
 * the zone as a static offset in tenths of an hour, which applyOffset and formatZoneOffset read.
 * One GMT Calendar and one scratch Date are shared by every method that reads calendar fields, so
 * those public methods are synchronized. The calendar never applies a zone itself, so callers
 * shift a time with applyZone before they format it or test it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil {

    /**
     * Offset in tenths of an hour, with a trailing 5 marking a half hour: "+3" is stored as 30 and
     * "-5:30" as -55.
     */
    private static int zoneOffset = 0;
    private static boolean dstEnabled = false;

    /**
     * Shared by isDaylightTime, formatDate and parseDate; it is set to GMT, so its fields show the
     * given millis without any shift.
     */
    private static Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    private static Date 	scratchDate			= new Date(0L);

    public static void setZone(String zone, boolean dst)
    {
        if ( zone != null && zone.startsWith("GMT") ) {
            zone = zone.substring(3);
        }
        zoneOffset = parseZoneOffset(zone);
        dstEnabled = dst;
    }

    /**
     * Applies the date zone to the given absolute time value,
     * i.e. returns time in the configured zone.
     * @param asLocal - if true, a difference between local and GMT is applied,
     * 					otherwise time is not affected
     */
    public static long applyZone(long absTime, boolean asLocal)
    {
        return applyOffset(absTime, asLocal, zoneOffset);
    }

    private static long applyOffset(long absTime, boolean asLocal, int offset)
    {
        if ( asLocal ) {
            // A tenth of an hour is 360000 ms, so an offset of 30 adds 10800000 ms, which is three
            // hours. The DST test runs on the time after this shift.
            absTime += offset * 360000;
            if ( dstEnabled & isDaylightTime(absTime) ) {
                absTime += 3600000;
            }
        }
        return absTime;
    }

    public static boolean isDstNow()
    {
        return isDaylightTime(System.currentTimeMillis());
    }

    /**
     * Determine if daylight saving is in effect for the given
     * absolute time value. Time is meant to be in the zone
     * specified in <code>setZone</code>.
     */
    public static synchronized boolean isDaylightTime(long absTime)
    {
        // Saves the calendar's current time so the finally block can put it back after the test.
        long old = cal.getTime().getTime();
        setCalendarTime(absTime);
        try {
            int month = cal.get(Calendar.MONTH);
            // April through September always count as summer time.
            if ( month > Calendar.MARCH && month < Calendar.OCTOBER ) {
                return true;
            }
            int dayInMonth = cal.get(Calendar.DAY_OF_MONTH);
            if ( month == Calendar.MARCH ) {
                // dayInMonth - DAY_OF_WEEK + 1 is the date of this week's Sunday, since Sunday is
                // 1. A value below 25 means the month's last Sunday is still ahead. For example,
                // Wednesday the 28th gives 28 - 4 + 1 = 25, so the last Sunday has passed and the
                // next check returns true.
                if ( dayInMonth - cal.get(Calendar.DAY_OF_WEEK) + 1 < 25 ) {
                    return false;
                }
                if ( cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ) {
                    return true;
                }
                // On the changeover Sunday, summer time counts from hour 3 of the calendar day.
                return cal.get(Calendar.HOUR_OF_DAY) > 2;
            }
            if ( month != Calendar.OCTOBER ) {
                return false;
            }
            // October mirrors March: it is summer time before the last Sunday and winter time
            // after it, and on that Sunday summer time lasts until hour 3.
            if ( dayInMonth - cal.get(Calendar.DAY_OF_WEEK) + 1 < 25 ) {
                return true;
            }
            if ( cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ) {
                return false;
            }
            return cal.get(Calendar.HOUR_OF_DAY) < 3;

        } finally {
            scratchDate.setTime(old);
            cal.setTime(scratchDate);
        }
    }

    /**
     * Formats the given time using the default format.
     */
    public static String formatDateTime(long millis)
    {
        return formatDate(millis, null);
    }

    public static synchronized String formatDate(long millis, String format)
    {
        if ( format == null || format.length() == 0 ) {
            // Each letter writes a whole zero-padded field and any other character is copied as
            // is. With this default, day 5, month index 2 and 9:07:03 come out as "05-03-"
            // followed by the year and then " 09:07:03".
            format = "D-M-Y h:m:s";
        }
        setCalendarTime(millis);
        StringBuffer sb = new StringBuffer(30);
        for ( int i=0; i<format.length(); i+=1 ) {
            char c = format.charAt(i);
            switch ( c ) {
                case 'D':
                    sb.append(padLeft(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), '0', 2));
                    break;
                case 'M':
                    // Calendar counts months from 0, hence the + 1.
                    sb.append(padLeft(String.valueOf(cal.get(Calendar.MONTH) + 1), '0', 2));
                    break;
                case 'W':
                    sb.append(padLeft(String.valueOf(cal.get(Calendar.DAY_OF_WEEK)), '0', 2));
                    break;
                case 'y':
                    // The year is padded to four digits and its first two digits are dropped,
                    // which leaves the last two.
                    sb.append(padLeft(String.valueOf(cal.get(Calendar.YEAR)), '0', 4).substring(2));
                    break;
                case 'Y':
                    sb.append(padLeft(String.valueOf(cal.get(Calendar.YEAR)), '0', 4));
                    break;
                case 'h':
                    sb.append(padLeft(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), '0', 2));
                    break;
                case 'm':
                    sb.append(padLeft(String.valueOf(cal.get(Calendar.MINUTE)), '0', 2));
                    break;
                case 's':
                    sb.append(padLeft(String.valueOf(cal.get(Calendar.SECOND)), '0', 2));
                    break;
                case 'u':
                    sb.append(padLeft(String.valueOf(cal.get(Calendar.MILLISECOND)), '0', 3));
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void setCalendarTime(long millis)
    {
        scratchDate.setTime(millis);
        cal.setTime(scratchDate);
    }

    public static String formatZoneOffset(boolean useDst)
    {
        // DST adds 10 tenths (one hour), but only when it is requested, enabled, and the current
        // time falls in summer time.
        int offset = zoneOffset;
        if ( useDst ) {
            if ( dstEnabled ) {
                if ( DateTimeUtil.isDstNow() ) {
                    offset += 10;
                }
            }
        }
        StringBuffer sb = new StringBuffer(10);
        // The hours come from the absolute value and are padded to two digits. The sign is then
        // put in front, and ":30" is added for a half-hour remainder, otherwise ":00". For
        // example, 55 gives "+05:30" and -30 gives "-03:00".
        sb.append(Math.abs(offset) / 10);
        if ( sb.length() == 1 ) {
            sb.insert(0, '0');
        }
        if ( sb.length() == 2 && sb.charAt(0) == '-' ) {
            sb.insert(1, '0');
        }
        if ( offset >= 0 ) {
            sb.insert(0, '+');
        } else {
            sb.insert(0, '-');
        }
        sb.append(':');
        sb.append(Math.abs(offset) % 10 == 5 ? "30" : "00");
        return sb.toString();
    }

    private static int parseZoneOffset(String zone)
    {
        // "Z" and the empty string mean GMT. Any other value needs a sign or other leading
        // character, because the hour digits are read from index 1; a null zone throws at charAt.
        if ( "Z".equals(zone) || "".equals(zone) ) {
            return 0;
        }
        boolean minus = zone.charAt(0) == '-';
        // Accepts '.', ':' or ',' as the separator between hours and minutes.
        int pos = zone.indexOf('.');
        if ( pos < 0 ) {
            pos = zone.indexOf(':');
        }
        if ( pos < 0 ) {
            pos = zone.indexOf(',');
        }
        // Any character after the separator other than '0' counts as a half hour, so "+5:30" gives
        // 55 and "+5:00" gives 50. Without a separator there is no half hour.
        boolean half = pos > -1 && zone.charAt(pos + 1) != '0';
        int end = pos < 0 ? zone.length() : pos;
        int result = Integer.parseInt(zone.substring(1, end)) * 10;
        if ( half ) {
            result += 5;
        }
        if ( minus ) {
            result *= -1;
        }
        return result;
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static String padLeft(String value, char paddingChar, int fieldLength)
    {
        if ( value == null ) {
            return null;
        }
        // A value longer than the field is cut to its first fieldLength characters rather than
        // padded: padLeft("7", '0', 2) is "07" and padLeft("12345", '0', 4) is "1234".
        if ( value.length() >= fieldLength ) {
            return value.substring(0, fieldLength);
        }
        StringBuffer sb = new StringBuffer(fieldLength);
        int padLen = fieldLength - value.length();
        while (sb.length() < padLen ) {
            sb.append(paddingChar);
        }
        sb.append(value);
        return sb.toString();
    }

    /**
     * Parsing strings with date/time using format. Given value is assumed
     * not to contain any zone information, so current zone would be applied to
     * the resulting value. Zone information can be parsed
     * as hours-minutes, if format contains 'g' character.
     */
    public static synchronized long parseDate(String value, String format)
    {
        if ( value == null || value.length() == 0 ) {
            // A null or empty value yields -1.
            return -1;
        }
        if ( format == null || format.length() == 0 ) {
            // Letters repeat here to mark field width. Characters of value are matched to format
            // by position, so the two strings must line up character for character.
            format = "DD-MM-YYYY hh:mm:ss";
        }
        long result = 0;
        // Starting from time 0 leaves any field the format does not mention at its epoch value in
        // GMT.
        setCalendarTime(result);
        int zoneOffset = 0;
        StringBuffer sb = new StringBuffer(10);
        int digitValue = 0;
        char prevChar = format.charAt(0);
        // Runs one step past the end of the format, using a '\0' sentinel, so that the last field
        // is flushed too.
        for ( int i=0; i<=format.length(); i+=1 ) {
            char ch = i < format.length() ? format.charAt(i) : '\0';
            // A change of letter ends a run; at that point sb holds the value characters that sat
            // under the run.
            if ( ch != prevChar ) {
                try {
                    // Runs that are not numbers, such as separators, leave digitValue as it was;
                    // their letters have no case below, so nothing is set for them.
                    digitValue = Integer.parseInt(sb.toString());
                } catch ( Exception e ) {
                }
                switch ( prevChar ) {
                    case 'D':
                        cal.set(Calendar.DAY_OF_MONTH, digitValue);
                        break;
                    case 'M':
                        cal.set(Calendar.MONTH, digitValue - 1);
                        break;
                    case 'W':
                        cal.set(Calendar.DAY_OF_WEEK, digitValue);
                        break;
                    case 'Y':
                        if ( sb.length() == 2 ) {
                            // Two-digit years map to 1951 through 2050: "99" becomes 1999 and "24"
                            // becomes 2024.
                            if ( digitValue > 50 ) digitValue -= 100;
                            digitValue += 2000;
                        }
                        cal.set(Calendar.YEAR, digitValue);
                        break;
                    case 'h':
                        cal.set(Calendar.HOUR_OF_DAY, digitValue);
                        break;
                    case 's':
                        cal.set(Calendar.SECOND, digitValue);
                        break;
                    case 'm':
                        cal.set(Calendar.MINUTE, digitValue);
                        break;
                    case 'u':
                        cal.set(Calendar.MILLISECOND, digitValue);
                        break;
                    case 'g':
                        zoneOffset = parseZoneOffset(sb.toString());
                        // The shift is the configured offset minus the parsed one, both in tenths.
                        // A configured 30 and a parsed "+01:00" (10) give 20, which is two hours.
                        zoneOffset = -zoneOffset + DateTimeUtil.zoneOffset;
                        break;
                }
                sb.setLength(0);
            }
            try {
                // The character is appended after the flush, so character i starts the new run.
                // Past the end of value the exception is swallowed and nothing is added.
                sb.append(value.charAt(i));
            } catch ( Exception e ) {
            }
            prevChar = ch;
        }
        // Without a 'g' field the local offset stays 0, so only the DST hour is added, and only
        // when DST is enabled and the time falls in summer time.
        result = applyOffset(cal.getTime().getTime(), true, zoneOffset);
        return result;
    }
}
