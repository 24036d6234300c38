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

import mob2.App;

// startup: restores old config, loads languages and collects device info
public class AppStarter extends ScriptCommand {

	/**
	 * trying to load language from given path.
	 * @param langFile full path to language file.
	 * @return true if ok, or false if failed.
	 */
	private boolean loadLanguage(String langFile){
		InputStream langStream = getClass().getResourceAsStream(langFile);
		if(null!=langStream){
			DataInputStream is = new DataInputStream(langStream);
			XmlReader xmlReader = new XmlReader();
			try{
				Vector xmlDoc = xmlReader.parse(is, new XmlNode(2)).getChildren();
				// Children are searched from the last one back, and only the first s2001 match
				// found is used.
				for(int i = xmlDoc.size()-1; i>=0; --i){
					XmlNode xmlNode = (XmlNode)xmlDoc.elementAt(i);
					if(null!=xmlNode){
						if("s2001".equals(xmlNode.getName())){
							Vector langs = (Vector)Vars.getRaw("*langs");
							if(null==langs){
								langs = new Vector();
								Vars.setRaw("*langs",langs);
							}
							// Name and path are always added together, which keeps the list in
							// pairs for the menu builder.
							langs.addElement(xmlNode.getValue(2));
							langs.addElement(langFile);
							return true;
						}
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				try{
					is.close();
				}catch(IOException ex){
				}
			}
		}
		return false;
	}

	/**
	 * trying to load the strings of the current language.
	 * @return true if a current language is set, false otherwise.
	 */
	public boolean loadCurrentLanguage(){
		// get name of current language and try to load it.
		String currentLanguageName = Vars.getStringOrNull("*currlang");
		if(null!=currentLanguageName){
				InputStream langStream = getClass().getResourceAsStream(currentLanguageName);
				try{
					XmlTokenizer parser2 = new XmlTokenizer(new InputStreamReader(langStream,"UTF-8"));
					int xmlParsingStatus;
					// 1 ends the document, 2 is an element
					while(1!=(xmlParsingStatus=parser2.next())){
						if(2==xmlParsingStatus && parser2.getAttributeCount()>0){
							Vars.setString(parser2.getName(),parser2.getAttributeValue(0));
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
					return false;
				}finally{
					try{
						langStream.close();
					}catch(Exception ex){
					}
				}

				try{
					// A missing or non-numeric s2009 leaves decimals unchanged.
					FixedPoint.decimals = Integer.parseInt(Vars.getStringOrNull("s2009"));
				}catch(Exception ex){
					//always ingore exception.
				}
			return true;
		}
		return false;
	}

	/**
	 * Execute current Application
	 */
	public boolean execute(){

			// Must run before the language and !imei checks, since it can fill !imei from the old
			// store.
			restoreConfig();

			// initial vars
			Vars.setRaw("isfull","true");
	
			//try to load custom language and current page/
			if(false==loadCurrentLanguage()){
				// we cannot get some saved language, so try to find out any supperted language on resting in package.
				int k = 0;
				// Probes /s0.xml, /s1.xml and so on, stopping at the first file that is missing or
				// has no s2001 entry; k ends as the count loaded.
				for(;;++k){
					if(false == loadLanguage("/s" + k + ".xml")){
						break;
					}
				}
				// With at least one numbered file, /s.xml is added as a further choice and the
				// selector is enabled.
				if(0!=k){
					loadLanguage("/s.xml");
					Vars.setBoolean("*multilangs",true);
				}
				Vars.setString("*currlang", "/s.xml");
				loadCurrentLanguage();
			}
	
			// build langs selector for menu.
			if(Vars.getBoolean("*multilangs")){
				Vector langs = (Vector)Vars.getRaw("*langs");
				// Langs holds flat pairs of name then path, so the menu gets half as many entries.
				Vector lang_menu = new Vector(langs.size()>>1);
				for(int i = 0; i < langs.size(); ){
					// Each pass reads two elements, name then path, in the order loadLanguage adds
					// them.
					MenuItems.addDataItem(lang_menu,(String)langs.elementAt(i++),null,"setlang(" + langs.elementAt(i++) + ")");
				}
				Vars.setRaw("langs",lang_menu);
			}
	
			String publ = ((MIDlet)App.instance).getAppProperty("Published");
			Vars.setString("version",((MIDlet)App.instance).getAppProperty("MIDlet-Version"));
			Vars.setString("publ",publ);
			// 0 (too little space) stops startup before icons and content load; -1 (unknown) goes on.
			if(0==checkMemory()){
				return false;
			}

			Vector images = splitImage("/icons.png", 12, 12);
			for(int i = 0, l = 17; i < l; ++i){
				Vars.setRaw("i."+i, images.elementAt(i));
			}
			ContentSource.instance.getContent();

			// A stored id is reused; a new one is made and saved only when none exists.
			String imei = Vars.getStringOr("!imei",null);
			if(imei != null){
				DeviceInfo.serialNumber = imei;
				return true;
			}
			
			long time = 0;
			for(int i = 100; i > 0;--i){
				time = (time<<23) + System.currentTimeMillis();
			}
			
			// Clearing the sign bit keeps the text free of a minus sign, e.g. -5 becomes
			// 9223372036854775803.
			imei = String.valueOf(time & 0x7fffffffffffffffl);
			   
			Vars.setRaw("!imei",imei);
			DeviceInfo.serialNumber = imei;
			
			ContentSource.instance.getContent();			
			return true;
	}
	
	/**
	 * stores platform and memory info; posts an error when record store space is too low.
	 * @return available record store size, 0 if too low, -1 if unknown.
	 */
	public static int checkMemory(){
		int ramFree = -1;
		Vars.setString("platform", System.getProperty("microedition.platform"));
		try{
			System.gc();
			// Collect and pause first so freemem reflects a freshly collected heap; >>10 gives KB,
			// e.g. 2097152 bytes is 2048.
			Thread.sleep(100);
			Vars.setLong("totalmem",Runtime.getRuntime().totalMemory()>>10);
			Vars.setLong("freemem",Runtime.getRuntime().freeMemory()>>10);
			RecordStore store = RecordStore.openRecordStore("TEST", true);
			try{
				ramFree=store.getSizeAvailable();
				Vars.setLong("rmsfree",ramFree>>10);
			}finally{
				store.closeRecordStore();
			}
		}catch(Exception ex){
		}
		String pf = System.getProperty("microedition.configuration");
		Vars.setString("config",pf);

		pf = System.getProperty("microedition.profiles");
		Vars.setString("profile",pf);

		if(ramFree>0){
			// Below 4096 bytes an error page is queued and 0 returned.
			if(ramFree<4096){
				EventQueue.post((Object)"q;go(error)");
				ramFree=0;
			}
		}
		return ramFree;
	}

	/**
	 * splits an image into small tile images.
	 * @param name resource path of the image
	 * @param tileWidth width of a tile
	 * @param tileHeight height of a tile
	 * @return tiles row by row, or null if the image cannot be loaded
	 */
	public final Vector splitImage(String name, int tileWidth, int tileHeight) {
	try {
		Vector images = new Vector();
		Image origin = Image.createImage(name);
		int height = origin.getHeight();
		int width = origin.getWidth();
		for(int hh = 0; hh < height; hh += tileHeight) { 
			for(int ww = 0; ww < width; ww += tileWidth) {
				images.addElement(Image.createImage(origin, ww, hh, tileWidth, tileHeight, 0));
			}
		}
		return images;
	} catch (IOException ioe) {
		ioe.printStackTrace();
	}// catch
	return null;
	}

	/**
	 * Moves settings from the old "jtermit.config" record store into vars, then deletes it.
	 */
	private void restoreConfig()
	{
		// The flag is set before opening, so the migration is tried only once even if the old
		// store is missing.
		if(false == Vars.getBoolean("*config")){
			Vars.setBoolean("*config",true);
	        
			RecordStore store = null;
			try{
				store = RecordStore.openRecordStore("jtermit.config", false);
		        Vars.setString("!imei",readRecordString(store, 9));
				Vars.setString("!trm",readRecordString(store, 2));
				Vars.setString("!login",readRecordString(store, 3));
		        byte[] sddata = store.getRecord(15);
		        if(null!=sddata && sddata.length>=2){
		        	Vars.setBoolean("*socketholding", 1==sddata[1]);
		        }
		        
				sddata = store.getRecord(4);
				if(null!=sddata){
					// The leading byte of record 4 is dropped.
					byte[] realRSA = new byte[sddata.length-1];
					System.arraycopy(sddata, 1, realRSA, 0, realRSA.length);
					Vars.setRaw("!rsa",realRSA);
				}

				Vars.setBoolean("!isreg", true);
				
				store.closeRecordStore();
				store = null;
				// Deleted only when every read above succeeded; any exception leaves the old store
				// in place.
				RecordStore.deleteRecordStore("jtermit.config");
			}catch(Exception ex){
				ex.printStackTrace();
				if(null!=store){
					try{
						store.closeRecordStore();
					}catch(Exception e){
					}
				}
			}
		}
	}

    private static String readRecordString(RecordStore store, int record){
    	
    	try{
	        byte[] rec = store.getRecord(record);
	        if(null==rec)return null;
	     	DataInputStream str = new DataInputStream(new ByteArrayInputStream(rec));
	        // Skips one leading byte before the UTF string.
	        str.read();
	        final String rq = str.readUTF();
	        str.close();
	        return rq;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return null;
	}
}
