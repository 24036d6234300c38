/*
 * Holds the common state of a view: a name, a return code and an initialization flag.
 * getReturnCode and paint run initialize the first time they are called. refreshOwner asks the
 * owner's host canvas to repaint its keys.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ViewBase {
    /** Human-readable name of this view */
    private String name;
    boolean active;
    public int viewCode;
    private int returnCode;
    public boolean initialized;

    protected boolean closing;
    /**
     * Owner view
     */
    public Menu owner;

    public int getHeight(boolean active) {
        return Theme.getAccentColor(active);
    }

    public int getWidth(boolean isCurrent) {
        return Theme.getTextColor(isCurrent);
    }

    public Font getFont(boolean isCurrent) {
        return Theme.getFont(isCurrent);
    }

    /**
     * Only sets the flag, so the lazy calls in getReturnCode and paint happen once unless
     * initialized is cleared.
     */
    public void initialize() {
        this.initialized = true;
    }

    public int getReturnCode() {
        if (!initialized) {
            initialize();
        }
        return returnCode;
    }

    public void setClosing(boolean arg) {
        this.closing = arg;
    }

    public void setOwner(Menu owner) {
        this.owner = owner;
    }

    public void paint(Graphics g) {
        if (!initialized) {
            initialize();
        }
    }

    public void refreshOwner() {
        // The owner is cast to Widget, so an owner that is not a Widget makes this throw
        // ClassCastException.
        if (owner != null && ((Widget) owner).host != null) {
            ((Widget) owner).host.repaintKeys();
        }
    }

    /**
     * Always returns false, so no key is treated as consumed here.
     */
    public boolean handleKey(int keyCode, boolean repeat) {
        switch (keyCode) {
        default:
			return false;
        }
    }

    public void onPointerEvent(int action, int keyCode) {
    }

    public void setReturnCode(int code) {
        this.returnCode = code;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }
}
