/*
 * Draws an optional logo and a row of dots whose visible length grows and shrinks, driven by a
 * background thread that steps the frame and repaints every 100 ms until stopAnimation is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingIndicator extends ViewBase implements Runnable {
    private Image logo;
    private int frame;
    private boolean forward = true;
    private int dotCount = 10;
    private volatile Thread thread;
    private volatile boolean running = true;

    public LoadingIndicator() {
        try {
            Image img = Image.createImage("/logo.png");
            // Passes the logo height plus the font height plus 6 to setReturnCode; if the logo
            // fails to load, neither this nor logo is set.
            setReturnCode(img.getHeight() + Theme.defaultFont.getHeight() + 3 * 2);
            logo = img;
        } catch (Exception e) {
        }
    }

    private void updateLayout() {
        final int h = Theme.defaultFont.getHeight();
        // Example: width 240 with a 16-pixel font gives (15 - 1) / 2 = 7.
        dotCount = (((Widget) owner).host.width / h - 1) / 2;
        startAnimation();
    }

    public void paint(Graphics g) {
        // The thread starts lazily on the first paint; after stopAnimation running is false, so it
        // is not restarted.
        if (running && thread == null) {
            updateLayout();
        }
        int y = viewCode + 2;
        if (logo != null) {
            int xImg = (((Widget) owner).host.width - logo.getWidth()) / 2;
            g.drawImage(logo, xImg, y, Graphics.TOP | Graphics.LEFT);
            y += logo.getHeight() + 2 * 1;
        }
        g.setColor(0xff943f);
        final int h = Theme.defaultFont.getHeight();

        int x = h;
        final int step = 2 * h;
        // Draws dots 0 through frame, each 2h apart starting at x = h; frame 3 gives dots at h,
        // 3h, 5h and 7h.
        for (int i = 0; i <= dotCount; i++) {
            g.fillArc(x, y, h, h, 0, 360);
            x += step;
            if (i >= frame) {
                break;
            }
        }
    }

    public void startAnimation() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stopAnimation() {
        running = false;
        thread = null;
    }

    public void run() {
        while (running) {
            if (forward) {
                frame = frame + 1;
                // frame bounces between 0 and dotCount - 1.
                if (frame >= dotCount) {
                    forward = !forward;
                    frame--;
                }
            } else {
                frame--;
                if (frame <= 0) forward = !forward;
            }
            refreshOwner();
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                break;
            }
        }
    }

}
