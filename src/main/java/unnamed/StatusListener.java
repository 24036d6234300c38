/*
 * Callbacks for pushed transaction status updates and for acknowledgements.
 */
package unnamed;

public interface StatusListener {

    public void onStatusUpdate(int status, int result, long txnID, int acquirerId);

    public void onAck(int sequence);
}
