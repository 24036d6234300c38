/*
 * Holds a date and time as six bytes with a two-digit year and converts it to and from text
 * patterns, "DD.MM.YY" strings and a six-byte binary form. The all-zero EMPTY value marks an
 * absent timestamp: write emits it for null and read turns it back into null. Values built by now,
 * today and parseDate always keep the year modulo 100 and the month from 1 to 12.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class Timestamp {
	public byte year;
	public byte month;
	public byte day;
	public byte hour;
	public byte minute;
	public byte second;

	/**
	 * All six fields zero; isValid rejects it because the year must be above 0.
	 */
	static final Timestamp EMPTY = new Timestamp((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);

	private Timestamp() {
	}

	private Timestamp(byte year, byte month, byte day, byte hour, byte minute, byte second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public static Timestamp now() {
		Timestamp ts = new Timestamp();
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, hence the + 1.
		ts.year = (byte) (c.get(Calendar.YEAR) % 100);
		ts.month = (byte) (c.get(Calendar.MONTH) + 1);
		ts.day = (byte) c.get(Calendar.DAY_OF_MONTH);
		ts.hour = (byte) c.get(Calendar.HOUR_OF_DAY);
		ts.minute = (byte) c.get(Calendar.MINUTE);
		ts.second = (byte) c.get(Calendar.SECOND);
		return ts;
	}

	public static Timestamp today() {
		Timestamp ts = new Timestamp();
		Calendar c = Calendar.getInstance();
		ts.year = (byte) (c.get(Calendar.YEAR) % 100);
		ts.month = (byte) (c.get(Calendar.MONTH) + 1);
		ts.day = (byte) c.get(Calendar.DAY_OF_MONTH);
		ts.hour = 0;
		ts.minute = 0;
		ts.second = 0;
		return ts;
	}

	/**
	 * Stored years 0 to 50 map to 2000 onward and higher ones to 1900 onward, so 30 yields 2030
	 * and 60 yields 1960.
	 */
	public int getYear() {
		return this.year <= 50 ? (2000 + this.year) : (1900 + this.year);
	}

	/**
	 * t must not be null; sameDate checks for null and compares only year, month and day.
	 */
	public boolean sameAs(Timestamp t) {
		return t.year == year && t.month == month && t.day == day && t.hour == hour && t.minute == minute && t.second == second;
	}

	public boolean sameDate(Timestamp t) {
		if (t == null)
			return false;
		return t.year == year && t.month == month && t.day == day;
	}

	/**
	 * Compares fields from year down to second and returns -1, 0 or 1 at the first difference.
	 */
	public int compareWith(Timestamp t) {
		if (year > t.year)
			return 1;
		if (year < t.year)
			return -1;
		if (month > t.month)
			return 1;
		if (month < t.month)
			return -1;
		if (day > t.day)
			return 1;
		if (day < t.day)
			return -1;
		if (hour > t.hour)
			return 1;
		if (hour < t.hour)
			return -1;
		if (minute > t.minute)
			return 1;
		if (minute < t.minute)
			return -1;
		if (second > t.second)
			return 1;
		if (second < t.second)
			return -1;
		return 0;
	}

	/**
	 * Pads each field to two digits, so day 5, month 3 and year 7 give "05.03.07".
	 */
	public String formatDate() {
		StringBuffer sb = new StringBuffer();
		if (day < 10)
			sb.append(0);
		sb.append(day);
		sb.append('.');
		if (month < 10)
			sb.append(0);
		sb.append(month);
		sb.append('.');
		if (year < 10)
			sb.append(0);
		sb.append(year);
		return sb.toString();
	}

	/**
	 * YYYY is replaced before YY so the four-letter token is not consumed as two YY tokens. Tokens
	 * are case-sensitive, so MM is month and mm is minute. "DD/MM/YYYY" with day 5, month 3 and
	 * year 7 gives "05/03/2007". A pattern with no token left unchanged throws.
	 */
	public String formatPattern(String pattern) {
		String res = pattern;
		res = TextUtils.replace(res, "YYYY", String.valueOf(this.year <= 50 ? (2000 + this.year) : (1900 + this.year)));
		res = TextUtils.replace(res, "YY", TextUtils.padLeft(String.valueOf(this.year), '0', 2));
		res = TextUtils.replace(res, "MM", TextUtils.padLeft(String.valueOf(this.month), '0', 2));
		res = TextUtils.replace(res, "DD", TextUtils.padLeft(String.valueOf(this.day), '0', 2));
		res = TextUtils.replace(res, "hh", TextUtils.padLeft(String.valueOf(this.hour), '0', 2));
		res = TextUtils.replace(res, "mm", TextUtils.padLeft(String.valueOf(this.minute), '0', 2));
		res = TextUtils.replace(res, "ss", TextUtils.padLeft(String.valueOf(this.second), '0', 2));
		if (res.equals(pattern))
			throw new IllegalArgumentException("Error string: " + pattern);
		return res;
	}

	/**
	 * Reads each field at its token's position in the pattern, taking only the last two digits of
	 * YYYY. For pattern "DD.MM.YYYY" and date "05.03.2007", DD gives "05", MM "03" and
	 * substring(8, 10) "07". Missing tokens leave fields at 0, values are not range-checked, and
	 * non-digits throw NumberFormatException.
	 */
	public static Timestamp parsePattern(String date, String pattern) {
		if (date.length() < pattern.length())
			throw new IllegalArgumentException("error length");
		Timestamp ts = new Timestamp();
		int idx;
		if ((idx = pattern.indexOf("YYYY")) != -1) {
			ts.year = Byte.parseByte(date.substring(idx + "YYYY".length() - "YY".length(), idx + "YYYY".length()));
		} else if ((idx = pattern.indexOf("YY")) != -1) {
			ts.year = Byte.parseByte(date.substring(idx, idx + "YY".length()));
		}
		if ((idx = pattern.indexOf("MM")) != -1) {
			ts.month = Byte.parseByte(date.substring(idx, idx + "MM".length()));
		}
		if ((idx = pattern.indexOf("DD")) != -1) {
			ts.day = Byte.parseByte(date.substring(idx, idx + "DD".length()));
		}
		if ((idx = pattern.indexOf("hh")) != -1) {
			ts.hour = Byte.parseByte(date.substring(idx, idx + "hh".length()));
		}
		if ((idx = pattern.indexOf("mm")) != -1) {
			ts.minute = Byte.parseByte(date.substring(idx, idx + "mm".length()));
		}
		if ((idx = pattern.indexOf("ss")) != -1) {
			ts.second = Byte.parseByte(date.substring(idx, idx + "ss".length()));
		}
		return ts;
	}

	public String formatTime() {
		StringBuffer sb = new StringBuffer();
		if (hour < 10)
			sb.append(0);
		sb.append(hour);
		sb.append(':');
		if (minute < 10)
			sb.append(0);
		sb.append(minute);
		sb.append(':');
		if (second < 10)
			sb.append(0);
		sb.append(second);
		return sb.toString();
	}

	public String formatDateTime() {
		return formatDate() + ' ' + formatTime();
	}

	/**
	 * Expects day, month and year separated by dots; a year above 100 is reduced modulo 100, so
	 * 2007 becomes 7. Any failure, including missing dots or out-of-range values, is rethrown as
	 * NumberFormatException "use DD.MM.YY". The time is set to midnight.
	 */
	public static Timestamp parseDate(String date) {
		byte day;
		byte month;
		byte year;
		try {
			int startIndex = date.indexOf('.');
			int d = Integer.parseInt(date.substring(0, startIndex));
			int endIndex = date.indexOf('.', startIndex + 1);
			int m = Integer.parseInt(date.substring(startIndex + 1, endIndex));
			int y = Integer.parseInt(date.substring(endIndex + 1, date.length()));
			if (y > 100)
				y = y % 100;
			if (d < 1 || d > 31 || m < 1 || m > 12 || y < 0)
				throw new NumberFormatException("use DD.MM.YY");
			day = (byte) d;
			month = (byte) m;
			year = (byte) y;
		} catch (Exception e) {
			throw new NumberFormatException("use DD.MM.YY");
		}
		return new Timestamp(year, month, day, (byte) 0, (byte) 0, (byte) 0);
	}

	/**
	 * Day is allowed up to 31 whatever the month.
	 */
	public boolean isValid() {
		return second >= 0 && second < 60 && minute >= 0 && minute < 60 && hour >= 0 && hour < 24 && day > 0 && day < 32 &&
				month > 0 && month < 13 && year > 0;
	}

	/**
	 * One byte per field, year first; null is written as six zero bytes.
	 */
	public static void write(OutputStream out, Timestamp ts) throws IOException {
		if (ts == null)
			ts = EMPTY;
		out.write(ts.year);
		out.write(ts.month);
		out.write(ts.day);
		out.write(ts.hour);
		out.write(ts.minute);
		out.write(ts.second);
	}

	/**
	 * A byte above 127 becomes negative after the cast and then fails isValid, which throws
	 * IOException; end of stream before six bytes throws EOFException.
	 */
	public static Timestamp read(InputStream in) throws IOException {
		Timestamp ts = new Timestamp();
		for (int i = 0; i < 6; ++i) {
			int r = in.read();
			if (r < 0)
				throw new EOFException();
			switch (i) {
			case 0:
				ts.year = (byte) r;
				break;
			case 1:
				ts.month = (byte) r;
				break;
			case 2:
				ts.day = (byte) r;
				break;
			case 3:
				ts.hour = (byte) r;
				break;
			case 4:
				ts.minute = (byte) r;
				break;
			case 5:
				ts.second = (byte) r;
				break;
			}
		}
		if (ts.sameAs(EMPTY))
			return null;
		if (!ts.isValid())
			throw new IOException("Timestamp corrupted");
		return ts;
	}
}
