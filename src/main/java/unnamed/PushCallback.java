/*
 * Turns push status messages into updates of the owner's payment store, then refreshes the owner
 * and writes a marker under "push" in Controller.cache.
 */
package unnamed;

public class PushCallback 
{
    public int pushCount = 0;
    public final MainScreen owner;
    
    public PushCallback (MainScreen owner) {
        this.owner = owner;
        
        pushCount = 0;
    }
    
    
    /**
     * Stores the counter before incrementing, so the first call writes "0".
     */
    public void nextPushId ( )
    {
        Controller.cache.put("push", String.valueOf(pushCount++));
    }
    
    
    /**
     * Odd statuses are dropped. Even ones archive the matching transaction, flagged true only for
     * status 2; status 0 also stores result as its status.
     */
    public void onStatus ( int status, int result, long txn )
    {
           boolean s = false;
           
        if ( status%2 == 1) {
            return;
        }
        else if ( status == 0 ) {
            s = false;
        }
        else if ( status == 2 ) {
            s = true;
        }
       
        MainScreen.getPaymentStore(this.owner).archiveDone(MainScreen.getPaymentStore(owner).find(txn), s);
        
        if ( status == 0 ) {
        MainScreen.getPaymentStore(owner).setStatus(MainScreen.getPaymentStore(owner).find(txn), result);
        }
        
        MainScreen.refreshHandler(owner);
        
        Controller.cache.put("push", "status");
    }
}
