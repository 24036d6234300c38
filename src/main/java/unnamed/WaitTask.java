/*
 * Sets the owner's running flag, then waits up to 120 seconds, or 1 second when
 * VarStore.loadFromRMS("*uiprovs") is not null, checking each second; if the flag is still set at
 * the end it sends command 261 to the owner, then clears the flag.
 */
package unnamed;

final class WaitTask implements Runnable {
    private final MainScreen owner;

    WaitTask(MainScreen screen) {
        this.owner = screen;
    }

    public final void run() {
        long start, timeoutMs;

        start = System.currentTimeMillis();
        MainScreen.setRunningFlag(owner, true);

        timeoutMs = (VarStore.loadFromRMS("*uiprovs") == null) ? 120000L : 1000L;

        while (System.currentTimeMillis() - start < timeoutMs && MainScreen.isRunningStatic(owner)) {
            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }
        }

        if (MainScreen.isRunningStatic(owner)) {
            try {
                // Any Throwable from the command is swallowed so the flag is still cleared below.
                owner.handleCommand(261, null);
            } catch (Throwable ignored) {
            }
        }

        MainScreen.setRunningFlag(owner, false);
    }
}
