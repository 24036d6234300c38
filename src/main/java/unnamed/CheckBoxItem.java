/*
 * Draws one menu row holding a square box, crossed when checked, next to a label. The row is the
 * default font height plus 4 pixels tall. The star key flips the state and asks the owner to show
 * again. A tap inside the row calls the owner's activateDefault. Colours and font come from the
 * inherited accessors, chosen by the closing flag.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Presents inverting checkbox.
 */
public class CheckBoxItem extends ViewBase {
    
    String label;
    boolean checked;

    public CheckBoxItem(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
        active = true;
        // The extra 4 pixels give the 2-pixel inset that paint uses above the box and below it.
        setReturnCode(Theme.defaultFont.getHeight() + 4);
    }
    
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshOwner();
    }
    
    public boolean isChecked() {
        return this.checked;
    }

    public void paint(Graphics g) {
        g.setColor(getHeight(closing));
        g.fillRect(0, viewCode, ((Widget) owner).host.width, getReturnCode());
        g.setColor(getWidth(closing));
        
        Font font = getFont(closing);
        int fontHeight = font.getBaselinePosition();
        int cbX = 2;
        int cbY = viewCode + 2;
        // The box side is the font baseline position. With a baseline of 12, the box spans x 2 to
        // 14 and y viewCode+2 to viewCode+14, and the two diagonals fill it exactly.
        g.drawRect(cbX, cbY, fontHeight, fontHeight);
        if (checked) {
            g.drawLine(cbX, cbY, cbX + fontHeight, cbY + fontHeight);
            g.drawLine(cbX + fontHeight, cbY, cbX, cbY + fontHeight);
            
        }

        g.setFont(font);
        g.drawString(label, cbX + fontHeight + 2, cbY,
                Graphics.TOP | Graphics.LEFT);
    }
    
    public boolean handleKey(int code, boolean first) {
        switch (code) {
        case 42:
            // '*' toggles the checkbox
            checked = !checked;
            owner.onShow();
            return true;
        }
        return false;
    }

    public void onPointerEvent(int x, int y) {
        if (y >= viewCode && y <= viewCode + getReturnCode()) {
            owner.activateDefault();
        }
    }

}
