/*
 * Keeps the application's persistent settings in a singleton backed by record stores: a config
 * store of fifteen fixed-id records, a one-record version store, a subscriptions store and a codes
 * store. getInstance first migrates old directory data, then importSettings reads every config
 * record into fields through readRecords and rewrites the store in compacted form. If import fails
 * for any reason, setDefaultSettings recreates all stores. Each setter updates its field and at
 * once rewrites its own record id (2 point, 3 login, 4 key, 5 directory, 6 options, 7 password
 * digest, 8 password, 9 device id, 11 hosts, 14 bounds, 15 hold flag). initDevice fills the static
 * device fields, including the imei that generateDeviceId uses.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import ru.drametra.jtermit.JTermit;

public class JtermitSettings

{
	/**
	 * Created and filled once by getInstance; every later call returns this same object.
	 */
	private static JtermitSettings instance;
	TemplateStore templateStore;
	/**
	 * True when getInstance fell back to default settings because import failed, false when stored
	 * settings were imported.
	 */
	static boolean defaultsCreated;
	public static long startTime;
	public static String appVersion;
	static boolean statusFlag = false;
	static boolean updateFlag = false;
	
	
	/**
	 * Persisted as the single byte of record 15 by setHoldConnect; readRecords treats any nonzero
	 * first byte as true.
	 */
	public static volatile boolean holdConnect = true;
	
	/**
	 * Maps Long keys to KeyedLabel entries; filled by importSettings through loadSubs and replaced
	 * after each successful saveSubs.
	 */
	public static Hashtable subscriptions;
	
	public static boolean extendedOption;
	public static boolean secondaryOption;
	
	public String pointId ="";
	public String login ="";
	public String password;
	public String extraText = "";
	
	/**
	 * Each lower/upper pair is stored with the others as four longs in record 14; setThresholds
	 * requires 0 <= lower <= upper for both pairs.
	 */
	private long lowerBound1;
	private long upperBound1;
	
	private long lowerBound2;
	private long upperBound2;
	
	/**
	 * Parsed key pair; stays null until decodeKeyPair or unlockKey succeeds, or setKeyPair assigns
	 * one.
	 */
	private RsaKeyPair keyPair;
	/**
	 * Raw bytes of record 4, XOR-masked with a password digest when a password is set; cleared
	 * once the key pair is decoded.
	 */
	private byte[] encryptedKey;
	/**
	 * Digest kept in record 7 and compared by checkPassword; null means no password is set.
	 */
	private byte[] passwordHash;
	
	public ItemList directory;

	public int pollInterval = 10;
	
	/**
	 * importSettings resets a loaded value outside 1..99 to 3, and a maxConnections outside 5..999
	 * to 100.
	 */
	public int retryCount = 3;
	
	public int maxConnections = 100;
	private boolean autoConnect;
	private long timeout = 0;
	
	private String[] hosts;

	private static String appUrl;
	
	public int hostSetting;
	
	/**
	 * Counts consecutive failed connections; onConnectResult uses it together with hostIndex to
	 * rotate through hosts.
	 */
	int failCount;
	int hostIndex;
	
	public static String supportPhone = "+79000000000";

	private String deviceId;

	/**
	 * Overwritten in migrateConfig with the version store's value; below 4 triggers conversion of
	 * the directory record.
	 */
	int configVersion = 4;
	/**
	 * Set by initDevice: 0 when no vendor-specific property matched, otherwise 1, 2 or 3 depending
	 * on which branch matched.
	 */
	public static int phoneVendor = 0;

	public static boolean deviceInitialized;
	public static String deviceInfo;

	public static String configuration;
	public static String profiles;
	public static String phoneType;
	public static String imei;
	/**
	 * Offset text such as "+3", written as UTF into the options record; it must be non-null when
	 * saveOptions runs, because writeUTF rejects null.
	 */
	public static String timeZone;
	private static boolean timeZoneFound;
	
	private JtermitSettings()
	{
	}

	/**
	 * The order is fixed: migration converts any old directory record before import reads record 5
	 * as version 4. Any import failure, including a missing config store, falls back to defaults.
	 * Either way a directory exists afterwards, so the template store can be attached as its root
	 * group. Exceptions from migrateConfig or setDefaultSettings reach the caller.
	 */
	public static JtermitSettings getInstance()
		throws RecordStoreException
	{
		if (instance == null)
		{
			instance = new JtermitSettings();
			instance.migrateConfig();
			try
			{
				instance.importSettings();
				defaultsCreated = false;
			}
			catch (RecordStoreNotFoundException e)
			{
				instance.setDefaultSettings();
				defaultsCreated = true;
			}
			catch (Exception e)
			{
				instance.setDefaultSettings();
				defaultsCreated = true;
			}
			instance.templateStore = new TemplateStore();
			instance.directory.rootGroup = instance.templateStore;
		}
		return instance;
	}

	/**
	 * Runs only when the stored version is below 4. It parses record 5 with the old version
	 * number, writes it back in the current format through saveDir, and then recreates the version
	 * store so the next start reads 4. An IOException is rethrown as a RecordStoreException.
	 */
	private void migrateConfig()
		throws RecordStoreException
	{
		try
		{
			configVersion = readVersion();
			if (configVersion < 4)
			{
				byte data[] = RecordStoreHelper.readRecord("jtermit.config", 5, 1);
				directory = new ItemList();
				if (data != null)
					directory.fromBytes(data, configVersion);
				// saveDir writes nothing when the list is empty, so an empty or missing old record
				// is left as it was.
				saveDir();
				recreateVersion();
			}
		}
		catch (IOException ioexception)
		{
			throw new RecordStoreException((new StringBuffer()).append(Strings.getString(270)).append(' ').append(ioexception).toString());
		}
	}

	/**
	 * A missing version store counts as current version 4, so a fresh install skips migration
	 * entirely.
	 */
	private static int readVersion()
		throws IOException, RecordStoreException
	{
		if (RecordStoreHelper.exists("jtermit.version"))
			return bytesToInt(RecordStoreHelper.readRecord("jtermit.version", 1, 0));
		else
			return 4;
	}

	/**
	 * The record layout is an int count followed by that many pairs of a long key and a UTF label.
	 * A missing store or a null record gives an empty table, and a repeated key keeps the last
	 * label read.
	 */
	private static Hashtable loadSubs()
		throws IOException, RecordStoreException
	{
		Hashtable hashtable = new Hashtable();
		if (RecordStoreHelper.exists("jtermit.subs"))
		{
			byte data[] = RecordStoreHelper.readRecord("jtermit.subs", 1, 1);
			if (data != null)
			{
				DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
				try
				{
					int count = datainputstream.readInt();
					for (int index = 0; index < count; index++)
					{
						long key = datainputstream.readLong();
						String text = datainputstream.readUTF();
						KeyedLabel label = new KeyedLabel();
						label.setKey(key);
						label.setLabel(text);
						hashtable.put(new Long(key), label);
					}

				}
				finally
				{
					StreamUtil.close(datainputstream);
				}
			}
		}
		return hashtable;
	}

	/**
	 * Writes the same layout that loadSubs reads. It overwrites record 1 when the store exists and
	 * adds it otherwise. The static subscriptions field is replaced only after the write succeeds,
	 * so a failure keeps the old table.
	 */
	public void saveSubs(Hashtable hashtable)
		throws IOException, RecordStoreException
	{
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try
		{
			dataoutputstream.writeInt(hashtable.size());
			Enumeration enumeration = hashtable.keys();
			do
			{
				if (!enumeration.hasMoreElements())
					break;
				Long key = (Long)enumeration.nextElement();
				dataoutputstream.writeLong(key.longValue());
				dataoutputstream.writeUTF(((KeyedLabel)hashtable.get(key)).getLabel());
			} while (true);
		}
		finally
		{
			StreamUtil.close(dataoutputstream);
		}
		byte data[] = bytearrayoutputstream.toByteArray();
		if (RecordStoreHelper.exists("jtermit.subs"))
			RecordStoreHelper.writeRecord("jtermit.subs", 1, data, 1);
		else
			RecordStoreHelper.addRecord("jtermit.subs", data, 1);
		subscriptions = hashtable;
	}

	/**
	 * Removes the whole store; afterwards loadSubs finds no store and returns an empty table.
	 */
	public void deleteSubs()
		throws RecordStoreException
	{
		RecordStoreHelper.deleteStore("jtermit.subs");
	}

	/**
	 * Reads a big-endian int from the first four bytes, so an array shorter than four bytes raises
	 * EOFException.
	 */
	private static int bytesToInt(byte data[])
		throws IOException
	{
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		try
		{
			return datainputstream.readInt();
		}
		finally
		{
			StreamUtil.close(datainputstream);
		}
	}

	/**
	 * The point id is checked before anything is written, so rejected input changes nothing. For
	 * example, "12" is accepted, "0" is rejected with the message, and "abc" fails inside
	 * parseInt. An empty login or password is stored as a null record by writeString. Store
	 * failures surface as NetworkException, and fields assigned before the failure keep their new
	 * values.
	 */
	public void setLoginSettings(String point, String loginName, String pass)
	{
		try
		{
			if (Integer.parseInt(point) <= 0)
				throw new NumberFormatException(Strings.getString(271));
			pointId = point;
			writeString(2, point);
			login = loginName;
			writeString(3, loginName);
			password = pass;
			writeString(8, pass);
		}
		catch (RecordStoreException recordstoreexception)
		{
			throw new NetworkException("setPointLoginPassword", recordstoreexception);
		}
	}

	long getLowerBound1()
	{
		return lowerBound1;
	}

	long getUpperBound1()
	{
		return upperBound1;
	}

	long getLowerBound2()
	{
		return lowerBound2;
	}

	long getUpperBound2()
	{
		return upperBound2;
	}

	private void resetBounds()
	{
		lowerBound1 = 0L;
		upperBound1 = 0L;
		lowerBound2 = 0L;
		upperBound2 = 0L;
	}

	/**
	 * For example, (0, 100, 5, 5) is accepted, while (10, 5, 0, 1) or a negative lower bound
	 * throws before any field changes. The fields are assigned before the write, so a failed write
	 * leaves the new values in memory but not in record 14.
	 */
	void setThresholds(long lower1, long upper1, long lower2, long upper2)
	{
		if (lower1 > upper1 || lower1 < 0L || lower2 > upper2 || lower2 < 0L)
			throw new NumberFormatException(Strings.getString(110));
		lowerBound1 = lower1;
		upperBound1 = upper1;
		lowerBound2 = lower2;
		upperBound2 = upper2;
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeLong(lowerBound1);
			dataoutputstream.writeLong(upperBound1);
			dataoutputstream.writeLong(lowerBound2);
			dataoutputstream.writeLong(upperBound2);
			dataoutputstream.close();
			RecordStoreHelper.writeRecord("jtermit.config", 14, bytearrayoutputstream.toByteArray(), 1);
		}
		catch (Exception exception)
		{
			throw new NetworkException("setThresholdSettings", exception);
		}
	}

	public RsaKeyPair getKeyPair()
	{
		return keyPair;
	}

	public boolean hasPassword()
	{
		return passwordHash != null;
	}

	public boolean isAutoConnect()
	{
		return autoConnect;
	}

	/**
	 * Parses the first 512 bytes of record 4's data. When a password is set, those bytes are still
	 * masked, and unlockKey removes the mask before calling this. encryptedKey is cleared only
	 * when nothing was stored or parsing succeeded.
	 */
	public void decodeKeyPair()
		throws IOException
	{
		if (encryptedKey != null)
			keyPair = RsaKeyPair.fromBytes(encryptedKey, 0, 512);
		encryptedKey = null;
	}

	/**
	 * Requires hasPassword() to be true, because bytesEqual reads the length of passwordHash.
	 */
	public boolean checkPassword(String pass)
	{
		byte hash[] = Md5.digestEncodedFilled(pass, "UTF-8");
		return bytesEqual(passwordHash, hash);
	}

	/**
	 * Uses two different digests: the filled one only to verify the password, and the plain one as
	 * the XOR mask. XOR undoes itself, so reapplying the same mask setPassword used restores the
	 * serialized key in place. A wrong password returns false and leaves the bytes untouched.
	 */
	public boolean unlockKey(String pass)
		throws IOException
	{
		if (!checkPassword(pass))
			return false;
		byte key[] = Md5.digestEncoded(pass, "UTF-8");
		xorBytes(encryptedKey, key);
		decodeKeyPair();
		return true;
	}

	/**
	 * Does nothing while no key pair is loaded. Otherwise it re-serializes the key: a null or
	 * empty password clears record 7 and stores the key unmasked, while any other password masks
	 * it and stores the filled digest. Record 4 is written last in both cases.
	 */
	public void setPassword(String pass)
	{
		try
		{
			if (keyPair != null)
			{
				encryptedKey = keyPair.toBytes();
				if (pass == null || pass.length() == 0)
				{
					RecordStoreHelper.writeRecord("jtermit.config", 7, null, 1);
					passwordHash = null;
				}
				else
				{
					byte data[] = Md5.digestEncoded(pass, "UTF-8");
					xorBytes(encryptedKey, data);
					data = Md5.digestEncodedFilled(pass, "UTF-8");
					RecordStoreHelper.writeRecord("jtermit.config", 7, data, 1);
					passwordHash = data;
				}
				RecordStoreHelper.writeRecord("jtermit.config", 4, encryptedKey, 1);
			}
		}
		catch (Exception exception)
		{
			throw new NetworkException("setPassword", exception);
		}
	}

	// XORs data in place with the repeated key
	private static void xorBytes(byte data[], byte key[])
	{
		for (int index = 0; index < data.length; index++)
			data[index] ^= key[index % key.length];

	}

	/**
	 * Compares lengths first and then each byte; both arrays must be non-null.
	 */
	public static boolean bytesEqual(byte first[], byte second[])
	{
		if (first.length != second.length)
			return false;
		for (int index = 0; index < first.length; index++)
			if (first[index] != second[index])
				return false;

		return true;
	}

	/**
	 * A null argument clears record 4, and any other key is stored unmasked. keyPair is assigned
	 * only after the write succeeds, so a serialization error leaves the old key in place. Record
	 * 7 is not touched.
	 */
	public void setKeyPair(RsaKeyPair rsakeypair)
		throws RecordStoreException
	{
		if (rsakeypair == null)
			RecordStoreHelper.writeRecord("jtermit.config", 4, null, 1);
		else
			try
			{
				RecordStoreHelper.writeRecord("jtermit.config", 4, rsakeypair.toBytes(), 1);
			}
			catch (Exception exception)
			{
				throw new RecordStoreException(exception.toString());
			}
		keyPair = rsakeypair;
	}

	/**
	 * Wipes the version, subscriptions and config stores, then rewrites from memory only the point
	 * id, login, device id, host list and bounds. The other config records remain empty after
	 * recreateStores.
	 */
	public void reset()
		throws RecordStoreException
	{
		try
		{
			recreateStores();
		}
		catch (Exception exception)
		{
			throw new RecordStoreException((new StringBuffer()).append(Strings.getString(267)).append(' ').append(exception).toString());
		}
		writeString(2, pointId);
		writeString(3, login);
		writeString(9, deviceId);
		setHosts(hostSetting, hosts);
		setThresholds(lowerBound1, upperBound1, lowerBound2, upperBound2);
	}

	/**
	 * Skips the write for an empty directory, so record 5 keeps its earlier contents.
	 */
	public void saveDir()
	{
		if (directory.getCount() > 0)
			try
			{
				RecordStoreHelper.writeRecord("jtermit.config", 5, directory.toBytes(), 1);
			}
			catch (Exception exception)
			{
				throw new NetworkException("saveDir", exception);
			}
	}

	public void setAutoConnect(boolean flag)
	{
		autoConnect = flag;
		saveOptions();
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long value)
	{
		timeout = value;
		saveOptions();
	}

	/**
	 * Layout: int retryCount, int maxConnections, int pollInterval, UTF timeZone, boolean
	 * autoConnect, long timeout, boolean extendedOption, boolean secondaryOption. readRecords case
	 * 6 reads the fields in this same order, so new fields must be appended at the end.
	 */
	public void saveOptions()
	{
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = null;
			byte data[];
			try
			{
				dataoutputstream = new DataOutputStream(bytearrayoutputstream);
				dataoutputstream.writeInt(retryCount);
				dataoutputstream.writeInt(maxConnections);
				dataoutputstream.writeInt(pollInterval);
				dataoutputstream.writeUTF(timeZone);
				dataoutputstream.writeBoolean(isAutoConnect());
				dataoutputstream.writeLong(timeout);
				dataoutputstream.writeBoolean(extendedOption);
				dataoutputstream.writeBoolean(secondaryOption);
				data = bytearrayoutputstream.toByteArray();
			}
			finally
			{
				StreamUtil.close(dataoutputstream);
			}
			RecordStoreHelper.writeRecord("jtermit.config", 6, data, 1);
		}
		catch (Exception exception)
		{
			throw new NetworkException("saveOptions", exception);
		}
	}

	/**
	 * Record 15 holds one byte, 1 for true and 0 for false, which matches how readRecords decodes
	 * it.
	 */
	public void setHoldConnect(boolean flag)
	{
		JtermitSettings.holdConnect = flag;
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = null;
			byte data[];
			try
			{
				dataoutputstream = new DataOutputStream(bytearrayoutputstream);
				dataoutputstream.writeBoolean(JtermitSettings.holdConnect);
				data = bytearrayoutputstream.toByteArray();
			}
			finally
			{
				StreamUtil.close(dataoutputstream);
			}
			RecordStoreHelper.writeRecord("jtermit.config", 15, data, 1);
		}
		catch (Exception exception)
		{
			throw new NetworkException("setHoldConnect", exception);
		}
	}

	/**
	 * Writes only when a value changed, and no range check is applied here; importSettings
	 * corrects out-of-range values on the next load.
	 */
	public void setLimits(int connections, int retries)
	{
		if (retryCount != retries || maxConnections != connections)
		{
			retryCount = retries;
			maxConnections = connections;
			saveOptions();
		}
	}

	public void setPollInterval(int interval)
	{
		if (pollInterval != interval)
		{
			pollInterval = interval;
			saveOptions();
		}
	}

	public void setTimeZone(String zone)
	{
		timeZone = zone;
		saveOptions();
	}

	// Parses the comma-separated App-Host property into the host list
	private void loadHosts()
	{
		// Needs the App-Host property to be present. For example, "h1, h2," yields ["h1", "h2"],
		// because the empty piece after the last comma is dropped. The list is not written to
		// record 11.
		String property = JTermit.instance.getAppProperty("App-Host");
		Vector vector = new Vector();
		int index;
		while ((index = property.indexOf(",")) >= 0) 
		{
			vector.addElement(property.substring(0, index).trim());
			property = property.substring(index + 1);
		}
		if (TextUtils.isNotEmpty(property) && property.trim().length() > 0)
			vector.addElement(property.trim());
		hosts = new String[vector.size()];
		for (index = 0; index < hosts.length; index++)
			hosts[index] = (String)vector.elementAt(index);

		// Rotation restarts at the first host whenever the list is rebuilt.
		hostIndex = 0;
	}

	/**
	 * On success the failure count is reset. On failure the current host moves to the next one,
	 * wrapping around, until failCount exceeds twice the host count; then the list is reloaded
	 * from the descriptor, discarding any list from setHosts. For example, with 2 hosts, failures
	 * 1 to 5 move hostIndex through 1, 0, 1, 0, 1, and the sixth failure (5 > 4) reloads the list.
	 * The hosts list must already exist.
	 */
	public void onConnectResult(boolean success)
	{
		if (success)
		{
			failCount = 0;
		}
		else
		if (failCount > hosts.length * 2)
		{
			failCount = 0;
			loadHosts();
		}
		else
		{
			failCount++;
			hostIndex++;
			if (hostIndex >= hosts.length)
				hostIndex = 0;
		}
	}

	/**
	 * Layout of record 11: int hostSetting, int hostIndex (always 0 here), int count, then count
	 * UTF strings. A null list is written with count 0. hostSetting is stored as given.
	 */
	public void setHosts(int setting, String list[])
	{
		hostIndex = 0;
		hostSetting = setting;
		hosts = list;
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeInt(hostSetting);
			dataoutputstream.writeInt(hostIndex);
			if (hosts != null)
			{
				dataoutputstream.writeInt(hosts.length);
				for (int index = 0; index < hosts.length; index++)
					dataoutputstream.writeUTF(hosts[index]);

			} else
			{
				dataoutputstream.writeInt(0);
			}
			dataoutputstream.close();
			RecordStoreHelper.writeRecord("jtermit.config", 11, bytearrayoutputstream.toByteArray(), 1);
		}
		catch (Exception exception)
		{
			throw new NetworkException("setHosts", exception);
		}
	}

	/**
	 * Loads the descriptor list on first use. It then returns the entry that onConnectResult's
	 * rotation currently points at.
	 */
	public String getHost()
	{
		if (hosts == null)
			loadHosts();
		return hosts[hostIndex];
	}

	/**
	 * Cached after the first non-null read; a missing property is looked up again on every call.
	 */
	public static String getAppUrl()
	{
		if (appUrl == null)
			appUrl = JTermit.instance.getAppProperty("App-Url");
		return appUrl;
	}

	/**
	 * Returns the four big-endian bytes of value. The ignored IOException cannot occur when
	 * writing to a ByteArrayOutputStream.
	 */
	private static byte[] intToBytes(int value)
	{
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try
		{
			dataoutputstream.writeInt(value);
		}
		catch (IOException ioexception) { }
		finally
		{
			if (dataoutputstream != null)
				try
				{
					dataoutputstream.close();
				}
				catch (IOException e) { }
		}
		return bytearrayoutputstream.toByteArray();
	}

	/**
	 * Uses writeUTF's format: a two-byte length followed by modified UTF-8. For example, "12"
	 * becomes the bytes 0, 2, '1', '2'; bytesToString reverses it.
	 */
	private static byte[] stringToBytes(String text)
		throws IOException
	{
		DataOutputStream dataoutputstream = null;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		try
		{
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeUTF(text);
		}
		finally
		{
			StreamUtil.close(dataoutputstream);
		}
		return bytearrayoutputstream.toByteArray();
	}

	/**
	 * A null or empty string stores a null record, which readRecords treats as absent for ids 2,
	 * 3, 8 and 9.
	 */
	private static void writeString(int recordId, String text)
		throws RecordStoreException
	{
		byte data[];
		if (text == null || text.length() == 0)
			data = null;
		else
			try
			{
				data = stringToBytes(text);
			}
			catch (IOException ioexception)
			{
				throw new NetworkException("Error during converting string to bytes with UTF-8 charset", ioexception);
			}
		RecordStoreHelper.writeRecord("jtermit.config", recordId, data, 1);
	}

	private static String bytesToString(byte data[])
		throws IOException
	{
		DataInputStream datainputstream = null;
		String text = null;
		try
		{
			datainputstream = new DataInputStream(new ByteArrayInputStream(data));
			text = datainputstream.readUTF();
		}
		finally
		{
			StreamUtil.close(datainputstream);
		}
		return text;
	}

	/**
	 * All other fields keep their initial values; only the device id is generated and stored, and
	 * the directory starts as a fresh list.
	 */
	private void setDefaultSettings()
		throws RecordStoreException
	{
		recreateStores();
		deviceId = generateDeviceId();
		writeString(9, deviceId);
		directory = ItemList.create();
	}

	/**
	 * Adds fifteen empty records to the new store so that ids 1 to 15 exist for writeRecord.
	 * Record 1 then gets the single version byte 4, which readRecords case 1 requires. A missing
	 * store is not an error on first run.
	 */
	private void recreateStores()
		throws RecordStoreException
	{
		recreateVersion();
		recreateSubs();
		try
		{
			RecordStoreHelper.deleteStore("jtermit.config");
		}
		catch (RecordStoreNotFoundException e) { }
		for (int index = 1; index <= 15; index++)
			RecordStoreHelper.addRecord("jtermit.config", null, 1);

		RecordStoreHelper.writeRecord("jtermit.config", 1, new byte[] {
			4
		}, 1);
	}

	private static void recreateSubs()
		throws RecordStoreException
	{
		try
		{
			RecordStoreHelper.deleteStore("jtermit.subs");
		}
		catch (RecordStoreNotFoundException e) { }
		RecordStoreHelper.addRecord("jtermit.subs", new byte[0], 1);
	}

	private static void recreateVersion()
		throws RecordStoreException
	{
		try
		{
			RecordStoreHelper.deleteStore("jtermit.version");
		}
		catch (RecordStoreNotFoundException e) { }
		RecordStoreHelper.addRecord("jtermit.version", intToBytes(4), 0);
	}

	/**
	 * Loads subscriptions first, then reads all config records and rebuilds the store by deleting
	 * it and appending the records in id order. A fresh store numbers records from 1 again, so
	 * every id stays the same. A missing config store is rethrown unchanged, and other failures
	 * become RecordStoreException; getInstance falls back to defaults in both cases. Loaded values
	 * are then checked for range, and a missing device id is regenerated and stored.
	 */
	void importSettings()
		throws RecordStoreException
	{
		RecordStoreHelper recordstore = null;
		try
		{
			subscriptions = loadSubs();
		}
		catch (IOException ioexception)
		{
			throw new RecordStoreException((new StringBuffer()).append(Strings.getString(270)).append(' ').append(ioexception).toString());
		}
		try
		{
			recordstore = RecordStoreHelper.open("jtermit.config", false, 1);
			byte records[][] = readRecords(recordstore);
			try
			{
				recordstore.close();
				recordstore = null;
				RecordStoreHelper.deleteStore("jtermit.config");
				recordstore = RecordStoreHelper.open("jtermit.config", true, 1);
				writeRecords(recordstore, records);
				recordstore.close();
			}
			catch (Exception exception)
			{
				throw new RecordStoreException((new StringBuffer()).append(Strings.getString(270)).append(' ').append(exception).toString());
			}
		}
		catch (RecordStoreNotFoundException recordstorenotfoundexception)
		{
			throw recordstorenotfoundexception;
		}
		catch (Exception exception)
		{
			if (recordstore != null)
				try
				{
					recordstore.close();
				}
				catch (Exception e) { }
			throw new RecordStoreException((new StringBuffer()).append(Strings.getString(270)).append(' ').append(exception).toString());
		}
		if (pointId == null || login == null)
			encryptedKey = null;
		if (retryCount < 1 || retryCount > 99)
			retryCount = 3;
		if (maxConnections < 5 || maxConnections > 999)
			maxConnections = 100;
		if (!TextUtils.isNotEmpty(deviceId))
		{
			deviceId = generateDeviceId();
			writeString(9, deviceId);
		}
	}

	/**
	 * Prefers "IMEI" plus the digits of imei. Otherwise it builds "GEN" plus the current
	 * millisecond time, for example "GEN1000".
	 */
	private static String generateDeviceId()
	{
		if (TextUtils.isNotEmpty(imei))
			return (new StringBuffer()).append("IMEI").append(TextUtils.digitsOnly(imei)).toString();
		else
			return (new StringBuffer()).append("GEN").append(Long.toString(System.currentTimeMillis())).toString();
	}

	/**
	 * Slot 0 is skipped. Null slots are appended too, so each record keeps its id in the fresh
	 * store.
	 */
	private static void writeRecords(RecordStoreHelper recordstore, byte records[][])
		throws RecordStoreException
	{
		for (int index = 1; index < records.length; index++)
			recordstore.addRecord(records[index]);

	}

	// Reads config records 1..15 and applies each one to these settings
	private byte[][] readRecords(RecordStoreHelper recordstore)
		throws IOException, RecordStoreException
	{
		// Sixteen slots let the index equal the record id; slot 0 stays null.
		byte records[][] = new byte[16][];
		for (int recordId = 1; recordId <= 15; recordId++)
		{
			try
			{
				// Any read failure leaves the slot null, which the switch below handles as an
				// absent record.
				records[recordId] = recordstore.readRecord(recordId);
			}
			catch (InvalidRecordIDException e)
			{
				records[recordId] = null;
			}
			catch (Exception e)
			{
			}
			switch (recordId)
			{
			// The version record must be exactly one byte no greater than 4. Otherwise the whole
			// import fails and getInstance installs defaults.
			case 1:
				if (records[recordId] != null && records[recordId].length == 1)
				{
					if (4 < records[recordId][0])
						throw new RecordStoreException((new StringBuffer()).append("Bad config VERSION: ").append(records[recordId][0]).append('!').toString());
				} else
				{
					throw new RecordStoreException("Data failed(VERSION)");
				}
				break;

			// A stored point id that is non-numeric or not positive throws NumberFormatException
			// and aborts the import.
			case 2:
				if (records[recordId] != null)
				{
					String text = bytesToString(records[recordId]);
					if (Integer.parseInt(text) <= 0)
						throw new NumberFormatException();
					pointId = text;
				}
				break;

			case 3:
				if (records[recordId] != null)
					login = bytesToString(records[recordId]);
				break;

			// Kept as raw bytes; decodeKeyPair or unlockKey parses them later.
			case 4:
				encryptedKey = records[recordId];
				break;

			// Any exception while parsing gives an empty list instead of failing the import.
			case 5:
				directory = new ItemList();
				try
				{
					directory.fromBytes(records[recordId], 4);
				}
				catch (Exception e)
				{
					directory = ItemList.create();
				}
				break;

			// Only retryCount is required. The later fields are read one at a time, and an
			// EOFException keeps defaults for the rest, so shorter records from older layouts
			// still load. Fields that come after the missing data keep their previous in-memory
			// values.
			case 6:
				if (records[recordId] != null)
				{
					DataInputStream datainputstream = null;
					try
					{
						datainputstream = new DataInputStream(new ByteArrayInputStream(records[recordId]));
						retryCount = datainputstream.readInt();
						maxConnections = 100;
						pollInterval = 10;
						try
						{
							maxConnections = datainputstream.readInt();
							pollInterval = datainputstream.readInt();
							timeZone = datainputstream.readUTF();
							autoConnect = datainputstream.readBoolean();
							timeout = datainputstream.readLong();
							extendedOption = datainputstream.readBoolean();
							secondaryOption = datainputstream.readBoolean();
						} catch (EOFException e)
						{
						}
					}
					finally
					{
						StreamUtil.close(datainputstream);
					}
				}
				break;

			case 7:
				passwordHash = records[recordId];
				break;

			case 8:
				if (records[recordId] != null)
					password = bytesToString(records[recordId]);
				break;

			case 9:
				if (records[recordId] != null)
					deviceId = bytesToString(records[recordId]);
				break;

			// An empty record falls back to the descriptor's host list; otherwise the stored
			// hostIndex is restored as it is.
			case 11:
				if (records[recordId] == null || records[recordId].length == 0)
				{
					loadHosts();
				} else
				{
					DataInputStream datainputstream1 = new DataInputStream(new ByteArrayInputStream(records[recordId]));
					hostSetting = datainputstream1.readInt();
					hostIndex = datainputstream1.readInt();
					int count = datainputstream1.readInt();
					hosts = new String[count];
					for (int index = 0; index < count; index++)
						hosts[index] = datainputstream1.readUTF();

					datainputstream1.close();
				}
				break;

			// A missing bounds record resets all four bounds to zero.
			case 14:
				if (records[recordId] != null && records[recordId].length != 0)
				{
					ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(records[recordId]);
					DataInputStream datainputstream2 = new DataInputStream(bytearrayinputstream);
					lowerBound1 = datainputstream2.readLong();
					upperBound1 = datainputstream2.readLong();
					lowerBound2 = datainputstream2.readLong();
					upperBound2 = datainputstream2.readLong();
					datainputstream2.close();
				} else
				{
					resetBounds();
				}
				break;

			// A missing flag leaves holdConnect at its initial true, and puts byte 1 into the slot
			// so the rebuilt store holds a value.
			case 15:
				if (records[recordId] != null && records[recordId].length != 0)
					holdConnect = records[recordId][0] != 0;
				else
					records[recordId] = new byte[] {
						1
					};
				break;
			}
		}

		return records;
	}

	/**
	 * Each record is a four-byte big-endian code followed by UTF-8 text; for example, the bytes 0,
	 * 0, 1, 14 give code 270. The store is created if missing, and any exception stops reading but
	 * keeps the entries already read. The table, possibly empty, is always installed as overrides,
	 * and the method returns true only when at least one record was read.
	 */
	public static boolean loadCodes()
	{
		boolean flag = false;
		Hashtable hashtable = new Hashtable();
		RecordStoreHelper recordstore = null;
		try
		{
			recordstore = RecordStoreHelper.open("jtermit.codes", true, 1);
			RecordReader recordenumeration = recordstore.enumerate(null, null, false);
			do
			{
				if (!recordenumeration.hasNext())
					break;
				byte data[] = recordenumeration.readRecord();
				int code = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
				String text = new String(TextCodec.decode(data, "UTF-8", 4, data.length - 4));
				hashtable.put(new Integer(code), text);
				flag = true;
			} while (true);
		}
		catch (Exception e) { }
		finally
		{
			if (recordstore != null)
				recordstore.close();
		}
		Strings.setOverrides(hashtable);
		return flag;
	}

	/**
	 * Each value must be a ValuePair with a String payload. The store is recreated from scratch,
	 * and the new overrides are installed only after every record is written, so a failure leaves
	 * the previous overrides active.
	 */
	public static void saveCodes(Hashtable hashtable)
		throws RecordStoreException
	{
		Enumeration enumeration = hashtable.elements();
		RecordStoreHelper recordstore = null;
		Hashtable hashtable1 = new Hashtable(hashtable.size());
		try
		{
			RecordStoreHelper.deleteStore("jtermit.codes");
			recordstore = RecordStoreHelper.open("jtermit.codes", true, 1);
			do
			{
				if (!enumeration.hasMoreElements())
					break;
				ValuePair valuepair = (ValuePair)enumeration.nextElement();
				Integer integer = new Integer((int)valuepair.getId());
				String text = (String)valuepair.getPayload();
				hashtable1.put(integer, text);
				byte encoded[] = TextCodec.encode(text.toCharArray(), "UTF-8");
				byte record[] = new byte[4 + encoded.length];
				int code = integer.intValue();
				// Splits the code big-endian, matching loadCodes; for example, 270 becomes 0, 0,
				// 1, 14.
				record[0] = (byte)(code >> 24 & 0xff);
				record[1] = (byte)(code >> 16 & 0xff);
				record[2] = (byte)(code >> 8 & 0xff);
				record[3] = (byte)(code >> 0 & 0xff);
				System.arraycopy(encoded, 0, record, 4, encoded.length);
				recordstore.addRecord(record);
			} while (true);
		}
		finally
		{
			if (recordstore != null)
				recordstore.close();
		}
		Strings.setOverrides(hashtable1);
	}

	public static long getStartTime()
	{
		return startTime;
	}

	public static boolean isTimeZoneFound()
	{
		return timeZoneFound;
	}

	/**
	 * Missing platform properties become "", so deviceInfo always has the form
	 * "platform/configuration/profiles". The vendor is found by trying vendor-specific IMEI
	 * property names in turn, and the first non-null value wins; if none matches, generic names
	 * are tried. imei is never null afterwards. The time zone and key detection run next, and
	 * deviceInitialized is set last.
	 */
	public static void initDevice(MenuCanvas menucanvas)
	{
		appVersion = JTermit.instance.getAppProperty("MIDlet-Version");
		configuration = System.getProperty("microedition.configuration");
		profiles = System.getProperty("microedition.profiles");
		phoneType = System.getProperty("microedition.platform");
		if (phoneType == null)
			phoneType = "";
		if (configuration == null)
			configuration = "";
		if (profiles == null)
			profiles = "";
		deviceInfo = (new StringBuffer()).append(phoneType).append('/').append(configuration).append('/').append(profiles).toString();
		// This branch is chosen by the platform name prefix, not by a property, so it sets vendor
		// code 2 even when its IMEI property is absent.
		if (phoneType.startsWith("Nokia"))
		{
			phoneVendor = 2;
			try
			{
				imei = System.getProperty("com.nokia.mid.imei");
			}
			catch (Exception e) { }
		} else
		if ((imei = System.getProperty("com.siemens.IMEI")) != null || (imei = System.getProperty("com.siemens.mp.imei")) != null || (imei = System.getProperty("com.siemens.mp.IMEI")) != null)
			phoneVendor = 1;
		else
		if ((imei = System.getProperty("com.sonyericsson.imei")) != null || (imei = System.getProperty("com.sonyericsson.IMEI")) != null)
		{
			phoneVendor = 3;
		} else
		{
			try
			{
				imei = System.getProperty("phone.imei");
			}
			catch (Exception e) { }
			// Each lookup is guarded separately, so one that throws does not stop the later ones.
			if (imei == null)
				try
				{
					imei = System.getProperty("phone.IMEI");
				}
				catch (Exception e) { }
			if (imei == null)
				try
				{
					imei = System.getProperty("device.IMEI");
				}
				catch (Exception e) { }
			if (imei == null)
				try
				{
					imei = System.getProperty("IMEI");
				}
				catch (Exception e) { }
		}
		if (imei == null)
			imei = "";
		timeZoneFound = applyTimeZone();
		menucanvas.detectKeys(phoneVendor, phoneType);
		deviceInitialized = true;
	}

	// Derives the zone offset from the first digit after the marker in the zone id
	private static boolean applyTimeZone()
	{
		boolean flag = false;
		TimeZone timezone = Calendar.getInstance().getTimeZone();
		String id = timezone.getID();
		if (id != null)
		{
			String marker = Strings.getString(170);
			int index = id.indexOf(marker);
			if (index >= 0)
			{
				index += marker.length();
				for (; index < id.length(); index++)
				{
					char ch = id.charAt(index);
					if (ch == '-')
						break;
					if (ch < '0' || ch > '9')
						continue;
					try
					{
						int hours = Integer.parseInt(String.valueOf(ch));
						if (hours >= 2)
						{
							if (timezone.useDaylightTime())
								hours++;
							timeZone = (new StringBuffer()).append('+').append(hours).append(id.substring(index + 1)).toString();
							flag = true;
						}
					}
					catch (NumberFormatException e) { }
					break;
				}

			}
		}
		if (!flag)
			timeZone = "+3";
		return flag;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

}
