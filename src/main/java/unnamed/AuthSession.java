/*
 * Keeps user sessions in a static Hashtable keyed by session id, loaded lazily from the record
 * store under "LAuth" and written back only by save. create, findById, getAll and selectCurrent
 * load the registry first, while delete changes it only in memory, so a save must follow for
 * changes to persist. Each session is stored as a 0x38 tag, its id and its user name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Сессия авторизации пользователя.
 *  Все сессии хранятся в реестре "LAuth" по номеру сессии.
 */
public class AuthSession
extends VarStore
implements Storable {
    /**
     * Null until loadRegistry runs; after that it is shared by every static method.
     */
    private static Hashtable registry = null;
    private static AuthSession current;
    
    private String userName;
    private int sessionId;
    private SessionLease lease;
    
    //Registry

    private static void loadRegistry() {
        if (registry != null) {
            return;
        }
        registry = (Hashtable) VarStore.loadFromRMS("LAuth");
        // A missing record gives an empty table, so later calls never read the store again.
        if (registry == null) {
            registry = new Hashtable();
        }
    }
    
    public static AuthSession create(int sessionId, String userName) {
        loadRegistry();
        AuthSession session = new AuthSession(sessionId, userName);
        // An existing entry with the same id is replaced without a check; isAvailable is the test
        // for that.
        registry.put(new Integer(sessionId), session);
        return session;
    }
    
    /**
     * Returns false when the name or the id is already in use. It does not load the registry
     * itself, so one of the loading methods must have run first. Integer keys hash to their own
     * value, so the second loop compares ids.
     */
    public static boolean isAvailable(String userName, int sessionId) {
        for (Enumeration nameEnum = registry.elements();
        nameEnum.hasMoreElements(); ) {
            if (userName.equals(((AuthSession)nameEnum.nextElement()).getUserName())) {
                return false;
            }
        }
        for (Enumeration sessionEnum = registry.keys();
        sessionEnum.hasMoreElements(); ) {
            if (sessionId == sessionEnum.nextElement().hashCode()) {
                return false;
            }
        }
        return true;
    }
    
    public static AuthSession findById(int sessid) {
        loadRegistry();
        return (AuthSession) registry.get(new Integer(sessid));
    }
    
    public static AuthSession[] getAll() {
        loadRegistry();
        // Slots are filled in Hashtable enumeration order, which is not the creation order.
        AuthSession[] actives = new AuthSession[registry.size()];
        Enumeration sessions = registry.elements();
        for (int i = 0;  sessions.hasMoreElements();  i++) {
            actives[i] = (AuthSession)sessions.nextElement();
        }
        return actives;
    }
    
    public static void save() {
        loadRegistry();
        VarStore.saveToRMS("LAuth", registry);
    }
    
    public static AuthSession getCurrent() {
        return current;
    }
    
    public static boolean selectCurrent(int sessionId) {
        // An unknown id leaves current null and returns false.
        current = findById(sessionId);
        return current != null;
    }
    
    //Publics

    public int getSessionId() {
        return this.sessionId;
    }
    
    public String getSessionIdText() {
        return String.valueOf(getSessionId());
    }
    
    public String getUserName() {
        return this.userName;
    }
    
    //Privates

    private AuthSession(int sessionId, String userName) {
        this.sessionId = sessionId;
        this.userName = userName;
    }
    
    public void delete() {
        if (this.lease != null) {
            lease.release();
        }
        registry.remove(new Integer(this.sessionId));
    }
    
    public int write(DataOutputStream out) throws IOException {
        int size = 1 + 4;
        if (out != null) {
            out.writeByte(0x38);
            out.writeInt(this.sessionId);
        }
        size += writeValue(out, this.userName);
        return size;
    }
    
    public static AuthSession readValue(DataInputStream in)
    throws IOException {
        return new AuthSession(in.readInt(), (String)VarStore.readValue(in));
    }
    
    static SessionLease setLease(AuthSession session, SessionLease value) {
        return session.lease = value;
    }
    
}
