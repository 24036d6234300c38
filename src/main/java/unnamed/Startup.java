package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;

import mob2.App;

public final class Startup extends Action {

	/**
	 * Load the given resource, add it to array of langs, return true if loaded and is right.
	 * @param resname Resource path
	 * @return true if resource valid and has an "s2001" entry
	 */
	private boolean loadLangFile(String resname) {
		InputStream in = getClass().getResourceAsStream(resname);
		if (null != in) {
			try {
				Palette root = new ResourceParser()
					.parse(new DataInputStream(in), new Palette(2));
				Vector children = root.getChildren();
				for (int i = children.size() -1; i >= 0; i--) {
					Palette x = (Palette) children.elementAt(i);
					if (null != x && "s2001".equals(x.getString(1))) {
						Vector langs = (Vector) VarStore.getObject("*langs");
						if (null == langs) {
							VarStore.setObject("*langs", langs = new Vector());
						}
						langs.addElement(x.getString(2));
						langs.addElement(resname);
						return true;
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}
		return false;
	}
	
	/**
	 * Load current language into the cache
	 */
	public final boolean loadCurrentLang() {
		String resname = VarStore.getStringValue("*currlang");
		if (null != resname) {
			// load from file
			InputStream in = getClass().getResourceAsStream(resname);
			try {
				KXmlParser xr = new KXmlParser();
				xr.setInput(new InputStreamReader(in, "UTF-8"));
				// 1 is the end of the document, 2 a start tag
				for (int state = xr.next(); state != 1; state = xr.next()) {
					switch (state) {
					case 2:
						if (xr.getAttributeCount() > 0) {
							VarStore.setObject(xr.getName(), xr.getAttributeValue(0));
						}
						break;
					}
				}
			} catch (Exception e) {
				return false;
			} finally {
				try {
					in.close();
				} catch (Exception e) {}
			}
			// set static format properties
			try {
				MoneyFormat.decimals = Integer.parseInt(VarStore.getStringValue("s2009"));
			} catch (Exception e) {}
			return true;
		}
		return false;
	}

	/**
	 * Initialize a bunch of variables.
	 */
	public final boolean execute() {
		if (!VarStore.getBoolean("*config")) {
			// migrate from old config
			VarStore.setBoolean("*config", true);
			try {
				RecordStore config = RecordStore.openRecordStore("jtermit.config", false);
				try {
				// ~CONFIG load values
				VarStore.setObject("!imei", readRecordString(config, 9));
				VarStore.setObject("!trm", readRecordString(config, 2));
				VarStore.setObject("!login", readRecordString(config, 3));
				byte[] ucfg;
				if (null != (ucfg = config.getRecord(15)) && ucfg.length >= 2) {
					int flags = ucfg[1];
					// socket hold flag
					VarStore.setBoolean("*socketholding", (1 == flags));
				}
				if (null != (ucfg = config.getRecord(4))) {
					byte[] v = new byte[ucfg.length - 1];
					System.arraycopy(ucfg, 1, v, 0, v.length);
					VarStore.setObject("!rsa", v);
				}
				// ~CONFIG mark as registered
				VarStore.setBoolean("!isreg", true);
				} finally {
				config.closeRecordStore();
				}
				// ~CONFIG cleanup, only when every read above succeeded
				RecordStore.deleteRecordStore("jtermit.config");
			} catch (Exception e) {}
		}
		// ~LANG initialize
		VarStore.setObject("isfull", "true");
		if (!loadCurrentLang()) {
			int k = 0;
			while (loadLangFile(new StringBuffer("/s").append(k).append(".xml").toString())) {
				k++;
			}
			if (0 != k) {	// if there are any installed languages
				loadLangFile("/s.xml");	// load the default language
				VarStore.setBoolean("*multilangs", true);
			}
			VarStore.setObject("*currlang", "/s.xml");
			loadCurrentLang();
		}
		// create lang screen commands
		if (VarStore.getBoolean("*multilangs")) {
			Vector v = (Vector) VarStore.getObject("*langs");
			Vector commands = new Vector(v.size() >> 1);
			int i = 0;
			while (i < v.size()) {
				MainScreen.addMenuItem(
					commands,
					(String) v.elementAt(i++),
					null,
					new StringBuffer("setlang(").append(v.elementAt(i++)).append(")").toString()
				);
			}
			VarStore.setObject("langs", commands);
		}
		// get MIDlet version and flag
		VarStore.setObject("version", ((MIDlet) App.instance).getAppProperty("MIDlet-Version"));
		VarStore.setObject("publ", ((MIDlet) App.instance).getAppProperty("Published"));

		if (0 == checkSystemResources()) {
			return false;
		}

		// load icons
		Vector icontf = loadIconTiles("/icons.png", 12, 12);
		int i = 0;
		while (i < 17) {
			VarStore.setObject(new StringBuffer("i.").append(i).toString(), icontf.elementAt(i++));
		}
		Controller.instance.markInput();

		// process imei
		String imei;
		if ((imei = VarStore.getStringOr("!imei", null)) != null) {
			SyncTask.serialNumber = imei;
		} else {
			// generate the new one
			long x = 0;
			for (int j = 100; j > 0; j--) {
				x = (x<<23) + System.currentTimeMillis();
			}
			SyncTask.serialNumber = String.valueOf(x & 0x7fffffffffffffffL);
			VarStore.setObject("!imei", SyncTask.serialNumber);
			Controller.instance.markInput();
		}
		return true;
	}

	/**
	 * Set some global variables about resources available to use.
	 * @return -1 if the free space is unknown, 0 for None/Fail, X for free memory
	 */
	public static int checkSystemResources() {
		// memory info
		int g = -1;
		VarStore.setObject("platform", System.getProperty("microedition.platform"));
		try {
			System.gc();
			Thread.sleep(100);
			VarStore.setLong("totalmem", Runtime.getRuntime().totalMemory() >> 10);
			VarStore.setLong("freemem", Runtime.getRuntime().freeMemory() >> 10);
			RecordStore rms = RecordStore.openRecordStore("TEST", true);
			try {
				g = rms.getSizeAvailable();
				VarStore.setLong("rmsfree", g >> 10);
			} finally {
				rms.closeRecordStore();
			}
		} catch (Exception e) {}

		VarStore.setObject("config", System.getProperty("microedition.configuration"));
		VarStore.setObject("profile", System.getProperty("microedition.profiles"));

		// minimum requirements
		if (0 < g && g < 4096) {
			TaskQueue.dispatch((Object) "q;go(error)");
			return 0;
		}

		return g;
	}

	/**
	 * Cut an image resource into 12x12 tiles, row by row.
	 * The size arguments are not used.
	 * @param path resource path
	 * @return tiles array, or null if the image cannot be loaded
	 */
	private static Vector loadIconTiles(String path, int width, int height) {
		try {
			Image icons = Image.createImage(path);
			Vector v = new Vector();
			int maxy = icons.getHeight(), maxx = icons.getWidth(), xoff, yoff = 0;
			while (yoff < maxy) {
				xoff = 0;
				while (xoff < maxx) {
					v.addElement(Image.createImage(icons, xoff, yoff, 12, 12, 0));
					xoff += 12;
				}
				yoff += 12;
			}
			return v;
		} catch (IOException e) {
		}
		return null;
	}
	
	private static String readRecordString(RecordStore rs, int id) {
		try {
			byte[] r = rs.getRecord(id);
			if (r != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(r);
				DataInputStream dis = new DataInputStream(bais);
				try {
					dis.read();
					return dis.readUTF();
				} finally {
					dis.close();
				}
			}
		} catch (Exception e) {}
		return null;
	}
}
