/*
 * Keeps one process-wide time zone, as an offset in tenths of an hour plus a daylight-saving flag,
 * and uses it to shift epoch milliseconds, render a "+hh:mm" offset, format an instant with
 * one-letter field codes and parse a date string laid out by a pattern. setZone must run first for
 * a nonzero offset. All field math goes through one shared GMT Calendar and one reused Date, and
 * isDst, format and parseDateTime are static synchronized, so they share the class monitor while
 * they move that calendar.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class GmtClock {
    // zone offset in tenths of an hour
    private static int offset = 0;
    private static boolean dst = false;
    /**
     * Fixed to GMT, so field reads show the millisecond value as given; any zone shift must
     * already be added to the value passed in.
     */
    private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    private static Date date = new Date(0L);

    /**
     * Example: "GMT+05:30" loses its prefix, parses to 55 and stores 5.5 hours; a null string
     * reaches parseOffset and throws NullPointerException there.
     */
    public static void setZone(String gmtStr, boolean dstFlag) {
        if (gmtStr != null && gmtStr.startsWith("GMT")) {
            gmtStr = gmtStr.substring(3);
        }

        offset = parseOffset(gmtStr);
        dst = dstFlag;
    }

    /**
     * With withDst, the dst flag set and the current moment inside the window, one hour (10
     * tenths) is added before rendering.
     */
    public static String formatOffset(boolean withDst) {
        int off = offset;
        int factor;

        factor = 10;
        if (withDst && dst && isDst(System.currentTimeMillis())) {
            off += factor;
        }

        StringBuffer sb;
        sb = new StringBuffer(10);
        String suffix;

        // Integer division drops the half hour: 55 gives "5", -30 gives "-3" and -5 gives "0".
        sb.append(off / factor);
        if (sb.length() == 1) {
            sb.insert(0, '0');
        }

        boolean negative = off < 0;

        // A two-character buffer starting with '-' is a one-digit negative hour, so "-3" becomes
        // "-03".
        if (sb.length() == 2 && sb.charAt(0) == 45) {
            sb.insert(1, '0');
        }

        if (!negative) {
            sb.insert(0, '+');
        } else if (sb.charAt(0) != '-') {
            sb.insert(0, '-');
        }

        sb.append(':');
        // Both signs are tested because Java's remainder keeps the dividend's sign: -35 % 10 is
        // -5.
        suffix = (off % 10 == 5 || off % 10 == -5) ? "30" : "00";
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The first character is read only as the sign and never as a digit, so the hours must follow
     * '+' or '-'; "Z" and "" give 0. Any non-'0' digit after the separator counts as exactly half
     * an hour. Trace: "-03:30" gives sign -1, hours "03" times 10 is 30, plus 5 is 35, result -35.
     */
    private static int parseOffset(String str) {
        int res;
        int sign;

        if ("Z".equals(str) || "".equals(str)) {
            return 0;
        }

        sign = 1;
        if (str.charAt(0) == 45) {
            sign = -1;
        }

        int dotPos;
        // The separator is looked for as '.', then ':', then ','; the first kind found wins.
        if ((dotPos = str.indexOf(46)) < 0) {
            dotPos = str.indexOf(58);
        }
        if (dotPos < 0) {
            dotPos = str.indexOf(44);
        }

        boolean hasFraction;
        int endIdx;

        hasFraction = dotPos >= 0;
        if (hasFraction && str.charAt(dotPos + 1) != 48) {
            hasFraction = true;
        } else {
            hasFraction = false;
        }
        
        endIdx = (dotPos < 0) ? str.length() : dotPos;
        res = Integer.parseInt(str.substring(1, endIdx)) * 10;

        if (hasFraction) {
            res += 5;
        }

        res = res * sign;

        return res;
    }

    /**
     * Callers are the synchronized methods only, so the shared Date and Calendar are moved under
     * the class monitor.
     */
    private static void syncCalendar(long time) {
        Date d;
        d = date;
        d.setTime(time);
        Date temp = d;
        calendar.setTime(temp);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * With applyDst false the timestamp comes back unchanged, because applyOffset adds both the
     * offset and the daylight hour only inside that branch.
     */
    public static long toLocal(long ts, boolean applyDst) {
        return applyOffset(ts, applyDst, offset);
    }

    /**
     * Example: offset 55 adds 55 × 360000 = 19,800,000 ms (5.5 hours), then 3,600,000 ms more if
     * the dst flag is set and the shifted time is in the window.
     */
    private static long applyOffset(long ts, boolean applyDst, int offsetVal) {
        long result;
        result = ts;

        if (applyDst) {
            int tenMin;
            tenMin = 360000; // a tenth of an hour in ms
            result += offsetVal * tenMin;

            // The window is tested on the already shifted time, so the switch hours in isDst are
            // compared with the zone's standard time, not GMT.
            if (dst & isDst(result)) {
                result += 3600000L; // add 1 hour
            }
        }
        return result;
    }

    /**
     * Decides the window from calendar fields alone: April to September are inside, months other
     * than March and October outside, and those two depend on the day. The calendar's previous
     * instant is saved and restored in finally, so a caller's calendar state survives.
     */
    private static synchronized boolean isDst(long time) {
        long currentTimeMillis;
        int month, wdm, hour;

        currentTimeMillis = calendar.getTime().getTime();
        syncCalendar(time);

        try {
            month = calendar.get(Calendar.MONTH);
            if (month > Calendar.MARCH && month < Calendar.OCTOBER) {
                return true;
            }

            int monthDay;

            monthDay = calendar.get(Calendar.DAY_OF_MONTH);

            if (month == Calendar.MARCH) {
                // Day of month minus day of week (Sunday is 1) reaches 24 only from the last
                // Sunday on: Sunday the 25th gives 24, Sunday the 24th gives 23 and stays outside.
                wdm = monthDay - calendar.get(Calendar.DAY_OF_WEEK);
                if (wdm < 24) return false;
                if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) return true;

                hour = calendar.get(Calendar.HOUR_OF_DAY);
                return hour > 2;
            }

            if (month == Calendar.OCTOBER) {
                wdm = monthDay - calendar.get(Calendar.DAY_OF_WEEK);
                // Mirror of March: before the last Sunday still inside, after it outside, and on
                // that Sunday inside only before hour 3.
                if (wdm < 24) return true;
                if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) return false;

                hour = calendar.get(Calendar.HOUR_OF_DAY);
                return hour < 3;
            }

            return false;
        } finally {
            date.setTime(currentTimeMillis);
            calendar.setTime(date);
        }
    }

    public static String formatDefault(long time) {
        String defaultPattern;

        defaultPattern = null;
        return format(time, defaultPattern);
    }

    /**
     * Each pattern character is one field code replaced by that field of the instant read in GMT;
     * other characters are copied. Example: time 0 with the default pattern gives "01-01-1970
     * 00:00:00".
     */
    public static synchronized String format(long time, String pattern) {
        int idx;
        char token;
        StringBuffer buffer;

        if (pattern == null || pattern.length() == 0) {
            pattern = "D-M-Y h:m:s";
        }

        syncCalendar(time);
        buffer = new StringBuffer(30);

        for (idx = 0; idx < pattern.length(); idx++) {
            token = pattern.charAt(idx);

            switch (token) {
                case 68: // 'D'
                    buffer.append(padLeft(String.valueOf(calendar.get(Calendar.DATE)), '0', 2));
                    break;
                case 77: // 'M'
                    buffer.append(padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), '0', 2));
                    break;
                case 89: // 'Y'
                    buffer.append(padLeft(String.valueOf(calendar.get(Calendar.YEAR)), '0', 4));
                    break;
                case 121: // 'y'
                    // Pads to four digits and keeps the last two, so 2024 becomes "24".
                    buffer.append(padLeft(String.valueOf(calendar.get(Calendar.YEAR)), '0', 4).substring(2));
                    break;
                case 104: // 'h'
                    buffer.append(padLeft(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), '0', 2));
                    break;
                case 109: // 'm'
                    buffer.append(padLeft(String.valueOf(calendar.get(Calendar.MINUTE)), '0', 2));
                    break;
                case 115: // 's'
                    buffer.append(padLeft(String.valueOf(calendar.get(Calendar.SECOND)), '0', 2));
                    break;
                case 117: // 'u'
                    buffer.append(padLeft(String.valueOf(calendar.get(Calendar.MILLISECOND)), '0', 3));
                    break;
                case 87: // 'W'
                    buffer.append(padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)), '0', 2));
                    break;
                default:
                    buffer.append(token);
                    break;
            }
        }

        return buffer.toString();
    }

    /**
     * A string at least targetLen long is cut to its first targetLen characters, so "123" at width
     * 2 gives "12"; shorter ones get zeros in front.
     */
    private static String padLeft(String str, char padChar, int targetLen) {
        if (str == null) {
            return null;
        }
        if (str.length() >= targetLen) {
            return str.substring(0, targetLen);
        }

        StringBuffer sb;
        sb = new StringBuffer(targetLen);
        while (sb.length() < targetLen - str.length()) {
            sb.append('0');
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * Aligns pattern and input character by character: each run of one pattern letter labels the
     * input characters at the same positions, as "DD-MM-YYYY" against "05-03-2024". Fields the
     * pattern lacks keep the 1970-01-01 00:00:00.000 values set by syncCalendar(0).
     */
    public static synchronized long parseDateTime(String dateTimeStr, String pattern) {
        StringBuffer tokenBuf;
        char prevToken, curToken;
        int tokenValue, offsetFix;
        long msWhole;

        if (dateTimeStr == null || dateTimeStr.length() == 0) {
            return -1L;
        }
        if (pattern.length() == 0) {
            pattern = "DD-MM-YYYY hh:mm:ss";
        }

        syncCalendar(0L);

        offsetFix = 0;
        tokenBuf = new StringBuffer(10);
        tokenValue = 0;
        prevToken = pattern.charAt(0);

        int i;
        i = 0;
        // Runs one step past the pattern, where curToken is 0, so the last run is flushed too.
        while (i <= pattern.length()) {
            curToken = (i < pattern.length()) ? pattern.charAt(i) : 0;

            if (curToken != prevToken) {
                try {
                    // Separator runs such as "-" fail to parse; the exception is dropped and
                    // tokenValue keeps its previous value, which the default case ignores.
                    tokenValue = Integer.parseInt(tokenBuf.toString());
                } catch (Exception e) {
                }

                switch (prevToken) {
                    case 89: // 'Y'
                        if (tokenBuf.length() == 2) {
                            // Two-digit years pivot at 50: "24" gives 2024 and "75" gives 75 - 100
                            // + 2000 = 1975.
                            if (tokenValue > 50) {
                                tokenValue -= 100;
                            }
                            tokenValue += 2000;
                        }

                        calendar.set(Calendar.YEAR, tokenValue);
                        break;
                    case 77: // 'M'
                        calendar.set(Calendar.MONTH, tokenValue - 1);
                        break;
                    case 68: // 'D'
                        calendar.set(Calendar.DATE, tokenValue);
                        break;
                    case 104: // 'h'
                        calendar.set(Calendar.HOUR_OF_DAY, tokenValue);
                        break;
                    case 109: // 'm'
                        calendar.set(Calendar.MINUTE, tokenValue);
                        break;
                    case 115: // 's'
                        calendar.set(Calendar.SECOND, tokenValue);
                        break;
                    case 117: // 'u'
                        calendar.set(Calendar.MILLISECOND, tokenValue);
                        break;
                    case 87: // 'W'
                        calendar.set(Calendar.DAY_OF_WEEK, tokenValue);
                        break;
                    case 103: // 'g' (GMT offset)
                        // Difference in tenths: a "+02:00" run with a stored offset of 30 gives
                        // -20 + 30 = 10, moving the result one hour later.
                        offsetFix = -parseOffset(tokenBuf.toString()) + offset;
                        break;
                    default:
                        break;
                }

                tokenBuf.setLength(0);
            }

            try {
                // Input positions past its end throw here and are skipped.
                tokenBuf.append(dateTimeStr.charAt(i));
            } catch (Exception e) {
                // ignore
            }

            prevToken = curToken;
            i++;
        }

        // applyDst is true, so the g correction is applied, plus the daylight hour when the dst
        // flag is set and the date is in the window.
        msWhole = applyOffset(calendar.getTime().getTime(), true, offsetFix);
        return msWhole;
    }
}
