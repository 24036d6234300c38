/*
 * Static string helpers: pixel-width line wrapping for a Font, hex encoding, substring
 * replacement, left padding, splitting text into key and parameter lines, digit filtering and
 * insertion at a position. wrapText is what TextLabel uses to break its text into rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtils {
    /**
     * Upper-case digit table indexed by a 4-bit value in toHex.
     */
    static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    public static final String[] EMPTY_STRINGS = new String[0];
    /**
     * Sums character widths from the start of the current line; once the sum reaches iWidth it
     * breaks after the last space inside the line, or else at the current character, and rescans
     * from the break. Example at 10 px per character and iWidth 50: "ab cdefg" gives "ab ",
     * "cdef", "g". Newlines end a line, empty lines are skipped, and spaces at a line start are
     * dropped.
     */
    public static Vector wrapText(Font iFont, int iWidth, String iText) {
        Vector wrapped = new Vector();
        int l = iText.length();
        int firstPixel = 0;
        int firstChar = 0;
        int lastSpace = -1;
        char lastChar;
        for (int i = 0; i < l; i++) {
            lastChar = iText.charAt(i);
            if (lastChar == '\n') {
                if (firstChar != i) {
                    wrapped.addElement(iText.substring(firstChar, i));
                }
                firstChar = lastSpace = i + 1;
                firstPixel = 0;
            } else {
                if (lastChar == ' ') {
                    lastSpace = i;
                    if (firstChar == i) {
                        firstChar = i + 1;
                        continue;
                    }
                }
                firstPixel += iFont.charWidth(lastChar);
                if (firstPixel >= iWidth) {
                    int markA = lastSpace > firstChar ? lastSpace + 1 : i;
                    if (firstChar != markA) {
                        wrapped.addElement(iText.substring(firstChar, markA));
                    }
                    firstChar = markA;
                    lastSpace = markA;
                    // Set to markA - 1 because the loop's i++ resumes measuring at markA.
                    i = markA - 1;
                    firstPixel = 0;
                }
            }
        }
        if (firstChar != l) {
            wrapped.addElement(iText.substring(firstChar, l));
        }
        return wrapped;
    }
    public static String toHex(byte[] iBytes) {
        StringBuffer sb = new StringBuffer(iBytes.length * 2);
        for (int i = 0; i < iBytes.length; ++i) {
            // The mask after the shift removes sign extension, so byte -1 becomes "FF" and not an
            // index out of range.
            sb.append(HEX_DIGITS[(iBytes[i] >> 4) & 0x0f]);
            sb.append(HEX_DIGITS[iBytes[i] & 0x0f]);
        }
        return sb.toString();
    }
    /**
     * Replaces every occurrence of iPart, scanning the remaining tail after each replacement so
     * inserted text is never rescanned.
     */
    public static String replace(String iSource, String iPart, String iNew) {
        String result = iSource;
        StringBuffer sb = new StringBuffer(iSource.length() * 2);
        int index = 0;
        for(;;) {
            index = result.indexOf(iPart);
            if (index == -1) {
                sb.append(result);
                break;
            }
            sb.append(result.substring(0, index));
            sb.append(iNew);
            result = result.substring(index + iPart.length());
        }
        return sb.toString();
    }
    /**
     * Strings already at least iLength long come back unchanged; e.g. "7", '0', 3 gives "007".
     */
    public static String padLeft(String iSource, char iChar, int iLength) {
        String result = iSource;
        int pad = iLength - result.length();
        if (pad > 0) {
            StringBuffer sb = new StringBuffer(iLength);
            for (int i = 0; i < pad; i++) {
                sb.append(iChar);
            }
            sb.append(result);
            result = sb.toString();
        }
        return result;
    }
    /**
     * For each non-blank line, adds to iLines the text from its first non-space character through
     * the first iSep, or the whole line when there is none, and adds to iParams the text after the
     * separator with leading spaces skipped, or null. The two Vectors always grow together, one
     * entry each per line. Null or empty text adds nothing.
     */
    public static void splitLines(String iText, Vector iLines, Vector iParams, char iSep) {
        if (iText == null || iText.length() == 0) {
            return;
        }
        char[] ch = iText.toCharArray();
        int firstChar = 0, name = -1, length = ch.length, i = 0;
        // Running to i == length flushes a last line that has no trailing newline.
        while (i <= length) {
            if (i >= length || ch[i] == '\n') {
                while (firstChar < i) {
                    if (ch[firstChar] != ' ' && ch[firstChar] != '\n') break;
                    firstChar++;
                }
                if (firstChar < i) {
                    if (name < firstChar) {
                        name = i - 1;
                    }
                    iLines.addElement(new String(ch, firstChar, name - firstChar + 1));
                    name++;
                    while (name < i) {
                        if (ch[name] != ' ') break;
                        name++;
                    }
                    iParams.addElement((name < i - 1) ? new String(ch, name, i - name) : null);
                }
                firstChar = i + 1;
                name = -1;
            } else if (name < 0 && ch[i] == iSep) {
                name = i;
            }
            i++;
        }
    }
    public static boolean isNotEmpty(String iVal) {
        return iVal != null && iVal.length() > 0;
    }
    /**
     * Keeps only ASCII digits; e.g. "+7 (123)" gives "7123".
     */
    public static String digitsOnly(String iText) {
        StringBuffer sb = new StringBuffer(iText.length());
        for (int i = 0; i < iText.length(); i++) {
            char c = iText.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * iPos must lie between 0 and the text length, or substring throws
     * StringIndexOutOfBoundsException; a null iT is appended as "null".
     */
    public static String insert(String iText, Object iT, int iPos) {
        return new StringBuffer()
                .append(iText.substring(0, iPos))
                .append(iT)
                .append(iText.substring(iPos))
                .toString();
    }
    public static String insert(String iText, long iT, int iPos) {
        return insert(iText, String.valueOf(iT), iPos);
    }
    public static String insert(String iText, int iT, int iPos) {
        return insert(iText, String.valueOf(iT), iPos);
    }
}
