package unnamed;

/**
 * The one title-scroll thread of all lists. It waits on NumberedList.lock until a selected title
 * is too wide, then moves it left by SPEED pixels a second. When its end is in view it pauses,
 * puts the title back to its start and scrolls again, until another selection or
 * NumberedList.threadStarted going false (DeviceInfo.dispose).
 */
class ScrollTicker implements Runnable {
    private static final int SPEED = 30;
    private static final int PAUSE = 1000;
    private static final int STEP = 100;
    private final NumberedList list;

    ScrollTicker(NumberedList list) {
        this.list = list;
    }

    public void run() {
        try {
            while (NumberedList.threadStarted) {
                synchronized (NumberedList.lock) {
                    while (NumberedList.threadStarted
                            && !(NumberedList.isScrollRequested() && NumberedList.isScrolling())) {
                        NumberedList.lock.wait();
                    }
                    NumberedList.setScrollRequested(false);
                }
                Thread.sleep(PAUSE);
                long last = System.currentTimeMillis();
                while (NumberedList.threadStarted && NumberedList.isScrolling()
                        && !NumberedList.isScrollRequested()) {
                    Thread.sleep(STEP);
                    long now = System.currentTimeMillis();
                    if (NumberedList.checkScrollExpired(list)) {
                        Thread.sleep(PAUSE);
                        synchronized (NumberedList.lock) {
                            if (!NumberedList.isScrollRequested()) {
                                NumberedList.setScrollRequested(true);
                                NumberedList.setScrollMillis(NumberedList.getTextOffset() * 1000);
                            }
                        }
                    } else {
                        synchronized (NumberedList.lock) {
                            NumberedList.reduceScrollMillis((now - last) * SPEED);
                        }
                    }
                    last = System.currentTimeMillis();
                    if (NumberedList.style != null) {
                        NumberedList.style.repaintKeys();
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
