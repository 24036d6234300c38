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
        // An interrupt during the pause ends the pause early, and the thread's interrupted status
        // is restored.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // keep the interrupted status and continue
            Thread.currentThread().interrupt();
        }
    }

}
