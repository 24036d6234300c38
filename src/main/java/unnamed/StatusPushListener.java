/*
 * Applies pushed status updates to the owner's payment store, calls refreshStatusOf, and records
 * push activity in MainCanvas.debugInfo.
 */
package unnamed;

class StatusPushListener implements StatusListener {

    private int sequence;
    private final PaymentController owner;

    StatusPushListener(PaymentController owner)
    {
        this.owner = owner;
        sequence = 0;
    }

    public void onStatusUpdate(int status, int result, long txnID, int acquirerId)
    {
        // Odd statuses are skipped. Status 2 updates the store with true; status 0 updates it with
        // false and also records the result code.
        if ( status % 2 == 1 ) {
            return;
        }
        PaymentController.paymentStoreOf(owner).updateStatus(PaymentController.paymentStoreOf(owner).findKey(txnID), status == 2);
        if ( status == 0 ) {
            PaymentController.paymentStoreOf(owner).updateStatus(PaymentController.paymentStoreOf(owner).findKey(txnID), result);
        }
        PaymentController.refreshStatusOf(owner);
        MainCanvas.debugInfo.put("push", "status");
    }

    public void onAck(int sequence)
    {
        // Posts this listener's own acknowledgement count, starting at 0, instead of the sequence
        // it received.
        MainCanvas.debugInfo.put("push", String.valueOf(this.sequence++));
    }
}
