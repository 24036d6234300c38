package unnamed;

/**
 * Helps performing garbage collection actions that might seem not necessary
 * during normal work, but help to not exceed free heap size during big data
 * processing.
 * 
 */
public class GcHelper {

    /**
     * Perform garbage collection, and pause thread for 100 ms to let GC to
     * work.
     */
    public static void gcAndWait() {
        System.gc();
        // An interrupt during the pause is swallowed, and the thread's interrupted status is not
        // restored.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // nothing to do in this case - just continue
        }
    }

}
