/*
 * Runs a full-screen menu canvas with its own worker thread. The constructor starts run, which
 * loads strings, lays out the screen and starts the host's thread, then loops turning queued key
 * presses into widget key events. Key and pointer callbacks on the platform thread hand codes to
 * that loop through keyLock, pendingKey, keyPending and released, and the loop repeats a key while
 * it is held. Drawing is split into title bar, content, on-screen keypad and bottom bar. Callers
 * set dirty bits under paintLock, and paint redraws only the marked regions, through an off-screen
 * image when the platform does not double buffer.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas implements Refreshable, Runnable {
    /**
     * The worker thread starts at once, so screen setup and app start happen on that thread rather
     * than the caller's. running is set before start so the loop in run does not exit immediately.
     */
    MenuCanvas(DeviceInfo newMidlet) {
        midlet = newMidlet;
        // Устанавливаем признак работы потока
        running = true;
        // включаем поток
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Picks the left and right soft key codes. Profiles 1 and 3 use fixed codes, with left and
     * right swapped on profile 3 for platform names containing any of the four listed strings, and
     * any other profile probes key names. The results go into static fields that mapKey reads.
     */
    public void detectKeys(int profile, String platform) {
        leftSoftCode = -6;
        rightSoftCode = -7;
        if (profile == 1) {
            leftSoftCode = -1;
            rightSoftCode = -4;
        }
        else if (profile == 3) {
            if (platform.indexOf("P800") >= 0 || platform.indexOf("P802") >= 0
                    || platform.indexOf("P900") >= 0 || platform.indexOf("P908") >= 0) {
                leftSoftCode = -7;
                rightSoftCode = -6;
            }
            hasBack = true;
            backCode = -11;
        }
        // Checking known values
        else {
            // Tries known code pairs in order and takes the first pair whose left code has a key
            // name containing SOFT; only the left code is checked.
            if (isSoftKey(-6)) {
                leftSoftCode = -6;
                rightSoftCode = -7;
            } else if (isSoftKey(-21)) {
                leftSoftCode = -21;
                rightSoftCode = -22;
            } else if (isSoftKey(21)) {
                leftSoftCode = 21;
                rightSoftCode = 22;
            } else if (isSoftKey(57345)) {
                leftSoftCode = 57345;
                rightSoftCode = 57346;
                // Looking for soft key
            } else {
                // Scans the key-name range; if the two codes end up equal, the default pair -6 and
                // -7 is restored.
                findLeftSoftKey();
                findRightSoftKey();
                // Unable to find - using default values
                if (leftSoftCode == rightSoftCode) {
                    leftSoftCode = -6;
                    rightSoftCode = -7;
                }
            }
        }
        // Runs for every profile. Each search sets its code and flag only on a match and otherwise
        // leaves the earlier values.
        findEnterKey();
        findBackKey();
    }

    /**
     * Called once from run before startApp. It marks no key as pending, initializes device
     * settings on first use, and lays out the screen unless the phone type contains one of the
     * four listed strings, whose layout is left to the first paint.
     */
    private void initScreen() {
        // First time initialization
        pendingKey = Integer.MAX_VALUE;
        held = false;        // First - try to initialize settings
        if (!JtermitSettings.deviceInitialized)
            JtermitSettings.initDevice(this);

        // The sizes read by layout are taken a second after the full-screen request.
        if (JtermitSettings.phoneType.indexOf("P900") < 0 && JtermitSettings.phoneType.indexOf("P908") < 0 && JtermitSettings.phoneType.indexOf("P910") < 0 && JtermitSettings.phoneType.indexOf("P990") < 0) {
            try {
                setFullScreenMode(true);
                Thread.sleep(1000);
            } catch (Throwable t) {
            }
            layout(this.getWidth(), this.getHeight());
        }    }

    /**
     * Rebuilds the layout only when the new height is larger than the stored one, so a smaller
     * size, even from sizeChanged, keeps the previous layout and buffer.
     */
    private void layout(int w, int h) {
        // Only increase
        if (height < h) {
            width = w;
            height = h;
            // Software double buffering
            if (!isDoubleBuffered()) {
                // The off-screen image is recreated at the new size; paint draws into
                // bufferGraphics and then copies backImage to the screen.
                backImage = Image.createImage(width, height);
                bufferGraphics = backImage.getGraphics();
            }            // Initializing common layout values
            fontHeight = Theme.defaultFont.getHeight();
            fontBaseline = Theme.defaultFont.getBaselinePosition();

            // Fallbacks for small or odd fonts: the baseline is derived from the unclamped font
            // height, then the height is raised to 13 when it is below 12.
            if (fontBaseline < 6)
                fontBaseline = fontHeight - 2;
            if (fontHeight < 12)
                fontHeight = 13;

            titleHeight = Theme.smallFont.getHeight() + 2;
            bottomHeight = fontHeight + 2;
            menuHeight = 0;
            // The two-row keypad gets height only when the device reports pointer events; keyWidth
            // is one sixth of the width, one column per key.
            if (hasPointerEvents()) {
                menuHeight = fontHeight * 2 + 8;
                keyWidth = width / 6;
            }            // Setting up scroll bar if needed.
            scrollBarWidth = fontHeight / 2;
            // Building common layout
            contentHeight = height - titleHeight - menuHeight - bottomHeight;
            // With height 320, titleHeight 14, menuHeight 38 and bottomHeight 17, contentHeight is
            // 251. So contentY is 14, menuY 265 and bottomY 303, and the four regions stack to
            // exactly 320.
            titleY = 0;
            contentY = titleY + titleHeight;
            menuY = contentY + contentHeight;
            bottomY = menuY + menuHeight;
            //building soft key icon part one: sides
            int side = fontBaseline / 3;
            int smallSide = side * 2;
            int bigSide = side * 3;
            int buttonColor = 0xEEEEFF;
            // With fontBaseline 12, side is 4, so the icon is a light 12 by 12 square with black
            // triangles forming a check mark; drawBottomBar centres it for the center action.
            softKeyIcon = Image.createImage(bigSide, bigSide);
            Graphics g = softKeyIcon.getGraphics();
            g.setColor(buttonColor);
            g.fillRect(0, 0, bigSide, bigSide);
            g.setColor(0x000000);
            g.fillTriangle(0, side, 0, smallSide, side, bigSide);
            //building soft key icon part two: check mark
            g.fillTriangle(0, side, side, smallSide, side, bigSide);
            g.fillTriangle(side, smallSide, side, bigSide, bigSide, 0);
            g.fillTriangle(side, bigSide, bigSide, side, bigSide, 0);

        }
    }

    protected void sizeChanged(int w, int h) {
        layout(w, h);
    }

    /**
     * Body of the worker thread. Startup runs here in order: strings, then screen and layout, then
     * startApp, which shows this canvas. The loop then handles one key per pass with a 100 ms
     * pause until running is false.
     */
    public void run() {
        // Loading strings
        try {
            // A failure to load strings is shown as an alert, but startup still continues.
            Strings.loadAll();
        } catch (IOException e) {
            midlet.display.setCurrent(new Alert("Error!", "Error init: " + e.toString(), null, AlertType.ERROR));
        }
        initScreen();
        startApp();
        // Перерисовать экран
        requestRepaint();
        keyPending = false;
        // Рабочий цикл
        while (running) {
            int key;
            // Waits only while no new press is queued and the last key was released. While a key
            // stays held, the loop skips the wait and hands the same pendingKey to handleKey
            // again, which is how held keys repeat.
            synchronized (keyLock) {
                // ждем нажатия какой нибудь клавиши, либо отпускания ранее нажатой
                while (!keyPending && released) {
                    // Clears the code before each wait, so after a release handleKey receives
                    // Integer.MAX_VALUE and ignores it.
                    pendingKey = Integer.MAX_VALUE;
                    try {
                        keyLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // The code is copied under the lock so that handleKey runs outside it and
                // keyPressed is not blocked while a key is handled.
                keyPending = false;
                //защищаем значение нажатой клавиши
                // а потом ее обработаем
                key = pendingKey;
            }
            handleKey(key);
            // Wait not to overload CPU
            try {
                // This pause also sets the fastest repeat rate for a held key, on top of the gaps
                // handleKey enforces.
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the shared ParserContext and registers as its listener before navigating and showing
     * the canvas. It then starts the host's own thread, with the host as its Runnable.
     */
    private void startApp() {
        midlet.context = new ParserContext();
        setTabs(midlet.context);
        midlet.navigate(1032);
        midlet.display.setCurrent(this);
        // Запускаем рабочий поток
        midlet.thread = new Thread(midlet);
        midlet.thread.start();
    }

    /**
     * Устанавливаем текущее меню
     */
    void setMenu(Widget w) {
        // Устанавливаем текущее меню Widget'a
        if (currentMenu != null) {
            // Detaches the previous widget before attaching the new one, so the old widget no
            // longer has this canvas as host.
            currentMenu.setHost(null);
        }
        currentMenu = w;
        if (currentMenu != null) {
            currentMenu.setHost(this);
        }        // Запрос на перерисовку экрана.
        requestRepaint();
    }

    void setTabs(ParserContext p) {
        tabs = p;
        // Registers this canvas through addListener; refresh is its Refreshable callback and
        // redraws the title and the content.
        tabs.addListener(this);
    }

    public void refresh() {
        // Перерисовать заголовок и рабочую область
        repaintSoftKeys();
        repaintKeys();
    }

    /**
     * Перерисовать рабочую область
     */
    protected void repaintKeys() {
        // Each repaint method ORs its bit under paintLock and then asks for a repaint; the next
        // paint consumes the bits and clears them.
        synchronized (paintLock) {
            dirtyFlags |= DIRTY_FULL_CT;
        }
        repaint();
    }

    /**
     * Перерисовать нижнюю полосу
     */
    protected void repaintLater() {
        // DIRTY_STATUS_BAR makes paint redraw only the bottom bar.
        synchronized (paintLock) {
            dirtyFlags |= DIRTY_STATUS_BAR;
        }
        repaint();
    }

    /**
     * Перерисовать заголовок
     */
    private void repaintSoftKeys() {
        // DIRTY_SOFTKEYS makes paint redraw the title bar, the flag's name notwithstanding.
        synchronized (paintLock) {
            dirtyFlags |= DIRTY_SOFTKEYS;
        }
        repaint();
    }

    /**
     * Установить 'грязный' флаг и перерисовать меню
     */
    void requestRepaint() {
        synchronized (paintLock) {
            // Assigns rather than ORs, because DIRTY_ALL alone makes paint redraw every region.
            dirtyFlags = DIRTY_ALL;
        }
        repaint();
    }

    /**
     * Рисование всплывающего меню, а так же скроллбара видимой в данный момент части списка.
     */
    void drawContent(Graphics g) {
        // Change clipping bounds
        g.setClip(0, 0, width, contentY + contentHeight);
        // The clip runs from the top of the screen to the bottom of the content, so the overlay
        // may cover the title bar but not the keypad or bottom bar. Any exception while painting,
        // including from a null currentMenu, is swallowed, and the clip is still restored below.
        try {
            g.setColor(0xEEEEFF);
            g.fillRect(0, contentY, width, contentHeight);

            // Drawing list
            currentMenu.paint(g);
            // Drawing scroll if needed
            if (currentMenu.getContentHeight() > contentHeight)
                drawScrollBar(g, currentMenu.getContentHeight(), currentMenu.getScrollOffset());
            // Drawing popup if exists
            currentMenu.paintOverlay(g);
        } catch (Exception e) {
        }
        g.setClip(0, 0, width, height);
    }

    /**
     * Рисуем заголовок экрана.
     */
    private void drawTitleBar(Graphics g) {
        // A widget title replaces the tab bar entirely; otherwise the bar shows the amount text in
        // the first cell and two counter tabs.
        if (currentMenu != null && currentMenu.getTitle() != null) {
            g.setColor(0xEEEEFF);
            g.fillRect(0, titleY, width, titleHeight);
            g.setColor(0x000000);
            g.setFont(Theme.smallBoldFont);
            g.drawString(currentMenu.getTitle(), 1, 1, Graphics.TOP | Graphics.LEFT);
            g.drawLine(0, contentY - 1, width, contentY - 1);
            return;
        }
        int tabCount = 2;                        // Top bar

        String nodeName = midlet.getAmountText();
        if (null == nodeName)
            nodeName = "";

        int x = 0;
        int w = Theme.smallBoldFont.stringWidth(nodeName);
        // The name cell is at least half the width; the rest is split between the two tabs, and
        // the rounding remainder goes to the name cell. Width 240 with text 60 wide gives w 120,
        // tw 60, extra 120. Text 150 wide gives w 150, tw 45, extra 150. Width 241 with text 60
        // gives tw 60 and extra 121.
        if (w * tabCount < width)
            w = width / tabCount;

        int tw = (width - w) / tabCount;
        int extra = width - tw * tabCount;
        // Drawing tabs; with correctly re-sizing if needed
        g.setColor(tabs.getColor());
        g.fillRect(x, 0, extra, titleHeight);
        g.setColor(0x000000);
        g.setFont(Theme.smallBoldFont);
        g.drawString(nodeName, x, 1, Graphics.TOP | Graphics.LEFT);
        x += extra;
        g.setFont(Theme.smallFont);
        for (int i = 0; i < tabCount; i++) {
            String s = " " + tabs.getCounter(i) + ' ';
            g.setColor(tabs.getPaletteColor(i));
            g.fillRect(x, 0, tw, titleHeight);
            g.setColor(0x000000);
            g.drawString(s, x + tw / 2, 1, Graphics.TOP | Graphics.HCENTER);
            x += tw;
        }        // Common border line
        g.setColor(0x000000);
        g.drawLine(0, contentY - 1, width, contentY - 1);
    }

    void drawSoftKeys(Graphics g) {
        // Drawing on-screen keypad
        g.setColor(0xEEEEFF);
        g.fillRect(0, menuY, width, menuHeight);
        g.setColor(0x000000);
        g.setFont(Theme.boldFont);

        // y1 splits the keypad into two rows at the same boundary, menuY + fontHeight + 4, that
        // pointerPressed uses to pick the lower row.
        int y1 = menuY + fontHeight + 4;
        int y2 = menuY + menuHeight;

        g.drawLine(0, menuY, width, menuY);
        g.drawLine(0, y1, width, y1);
        g.drawLine(0, y2, width, y2);

        int startX = 0;
        int startStrX = keyWidth / 2;

        // Five columns get digits 1 to 5 on top and 6, 7, 8, 9, 0 below through (i + 6) % 10; the
        // sixth column holds * and #.
        for (int i = 0; i < 5; i++) {
            g.drawLine(startX, menuY, startX, y2);
            g.drawString(Integer.toString(i + 1), startStrX, menuY + 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString(Integer.toString((i + 6) % 10), startStrX, y1 + 2, Graphics.TOP | Graphics.HCENTER);
            startX += keyWidth;
            startStrX += keyWidth;
        }        g.drawLine(startX, menuY, startX, y2);
        g.drawString("*", startStrX, menuY + 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("#", startStrX, y1 + 2, Graphics.TOP | Graphics.HCENTER);
    }
    //////////////////////////////////////////////////////////////////////////

    protected void pointerPressed(int x, int y) {
        // Records the input time for idleMillis, then dispatches by region. Taps above the content
        // are ignored, content taps go to the scroll strip or the widget, keypad taps become key
        // presses and bottom-bar taps become soft keys.
        lastInputTime = System.currentTimeMillis();
        if (y < contentY)
            return;
        else if (y < menuY) {
            if (x > width - scrollBarWidth) {
                // A tap in the scroll strip sends -1 on the upper half of the content area and -2
                // on the lower half, straight to the widget and bypassing the key loop.
                int key = y < contentY + contentHeight / 2 ? -1 : -2;
                sendKey(key);
            } else if (currentMenu != null)
                currentMenu.onSizeChanged(x, y);
        } else if (y < bottomY) {
            // The column index gets 6 added for the lower row. The codes below equal KEY_NUM1 to
            // KEY_NUM5, KEY_STAR, KEY_NUM6 to KEY_NUM9, KEY_NUM0 and KEY_POUND, matching the
            // labels drawSoftKeys draws.
            int btn = x / keyWidth;
            if (y > menuY + fontHeight + 4)
                btn += 6;
            int key = 0;
            switch (btn) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 52;
                    break;
                case 4:
                    key = 53;
                    break;
                case 5:
                    key = 42;
                    break;
                // Lower row
                case 6:
                    key = 54;
                    break;
                case 7:
                    key = 55;
                    break;
                case 8:
                    key = 56;
                    break;
                case 9:
                    key = 57;
                    break;
                case 10:
                    key = 48;
                    break;
                case 11:
                    key = 35;
                    break;
            }
            // Keypad taps go through keyPressed, so they are queued, repeat while held, and stop
            // at pointerReleased.
            if (key != 0)
                keyPressed(key);
        } else {
            // The bottom bar is split into thirds: left sends -6, middle -5, right -7. With width
            // 240, x 100 is past 80 but not past 160, so it sends -5.
            int btn = width / 3;
            int key = x <= btn ? -6 : x <= 2 * btn ? -5 : -7;
            sendKey(key);
        }
    }

    /**
     * Any pointer release counts as a key release, whatever was touched.
     */
    protected void pointerReleased(int x, int y) {
        // Handling a key release
        keyReleased(0);
    }

    /**
     * Runs on the platform thread. It queues the code and marks a fresh press, with held false so
     * the next handleKey call fires at once, then wakes the worker loop.
     */
    protected void keyPressed(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        synchronized (keyLock) {
            held = false;
            released = false;
            pendingKey = keyCode;
            keyPending = true;
            keyLock.notifyAll();
        }
    }

    /**
     * Only marks the release; the worker loop then waits again and clears pendingKey.
     */
    protected void keyReleased(int keyCode) {
        synchronized (keyLock) {
            released = true;
        }
    }

    /**
     * When the canvas is hidden, a held key is treated as released so it stops repeating.
     */
    public void hideNotify() {
        synchronized (keyLock) {
            released = true;
            pendingKey = Integer.MAX_VALUE;
        }
    }

    public void showNotify() {
        requestRepaint();
    }


    void drawBottomBar(Graphics g) {
        g.setColor(0xEEEEFF);
        g.fillRect(0, bottomY, width, bottomHeight);
        g.setColor(0x000000);
        g.drawLine(0, bottomY, width, bottomY);

        int textY = bottomY + 2;
        if (currentMenu != null) {
            g.setFont(Theme.boldFont);
            g.setColor(0x000000);

            if (Status.isPresent(currentMenu.leftAction))
                g.drawString(currentMenu.leftAction.getText(), 2, textY, Graphics.TOP | Graphics.LEFT);
            // The center icon is skipped when the center action's code is 1.
            if (Status.isPresent(currentMenu.centerAction) && currentMenu.centerAction.getCode() != 1) {
                try {
                    int x = (width - softKeyIcon.getWidth()) / 2;
                    g.drawImage(softKeyIcon, x, textY, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
            }
            if (Status.isPresent(currentMenu.rightAction))
                g.drawString(currentMenu.rightAction.getText(), width - 2, textY, Graphics.TOP | Graphics.RIGHT);
        }    }

    /**
     * The contentHeight parameter is the widget's total content height and shadows the field;
     * this.contentHeight is the visible height. drawContent calls this only when the total exceeds
     * the visible height, so the divisor below is positive on that path.
     */
    void drawScrollBar(Graphics g, int contentHeight, int scrollPosition) {
        if (scrollBarWidth == 0)
            return;
        // Drawing border
        int x = width - scrollBarWidth;
        g.setColor(0xEEEEFF);
        g.fillRect(x - 1, contentY - 1, scrollBarWidth + 1, this.contentHeight + 1);
        g.setColor(0x000000);
        g.drawRect(x, contentY - 1, scrollBarWidth, this.contentHeight + 1);
        //storelka
        //center for storelka
        int halfArrow = (scrollBarWidth - 2) / 2;
        //upper arrow
        g.drawRect(x, contentY - 1, scrollBarWidth, scrollBarWidth);
        //x  for drawTriangle(x1,y1,x2,y2,x3,y3)
        int arrowLeft = x + 2;
        // Each arrow is a triangle from arrowLeft to arrowRight, halfArrow on either side of
        // arrowMid.
        int arrowMid = arrowLeft + halfArrow;
        int arrowRight = arrowMid + halfArrow;
        //y
        int topY = contentY + 2;
        int bottomY = contentY + scrollBarWidth - 2;
        g.fillTriangle(arrowMid, topY, arrowLeft, bottomY, arrowRight, bottomY);
        //down arrow
        topY = contentY + this.contentHeight - scrollBarWidth;
        g.drawRect(x, topY, scrollBarWidth, scrollBarWidth);
        topY += 2;
        bottomY = topY + scrollBarWidth - 4;
        g.fillTriangle(arrowMid, bottomY, arrowLeft, topY, arrowRight, topY);
        //storelka hochu narisovat
        int realBarHeight = this.contentHeight - scrollBarWidth * 2;
        // The thumb is scaled from the track between the two arrow boxes. With visible height 251,
        // scrollBarWidth 7, total 502 and offset 251, the track is 237, thumbOffset 118 and thumb
        // height 118. 236 is below 237, so the thumb is drawn at contentY + 7 + 118.
        int thumbOffset = (realBarHeight * scrollPosition) / contentHeight;
        int scrollBarHeight = (realBarHeight * this.contentHeight) / contentHeight;
        // The thumb is at least one pixel high; when offset plus height reaches the end of the
        // track, the thumb is pinned just above the down arrow.
        if (scrollBarHeight < 1)
            scrollBarHeight = 1;
        g.setColor(0x000099);
        //y
        if (thumbOffset + scrollBarHeight >= realBarHeight)
            topY = contentY + this.contentHeight - scrollBarWidth - scrollBarHeight - 1;
        else
            topY = contentY + scrollBarWidth + thumbOffset;
        g.fillRect(x, topY, scrollBarWidth, scrollBarHeight);
        //thumbOffset
        g.setColor(0xEEEEFF);
        g.drawRect(x + 1, topY, scrollBarWidth - 2, scrollBarHeight);
    }


    // Флаги необходимости перерисовки
    private final static int DIRTY_STATUS_BAR = 0x0002;
    private final static int DIRTY_FULL_CT = 0x0004;
    private final static int DIRTY_SOFTKEYS = 0x0008;
    /**
     * DIRTY_ALL is a separate bit, not the union of the others; paint tests it first and then
     * ignores the rest.
     */
    private final static int DIRTY_ALL = 0x0001;

    // Объект синхронизации рисования и флаги необходимости перерисовки
    private final Object paintLock = new Object();
    /**
     * Bit set of regions waiting to be redrawn, set by the repaint methods and cleared at the end
     * of paint, both under paintLock.
     */
    private volatile int dirtyFlags;
    /**
     * Отрисовка всего экрана
     */
    public void paint(Graphics g) {
        // All drawing runs under paintLock, so a flag set meanwhile waits for the lock. The flag
        // is then not lost to the reset at the end.
        // Сохраняем значение графического контекста экрана, для дальнейшего из восстановления
        Graphics initG = g;
        synchronized (paintLock) {
            // Если буфферизация экрана программная, то подменяем ссылку на g, чтобы экран не мигал
            if (isDoubleBuffered()) {
            } else
                g = bufferGraphics;
            // Exclused cases!!
            if (firstPaint) {
                // The first paint on phone types containing one of the four listed strings
                // requests full screen three times, a second apart, then lays out, since
                // initScreen skipped layout for them. g is pointed at bufferGraphics again because
                // layout may have just created it.
                if (JtermitSettings.phoneType.indexOf("P900") >= 0 || JtermitSettings.phoneType.indexOf("P908") >= 0 || JtermitSettings.phoneType.indexOf("P910") >= 0 || JtermitSettings.phoneType.indexOf("P990") >= 0) {
                    try {
                        for (int i = 0; i < 3; i++) {
                            setFullScreenMode(true);
                            Thread.sleep(1000);
                        }
                    } catch (Throwable t) {
                    }
                    layout(this.getWidth(), this.getHeight());
                    if (!isDoubleBuffered())
                        g = bufferGraphics;
                }
                firstPaint = false;
            }
            // Widens any clip the platform passed, so every region can be drawn.
            g.setClip(0, 0, width, height);
            // DIRTY_ALL redraws every region, with the keypad only on pointer devices. Otherwise
            // each set bit redraws its own region, and the keypad is not redrawn.
            if ((dirtyFlags & DIRTY_ALL) == DIRTY_ALL) {
                drawTitleBar(g);
                drawContent(g);
                drawBottomBar(g);
                if (hasPointerEvents())
                    drawSoftKeys(g);
            } else {

                if ((dirtyFlags & DIRTY_FULL_CT) == DIRTY_FULL_CT)
                    drawContent(g);
                if ((dirtyFlags & DIRTY_STATUS_BAR) == DIRTY_STATUS_BAR)
                    drawBottomBar(g);
                if ((dirtyFlags & DIRTY_SOFTKEYS) == DIRTY_SOFTKEYS)
                    drawTitleBar(g);
            }
            dirtyFlags = 0;
        }
        // Если раньше изображение экрана отрисовывалось на внутреннем буфере,
        // то теперь оно нам нужно отрисовать на экране
        if (!isDoubleBuffered()) {
            // Изображение подменили ранее, теперь вернем его обратно
            initG.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }    }

    /**
     * Off-screen image and its Graphics, created by layout only when the platform does not double
     * buffer.
     */
    private Image backImage;
    private Graphics bufferGraphics;
    // Размер доступной рабочей области
    int width, height;
    // Координаты верхней границы TitleBar'а и его высота
    int titleY, titleHeight;
    // Координаты верхней границы рабочей области и ее высота
    int contentY, contentHeight;
    // Position of softkeys regions
    int menuY, menuHeight;
    // Координаты верхней границы нижней полосы экрана
    int bottomY;
    // Высота нижней полосы экрана
    int bottomHeight;
    // Дополнительные константы
    // Число пикселов на кнопку и высота шрифта
    int keyWidth, fontHeight;
    // Базовая линия шрифта
    int fontBaseline;

    /**
     * Half the font height; it is also the width of the touch strip that pointerPressed treats as
     * scroll buttons.
     */
    int scrollBarWidth;

    /**
     * Updated by key and pointer presses; idleMillis measures from it.
     */
    long lastInputTime = System.currentTimeMillis();

    // Признак первой отрисовки
    private boolean firstPaint = true;

    // Soft keys codes
    private static int leftSoftCode, rightSoftCode, clearCode, enterCode, backCode;
    /**
     * Static, so the detected key codes are shared by all instances. They are set by detectKeys
     * and its searches and read by mapKey.
     */
    private static boolean hasClear = false, hasBack = false, hasEnter = false;


    //////////////////////////////////////////////////////////////////////////
// †
// DATA
// †
//////////////////////////////////////////////////////////////////////////
    // Блокировка доступа к keyPress и переменным, которые с ним связаны
    private final Object keyLock = new Object();
    // Есть ли нажатая кнопка
    private volatile boolean keyPending;
    // Признак работы рабочего цикла
    boolean running;
    // Код клавиши отложенной хранящейся в pending.
    private volatile int pendingKey;
    // Отпускается или нет
    private volatile boolean released = true;
    // held - клавиша удерживается, repeated - последнее срабатывание было первым нажатием
    private volatile boolean repeated;
    /**
     * held is false right after a new press and true once handleKey has fired for it; repeated is
     * true only when the last firing was that first one.
     */
    private volatile boolean held;
    // Время последнего вызваннова обработчика нажатой клавиши
    private volatile long lastKeyTime;
    // Текущее распарсеное меню
    Widget currentMenu;
    // Текущий хост
    DeviceInfo midlet;
    // Вкладки заголовка
    ParserContext tabs;
    static int spareCounter1 = 0;
    static int spareCounter2 = 0;
    static int spareCounter3 = 0;
    static int spareCounter4 = 0;
    static int spareCounter5 = 0;
    static int spareCounter6 = 0;
    static int spareCounter7 = 0;

    Image softKeyIcon;


    /**
     * Проверка на равенство кода клавиши, которая может являться софт клавишей
     */
    public boolean isSoftKey(int code) {
        // getKeyName may throw for codes the device does not use; that, or any other exception
        // such as one from a null name, counts as not a soft key.
        try {
            String keyName = getKeyName(code);
            keyName = keyName.toUpperCase();
            return keyName.indexOf("SOFT") >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ищем по всему диапазону клавишу, в имени которой есть "SOFT" и "1"
     */
    public boolean findLeftSoftKey() {
        // Scans codes from 300 down to -300 and takes the first whose upper-cased name contains
        // SOFT and the digit 1. Codes that throw are skipped, and leftSoftCode is left as it was
        // when nothing matches.
        for (int i = 300; i >= -300; i--) {
            try {
                String keyName = getKeyName(i);
                keyName = keyName.toUpperCase();
                if (keyName.indexOf("SOFT") >= 0 && keyName.indexOf('1') >= 0) {
                    leftSoftCode = i;
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Ищем по всему диапазону клавишу, в имени которой есть "SOFT" и "2"
     */
    public boolean findRightSoftKey() {
        // The same scan for the right key, requiring the digit 2.
        for (int i = 300; i >= -300; i--) {
            try {
                String keyName = getKeyName(i);
                keyName = keyName.toUpperCase();
                if (keyName.indexOf("SOFT") >= 0 && keyName.indexOf('2') >= 0) {
                    rightSoftCode = i;
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Ищем по всему диапазону "ENTER"
     */
    public void findEnterKey() {
        // Scans upward from -300 and takes the first name that is exactly ENTER after trimming;
        // hasEnter stays unchanged if none matches.
        for (int i = -300; i <= 300; i++) {
            try {
                String keyName = getKeyName(i);
                keyName = keyName.toUpperCase().trim();
                if (keyName.equals("ENTER")) {
                    enterCode = i;
                    hasEnter = true;
                    return;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ищем по всему диапазону "CLR", "BACKSPACE"
     */
    public void findBackKey() {
        // Checks 0, then each pair -i and i outward to 299. isClearKey stores the matching code in
        // clearCode itself, so the first match wins and hasClear only records that one was found.
        for (int i = 0; i > -300; i--) {
            if (isClearKey(i) || isClearKey(-i)) {
                hasClear = true;
                break;
            }
        }
    }

    public boolean isClearKey(int code) {
        try {
            String keyName = getKeyName(code);
            keyName = keyName.toUpperCase().trim();
            // A name starting with C or equal to BACKSPACE counts; an empty name makes charAt
            // throw, which is caught and returns false.
            if (keyName.charAt(0) == 'C' || keyName.equals("BACKSPACE")) {
                clearCode = code;
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Normalizes device codes. Digit, star and pound codes pass through, left soft, clear and back
     * become -6, and right soft and enter become -7. Other keys may be mapped through game
     * actions; anything else is returned as is.
     */
    private int mapKey(int key) {
        switch (key) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case KEY_STAR:
            case KEY_POUND:
                return key;
        }
        // From left softkey
        if (key == leftSoftCode || hasClear && key == clearCode || (hasBack && key == backCode))
            return -6;
            // From right soft key and from ENTER
        else if (key == rightSoftCode || (hasEnter && key == enterCode))
            return -7;
            // Not integer key - processing into getKeyName
        else {
            int len = 0;
            String keyName = "";
            try {
                keyName = getKeyName(key);
                len = keyName.length();
            } catch (Exception e) {
            }
            // Game actions are tried unless the key is the space code or its name is a single
            // character at or below 0x451. So a key named A is returned unchanged, while a key
            // with a longer name or no name is looked up. An unmatched game action falls through
            // to the raw code.
            if (key != ' ' && (len == 0 || len > 1 || keyName.charAt(0) > 0x451))
                try {
                    int keyFR = getGameAction(key);
                    // From game keys (getGameAction)
                    switch (keyFR) {
                        case UP:
                            return -1;
                        case DOWN:
                            return -2;
                        case FIRE:
                            return -5;
                        case LEFT:
                            return -3;
                        case RIGHT:
                            return -4;
                    }
                } catch (Exception e) {
                }
            return key;
        }
    }

    /**
     * Признак того, что последнее срабатывание было первым нажатием клавиши
     */
    public boolean isRepeat() {
        return repeated;
    }

    /**
     * Milliseconds since the last key or pointer press.
     */
    long idleMillis() {
        return System.currentTimeMillis() - lastInputTime;
    }

    /**
     * Обработка событий нажатой клавиши
     */
    void handleKey(int key) {
        // Integer.MAX_VALUE means no key; it is set while the loop waits, on hide and after a soft
        // key has fired.
        if (key == Integer.MAX_VALUE)
            return;
        try {
            long tm = System.currentTimeMillis();
            // Fires at once on a fresh press. While held, the second firing needs more than 400 ms
            // since the first, and later ones more than 100 ms between them. Held from time 0, a
            // key fires at 0, then once 400 ms have passed, then at gaps over 100 ms.
            if ((!held) || (tm - lastKeyTime > 400 && isRepeat()) || (tm - lastKeyTime > 100 && !isRepeat())) {
                lastKeyTime = System.currentTimeMillis();
                // Records whether this firing was the first one of the press.
                repeated = held ? false : true;
                held = true;
                int mapped = mapKey(key);
                sendKey(mapped);
                // Fire and soft keys fire once per press: unless a newer press has arrived, their
                // code is cleared so the loop does not repeat them.
                if (mapped == -5 || mapped == -7 || mapped == -6) {
                    synchronized (keyLock) {
                        if (!keyPending && pendingKey == key)
                            pendingKey = Integer.MAX_VALUE;
                    }
                }
            }
        } catch (Exception e) {
            // Errors from key handling are shown as a notice instead of ending the worker loop.
            midlet.showNotice(new NetworkException("JScreen.handleKey", e).getMessage());
        }
    }

    /**
     * Посылаем нажатую клавишу виджету.
     */
    void sendKey(int key) {
        // With no current menu, the key is dropped.
        if (currentMenu != null)
            currentMenu.handleKey(key);
    }

}
