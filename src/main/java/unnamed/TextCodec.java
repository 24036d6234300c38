package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

/** Decodes UTF-8 or Code Page 1251 bytes and encodes UTF-8. */
public class TextCodec {

	private static int charsDecoded = 0;

	public static char[] decode(byte[] bytes, String charsetName, int offset, int length) {
		char[] result;

		try {
			if ("UTF-8".equals(charsetName)) {
				int charCount = countUtf8Chars(bytes, offset, length);
				result = new char[charCount];

				InputStream is = new ByteArrayInputStream(bytes, 0, offset + length);
				for (int i = 0; i < offset; i++) {
					is.read();
				}

				try {
					int k = 0;
					while (is.available() > 0) {
						result[k++] = readUtf8Char(is);
					}
				}
				catch (Exception e) {
					throw e;
				}
			}

			else if ("Cp1251".equals(charsetName)) {
				result = new char[length];

				InputStream is = new ByteArrayInputStream(bytes);
				for (int i = 0; i < offset; i++) {
					is.read();
				}

				try {
					int k = 0;
					while (is.available() > 0) {
						result[k++] = readCp1251Char(is);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			else {
				throw new UnsupportedEncodingException("Charset "+ charsetName +" is not supported");
			}
			return result;
		}
		catch (Throwable undeclared) {
			throw TextCodec.<RuntimeException>sneakyThrow(undeclared);
		}
	}

	private static char readCp1251Char(InputStream is) {
		try {
			int c = is.read();
			if (c == 168) {
				return (char) 1025;
			}
			// YO
			if (c == 184) {
				return (char) 1105;
			}

			if (c <= 127) {
				if (c == -1) {
					throw new IOException("End of stream");
				}
				return (char) c;
			}

			// RU
			c -= 208;
			c += 1040;
			c += 16;
			return (char) c;
		}
		catch (Exception e) {
			throw new RuntimeException(
					"Invalid 1251 stream: " + e.getMessage());
		}
	}

	/** Counts number of Java characters consisting of specified number of
	  * UTF-8-encoded bytes. Four-byte sequences are rejected. */
	private static int countUtf8Chars(byte[] bytes, int offset, int length) throws UTFDataFormatException {
		int count = 0;
		int i = offset;
		while (i < offset + length) {
			int c = bytes[i] & 0xFF;
			switch (c >> 4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
					// 0xxxxxxx
					i++;
					count++;
					break;
				case 12:
				case 13:
					// 110x xxxx   10xx xxxx
					i += 2;
					count++;
					break;
				case 14:
					// 1110 xxxx  10xx xxxx  10xx xxxx
					i += 3;
					count++;
					break;
				case 15:
					// 1111 xxxx: counted, then rejected
					i += 4;
					count++;
					throw new UTFDataFormatException();
				default:
					// 10xx xxxx
					throw new UTFDataFormatException();
			}
		}
		return count;
	}

	/** Sequential read of Java UTF-16 Unicode character from UTF-8
	  * byte stream. Each decoded character is echoed to standard output. */
	private static char readUtf8Char(InputStream is) {
		int r;
		try {
			r = 0;
			byte n = 0; // continuation bytes still expected
			byte left;
			load:
			do {
				int c;
				switch ((c = is.read()) >> 4) {
					case 8: case 9: case 10: case 11:
						// 10xx xxxx
						r = 0x3F & c | r << 6;
						break;
					case 12:
					case 13:
						// 110x xxxx   10xx xxxx
						r = c & 0x1F;
						n = 1;
						break;
					case 14:
						// 1110 xxxx  10xx xxxx  10xx xxxx
						r = c & 0xF;
						n = 2;
						break;
					case 15:
						// 1111 xxxx  10xx xxxx  10xx xxxx  10xx xxxx
						r = c & 0x7;
						n = 3;
						break;
					default:
						// 0xxx xxxx or end of stream
						if (c == -1) {
							throw new RuntimeException("End of stream");
						}
						if (r == 16 && c == '?') {
							r = 1048;
							break load;
						}
						if (r == 17 && c == '?') {
							r = 1096;
							break load;
						}
						r = c;
						break load;
				}
				charsDecoded++;
				left = n;
				n--;
			} while (left > 0);

			System.out.print((char)r);
			if ((r & 0x3F) == '?') {
				System.out.print("("+ r + ")");
			}
		}
		catch (Exception e) {
			throw new RuntimeException(
					"Invalid UTF-8 stream: " + e.getMessage());
		}
		return (char) r;
	}

	/** Converts a string to bytes of the given charset; only UTF-8 is
	  * supported. */
	public static byte[] encode(String s, String charsetName) {
		try {
			if ("UTF-8".equals(charsetName)) {
				return encodeUtf8(s);
			}
			else {
				throw new UnsupportedEncodingException("Charset "+ charsetName +" is not supported");
			}
		}
		catch (Throwable undeclared) {
			throw TextCodec.<RuntimeException>sneakyThrow(undeclared);
		}
	}

	public static byte[] encode(char[] s, String charsetName) {
		return encode(new String(s), charsetName);
	}

	/** Returns the bytes written by writeUTF without their two-byte
	  * length prefix. */
	public static byte[] encodeUtf8(String s) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(baos);
				dos.writeUTF(s);
				dos.flush();
				byte[] r = baos.toByteArray();

				byte[] cropped = new byte[r.length - 2];
				System.arraycopy(r, 2, cropped, 0, cropped.length);
				return cropped;
			}
			finally {
				StreamUtil.close(dos);
			}
		}
		catch (Throwable undeclared) {
			throw TextCodec.<RuntimeException>sneakyThrow(undeclared);
		}
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
