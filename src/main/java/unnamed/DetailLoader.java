package unnamed;

/**
 * Runs once per selection change of a list whose item has labels: NumberedList.paintOverlay shows
 * them for 1500 ms, and this repaints the list when that time is up, so the overlay goes away.
 */
class DetailLoader implements Runnable {
    private final NumberedList list;

    DetailLoader(NumberedList list) {
        this.list = list;
    }

    public void run() {
        try {
            Thread.sleep(1600);
        } catch (InterruptedException e) {
        }
        MenuCanvas host = list.host;
        if (host != null) {
            host.repaintKeys();
        }
    }
}
