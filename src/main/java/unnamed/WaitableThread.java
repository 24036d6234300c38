/*
 * Starts a Runnable and lets the starting thread wait until the task finishes, is woken, or times
 * out.
 */
package unnamed;

public final class WaitableThread extends Thread {

    public WaitableThread(Runnable runnable)
    {
        super(runnable);
    }

    public synchronized boolean startWithTimeout(int timeout)
    {
        final long end = System.currentTimeMillis() + timeout;
        // The caller holds this monitor from start until wait releases it, so run's notify cannot
        // fire before the wait begins.
        super.start();
        try {
            this.wait(timeout);
        } catch (final Exception e) {
        }
        final long ended = System.currentTimeMillis();
        // True only when the full timeout has elapsed; returning earlier, through completion or
        // wakeUp, gives false.
        return ((ended - end) >= 0);
    }

    public synchronized void wakeUp()
    {
        notifyAll();
    }

    public void run()
    {
        super.run();
        wakeUp();
    }
}
