/*
 * Keeps notification messages in one stored Vector under "*messages". Messages built from a
 * response of type "prv-msg" add themselves through store. fetchFor returns the live messages for
 * a recipient and also drops every expired message before saving the list back. Expiry is
 * createdAt plus lifetimeMillis, compared with the current time that GmtClock shifts to local.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 *  Разное оповещение пользователей.
 *  Сообщения получателю хранятся до истечения времени жизни.
 *  При запросе на поиск подходящих сообщений все устарелые уничтожаются.
 */
public class InboxMessage
extends VarStore
implements Storable {
    public final long createdAt;
    public final long lifetimeMillis;
    public final long messageId;
    public final int recipientId;
    public final String text;
    
    private static boolean isAlive(final long now, final InboxMessage msg) {
        // A message is alive only before its expiry: one created at 1000 with lifetime 500 is
        // alive at 1499 and expired at 1500.
        return now - (msg.createdAt + msg.lifetimeMillis) < 0;
    }
    
    public static void store(InboxMessage message) {
        Vector messages = (Vector) VarStore.loadFromRMS("*messages");
        if (messages == null) {
            messages = new Vector();
        }
        VarStore.saveToRMS("*messages", messages);
        final long now = GmtClock.toLocal(GmtClock.currentTime(), true);
        
        // A message that has already expired, or whose messageId is already in the list, is not
        // added.
        if (isAlive(now, message) && !messages.contains(message)) {
            messages.addElement(message);
        }
        
        VarStore.saveToRMS("*messages", messages);
    }
    
    public boolean equals(Object object) {
        // Identity is the messageId alone; the text, recipient and times are ignored.
        return object instanceof InboxMessage &&
                ((InboxMessage)object).messageId == this.messageId;
    }
    
    /**
     * With no stored list, returns an empty Vector and writes nothing.
     */
    public static Vector fetchFor(int recipientId) {
        Vector found = new Vector();
        final Vector messages = (Vector) VarStore.loadFromRMS("*messages");
        if (messages == null) {
            return found;
        }
        final long now = GmtClock.toLocal(GmtClock.currentTime(), true);
        
        for (int i = 0; i < messages.size(); i++) {
            InboxMessage message = (InboxMessage) messages.elementAt(i);
            // Recipient 0 matches every recipient.
            if (isAlive(now, message) && (message.recipientId==recipientId
            || message.recipientId == 0)) {
                found.addElement(message);
            }
        }
        // Walks backwards so that removing an element does not shift the ones not yet checked.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (!isAlive(now, (InboxMessage) messages.elementAt(i))) {
                messages.removeElementAt(i);
            }
        }
        
        VarStore.saveToRMS("*messages", messages);
        return found;
    }
    
    InboxMessage(long createdAt, long lifetimeMillis,
    long messageId, int recipientId, String text) {
        this.createdAt = createdAt;
        this.recipientId = recipientId;
        this.text = text;
        this.lifetimeMillis = lifetimeMillis;
        this.messageId = messageId;
    }
    
    public String toString() {
        return new StringBuffer(GmtClock.format(
                this.createdAt, "D.M.y h:m:s: ")).append(this.text).toString();
    }
    
    public InboxMessage(ResponseNode info) {
        this.createdAt = GmtClock.parseDateTime(
                info.getString("msg-created"), "YYYY-MM-DDThh:mm:ssgggggX");
        // The lifetime field is multiplied by 1000 to give milliseconds, so 30 becomes 30000.
        this.lifetimeMillis = 1000*info.getLong("msg-lifetime");
        this.messageId = info.getLong("msg-id");
        
        // The type is read after entering "head", and the recipient and text after entering
        // "text", so these calls must stay in this order.
        info.enter("head");
        boolean storable = "prv-msg".equals(info.getString("msg-type"));
        
        info.enter("text");
        this.recipientId = info.getInt("prv-id");
        this.text = info.getText();
        
        // Runs after every final field is assigned, since store compares and saves this instance.
        if (storable) {
            store(this);
        }
    }
    
    //Storable implementation.

    public int write(DataOutputStream out) throws IOException {
        if (null != out) {
            out.writeByte(0x25);
            out.writeLong(this.createdAt);
            out.writeLong(this.lifetimeMillis);
            out.writeLong(this.messageId);
            out.writeInt(this.recipientId);
        }
        // The size is the tag, three longs, one int and the text's own size.
        return 1 + 3*8 + 4 + writeValue(out, this.text);
    }
    
    /**
     * Reads past the tag byte, in write order.
     */
    public static InboxMessage readValue(DataInputStream in)
    throws IOException {
        return new InboxMessage(in.readLong(), in.readLong(),
                in.readLong(), in.readInt(), (String)VarStore.readValue(in));
    }
    
}
