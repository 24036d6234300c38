package unnamed;

public class PushCallback 
{
    public int pushCount = 0;
    public final MainScreen owner;
    
    public PushCallback (MainScreen owner) {
        this.owner = owner;
        
        pushCount = 0;
    }
    
    
    public void nextPushId ( )
    {
        Controller.pushStatus.put("push", String.valueOf(pushCount++));
    }
    
    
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
       
        MainScreen.getPaymentStore(this.owner).setConfirmed(MainScreen.getPaymentStore(owner).findByTxn(txn), s);
        
        if ( status == 0 ) {
        MainScreen.getPaymentStore(owner).setResult(MainScreen.getPaymentStore(owner).findByTxn(txn), result);
        }
        
        MainScreen.refreshHandler(owner);
        
        Controller.pushStatus.put("push", "status");
    }
}
