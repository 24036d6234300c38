/*
 * Bounds how long the owner's update may run. It sets the owner's running flag, polls every second
 * until the timeout passes or something else clears the flag, sends command 261 if the update is
 * still running, and then clears the flag.
 */
package unnamed;

class ConnectionWatchdog implements Runnable {
    private final PaymentController owner;

    ConnectionWatchdog(PaymentController owner){
        this.owner = owner;
    }

    public void run() {
        long time = System.currentTimeMillis();
        PaymentController.setUpdateRunningOf(owner, true);
        String uiprovs = ScriptUtils.loadRecord("*uiprovs");
        // Two minutes when no "*uiprovs" record exists, otherwise one second.
        int timeout = uiprovs == null ? 60*2*1000 : 1000;
        while ( System.currentTimeMillis() - time < timeout && PaymentController.isUpdateRunningOf(owner)) {
            try {
                Thread.sleep(1000);
            } catch (Exception e1) {
            }
        }
        if (PaymentController.isUpdateRunningOf(owner)) {
            try {
                owner.handleCommand(261, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        PaymentController.setUpdateRunningOf(owner, false);
    }
}
