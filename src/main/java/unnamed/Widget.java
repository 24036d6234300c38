package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for screens shown in a MenuCanvas. Soft-key actions are routed through the navigator.
 */
public abstract class Widget {
    protected MenuCanvas host;
    protected long timestamp;
    protected int offsetY;
    private String title;
    Navigator navigator;
    Status leftAction;
    Status centerAction;
    Status rightAction;
    private Status defaultLeftAction;
    /** Current mode of view */
    private int mode;
    int focusIndex;

    protected void setTitle(String title) {
        this.title = title;
    }

    protected String getTitle() {
        return title;
    }

    public void setHost(MenuCanvas canvas) {
        host = canvas;
    }

    /**
     * Paint the content of screen.
     * 
     * @param g
     */
    public abstract void paint(Graphics g);

    /**
     * Paint on top of the screen content. Does nothing by default.
     * 
     * @param g graphics instance connected to host's canvas
     */
    public void paintOverlay(Graphics g) {
    }

    /**
     * Asks the host canvas, if any, to repaint.
     */
    protected void releaseHost() {
        if (host != null) {
            host.requestRepaint();
        }
    }

    /**
     * Called when dataset of view is changed, i.e. size of or some of elements
     * inside.
     * <p>
     * Default implementation repaints soft buttons of host canvas.
     * </p>
     */
    public void onShow() {
        if (host != null) {
            host.repaintKeys();
        }
    }

    /**
     * Called when display should be updated. Asks the host canvas, if any, to
     * repaint later.
     */
    public void onChanged() {
        if (host != null) {
            host.repaintLater();
        }
    }

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    public void handleKey(int keyAction) {
        // Without a navigator, keys are ignored and the soft keys are not repainted.
        if (navigator == null) {
            return;
        }
        // -6 runs the left action, -7 the right one and -5 the default. Other codes are only
        // followed by onShow.
        switch (keyAction) {
        case -6:
            if (Status.isPresent(leftAction)) {
                navigator.navigate(leftAction);
            }
            break;
        case -5:
        	activateDefault();
			break;
		case -7:
            if (Status.isPresent(rightAction)) {
                navigator.navigate(rightAction);
            }
            break;
        }
        // Runs after every key, handled or not.
        onShow();
    }

    protected void activateDefault() {
    	// Priority is center, then right, then left.
    	if (Status.isPresent(centerAction)) {
    		navigator.navigate(centerAction);
    	} else if (Status.isPresent(rightAction)) {
    		navigator.navigate(rightAction);
		} else if (Status.isPresent(leftAction)) {
			navigator.navigate(leftAction);
		}
	}

    public void onSizeChanged(int width, int height) {
    }

    public void setActions(Status leftAction, Status centerAction,
            Status rightAction) {
        this.leftAction = leftAction;
        this.centerAction = centerAction;
        this.rightAction = rightAction;
        // Remembered so setLeftAction can fall back to it.
        defaultLeftAction = leftAction;
    }

    public void setLeftAction(Status action) {
        // An absent action restores the left action given to setActions.
        leftAction = Status.isPresent(action) ? action : defaultLeftAction;
		onChanged();
    }

    public void setRightAction(Status rightAction) {
        this.rightAction = rightAction;
        onChanged();
    }

    public void setCenterAction(Status centerAction) {
        this.centerAction = centerAction;
        onChanged();
    }

    /**
     * @return Current mode of view
     */
    public int getMode() {
        return mode;
    }

    /**
     * Set current mode of view.
     * 
     * @param mode mode of view
     */
    public void setMode(int mode) {
        // No repaint or notification follows a mode change.
        if (this.mode != mode) {
            this.mode = mode;
        }
    }

	public abstract int getContentHeight();

	public abstract int getScrollOffset();
}
