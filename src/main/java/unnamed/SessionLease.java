/*
 * Ties a token and a count to an AuthSession; release acts only while active, detaching it from
 * the owner and clearing every field.
 */
package unnamed;

public class SessionLease {
    private AuthSession owner;
    private String token;
    private int count;
    private boolean active;
    
    public void release() {
        if (this.active) {
            this.active = false;
            AuthSession.setLease(this.owner, null);
            this.owner = null;
            this.token = null;
            this.count = 0;
        }
    }
    
}
