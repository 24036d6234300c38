/*
 * Keeps one shared table of Message objects keyed by id, stored as a single record in the
 * "jtermit.messages" record store and loaded when the instance is first created. mergeMessages
 * skips incoming messages that have expired, getMessagesFor removes expired stored ones, and each
 * rewrites the store only when the table changed. setTime and getTime2 pass a timeout through to
 * JtermitSettings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MessageCache {
    /**
     * Keyed by a Long of each message's id, so a message whose id is already present replaces the
     * older one.
     */
    private Hashtable messages = new Hashtable();
    private JtermitSettings clock;

    private static MessageCache instance;
    /**
     * A failure to get the settings is swallowed and leaves clock null; load then fills the table
     * from storage.
     */
    private MessageCache() {
        try {
            clock = JtermitSettings.getInstance();
        } catch (Exception e) {
        }
        load();
    }
    public static MessageCache getInstance() {
        if (instance == null) {
            instance = new MessageCache();
        }
        return instance;
    }
    /**
     * Messages are written back to back with no count or separator, which is why deserialize reads
     * until the buffer is used up. Any write error gives null.
     */
    private byte[] serialize() {
        Enumeration eMsg = messages.elements();
        ByteArrayOutputStream baosMsg = new ByteArrayOutputStream();
        DataOutputStream dosMsg = new DataOutputStream(baosMsg);
        try {
            while (eMsg.hasMoreElements()) {
                Message msg = (Message)eMsg.nextElement();
                msg.write(dosMsg);
            }
            dosMsg.flush();
            return baosMsg.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            StreamUtil.close(dosMsg);
        }
    }
    private void deserialize(byte[] iBuf) throws IOException {
        DataInputStream disMsg = new DataInputStream(new ByteArrayInputStream(iBuf));
        try {
            while (disMsg.available() > 0) {
                Message msg = Message.read(disMsg);
                messages.put(new Long(msg.getId()), msg);
            }
        } finally {
            StreamUtil.close(disMsg);
        }
    }
    /**
     * Any exception is ignored, so the cache may start empty or hold only the messages read before
     * the failure.
     */
    private void load() {
        try {
            deserialize(RecordStoreHelper.readRecord("jtermit.messages", 1, 1));
        } catch (Exception ex) {
        }
    }
    /**
     * The old store is deleted first so the new one holds a single record with the whole current
     * table; errors are ignored.
     */
    private void save() {
        try {
            RecordStoreHelper.deleteStore("jtermit.messages");
            RecordStoreHelper.addRecord("jtermit.messages", serialize(), 1);
        } catch (Exception ex) {
        }
    }
    /**
     * Rebuilds the start in a Calendar (Timestamp months are 1-based, Calendar months 0-based),
     * adds iLength seconds and reports whether that end is still in the future; e.g. a start of
     * 10:00:00 with iLength 3600 is active until 11:00:00.
     */
    private boolean isActiveAt(Timestamp iStart, int iLength) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, iStart.getYear());
        c.set(Calendar.MONTH, iStart.month - 1);
        c.set(Calendar.DATE, iStart.day);
        c.set(Calendar.HOUR_OF_DAY, iStart.hour);
        c.set(Calendar.MINUTE, iStart.minute);
        c.set(Calendar.SECOND, iStart.second);
        int zoneHours = 0;
        long t0 = c.getTime().getTime();
        Date d = new Date();
        d.setTime(t0 + iLength * 1000L - zoneHours * 3600000);
        c.setTime(d);
        return c.after(Calendar.getInstance());
    }
    public boolean addMessages(Hashtable iMessages, long iExpire) {
        setTime(iExpire);
        return mergeMessages(iMessages);
    }
    /**
     * Returns false only when an exception escapes the loop, after printing its message.
     */
    public boolean mergeMessages(Hashtable iMessages) {
        try {
            boolean changed = false;
            Enumeration e = iMessages.elements();
            while (e.hasMoreElements()) {
                Message msg = (Message)e.nextElement();
                if (isActiveAt(msg.getStartTime(), msg.getLifetime())) {
                    messages.put(new Long(msg.getId()), msg);
                    changed = true;
                }
            }
            if (changed) {
                save();
            }
            return true;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return false;
        }
    }
    /**
     * Returns the active messages addressed to iId or to user id 0, dropping expired ones as it
     * goes; an empty result comes back as null, not an empty Vector.
     */
    public Vector getMessagesFor(long iId) {
        Enumeration e = messages.elements();
        Vector result = new Vector();
        boolean changed = false;
        while (e.hasMoreElements()) {
            Message msg = (Message)e.nextElement();
            if (!isActiveAt(msg.getStartTime(), msg.getLifetime())) {
                messages.remove(new Long(msg.getId()));
                changed = true;
            } else if (msg.getUserId() == iId || msg.getUserId() == 0) {
                result.addElement(msg);
            }
        }
        if (changed) {
            save();
        }
        if (result.size() == 0) {
            result = null;
        }
        return result;
    }
    public long getTime2() {
        return clock.getTimeout();
    }
    
    public void setTime(long iMillis) {
        clock.setTimeout(iMillis);
    }
}
