/*
 * Fetches a text descriptor over HTTP on a thread that the constructor starts, then reports one
 * result to the MainScreen through onUpdateResult. The result is 0 when the remote MIDlet-Version
 * is higher than the app's own. It is 1 when the remote version is not higher or the text has no
 * version. It is 2 on a non-200 response or any exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import mob2.App;

public final class UpdateChecker implements Runnable {
	private MainScreen listener;
	private String url;

	public UpdateChecker(MainScreen tlistener, String turl) {
		listener = tlistener;
		url = turl;
		Thread t = new Thread(this);
		t.start();
	}

	public final void run() {
		HttpConnection conn = null;
		DataInputStream is = null;
		try {
			conn = (HttpConnection) Connector.open(url, Connector.READ, true);
			int rc = conn.getResponseCode();
			if (rc == HttpConnection.HTTP_OK) {
				is = conn.openDataInputStream();
				long size = conn.getLength();
				ByteArrayOutputStream buff = new ByteArrayOutputStream();
				byte[] chunk = new byte[512];
				long offset = 0;
				// With a known length, reads exactly that many bytes in 512-byte chunks, and an
				// early end of stream counts as a failure. With an unknown length (-1), reads
				// until end of stream.
				while (size < 0 || offset < size) {
					int want = chunk.length;
					if (size >= 0 && size - offset < want)
						want = (int) (size - offset);
					int nread = is.read(chunk, 0, want);
					if (nread == -1) {
						if (size < 0)
							break;
						throw new Exception();
					}
					buff.write(chunk, 0, nread);
					offset += nread;
				}
				String text = new String(buff.toByteArray());
				String VERSION = "MIDlet-Version";
				int vp = text.indexOf(VERSION);
				if (-1 != vp) {
					// Skips the name plus two characters, then takes characters up to the first
					// one at or below space. For example, "MIDlet-Version: 1.2.3\n" yields
					// "1.2.3".
					vp += VERSION.length() + 2;
					int sp = vp;
					while (++sp < text.length() && text.charAt(sp) > 32);
					String remote = text.substring(vp, sp);
					String local = App.instance.getAppProperty("MIDlet-Version");
					// 0: newer version available, 1: up to date, 2: check failed
					listener.onUpdateResult(0 < compareVersions(remote, local) ? 0 : 1);
					return;
				}
				listener.onUpdateResult(1);
				return;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}
		}
		listener.onUpdateResult(2);
	}

	/**
	 * Compares dot-separated decimal parts from left to right, with a missing part counting as 0.
	 * For example, "1.10" against "1.9" gives 1, and "1.0" against "1" gives 0.
	 */
	static int compareVersions(String a, String b) {
		int i = 0, j = 0;
		while (i < a.length() || j < b.length()) {
			int x = 0, y = 0;
			while (i < a.length() && a.charAt(i) != '.')
				x = x * 10 + (a.charAt(i++) - '0');
			while (j < b.length() && b.charAt(j) != '.')
				y = y * 10 + (b.charAt(j++) - '0');
			if (x != y)
				return x < y ? -1 : 1;
			// Steps both indexes past the dot that ended each part.
			i++;
			j++;
		}
		return 0;
	}
}
