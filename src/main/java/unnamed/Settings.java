/*
 * Shows a splash screen made of an optional logo image and an optional caption. The constructor
 * parses the splash description resource and reads the caption and logo name from it. paint fills
 * the screen white and centres whichever parts exist, splitting the free vertical space into
 * thirds when both are present.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 A little class responsible for display of the splash screen image and
 caption described in /splash.xml.
*/
public final class Settings extends Canvas
{
    // Visual appearance
    private Image logo;
    /**
     * Both fields stay null when the resource lacks them, and paint then lays out only what
     * exists.
     */
    private String caption;
    /**
     * True only after the description was parsed; stays false if parsing returned null or threw
     * before that point.
     */
    public boolean ready = false;

    
    public Settings()
    {
    	setFullScreenMode(true);
        // An IOException from reading or from loading the image is swallowed, leaving whatever was
        // set before it.
        InputStream vcs = null;
        try {
            ResourceParser parser = new ResourceParser();
            vcs = parser.getClass().getResourceAsStream
                ("/splash.xml");
            DataInputStream dis = new DataInputStream(vcs);
            Palette m;
            // Parsing fills a new Palette; strings 8 and 12 below supply caption and logo file
            // name.
            m = parser.parse(dis, new Palette(2));
            if (m != null) {
                // Set before the logo is loaded, so it can be true even when image loading fails.
                ready = true;
                caption = m.getString(8);
                String lf = m.getString(12);
                // The name is prefixed with "/" to form an absolute resource path.
                if (lf != null)
                    logo = Image.createImage("/" + lf);
                // Repaint the screen
                repaint(); serviceRepaints();
            }
        } catch (IOException e) {
        } finally {
            if (vcs != null) {
                try { vcs.close(); } catch (IOException e) { }
            }
        }
    }
    
    
    /**
     Handles redrawing of logo image
    */
    protected final void paint(Graphics g) {
        Font f = Palette.defaultFont;
    	int width = getWidth();
    	int height = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (logo != null) {
            // Horizontal centring: half of the remaining width.
            int x = width - logo.getWidth();  x >>= 1;
            int y;
            // Without a caption the logo is centred vertically; the shift applies after the
            // subtraction, since minus binds tighter. With a caption the free height is split into
            // thirds, e.g. height 320, logo 100 and font 20 give a gap of 66, so the logo top is
            // at 66.
            if (null == caption)
                y = height - logo.getHeight() >> 1;
            else y = (height - logo.getHeight() - f.getHeight()) / 3;
            g.drawImage(logo, x, y,
                Graphics.LEFT | Graphics.TOP);
        }
        if (caption != null) {
            int x = width - f.stringWidth(caption);  x >>= 1;
            int y;
            // Caption is drawn with a bottom anchor; without a logo its bottom sits half a line
            // below the centre. With the logo, the earlier example gives 66 * 2 + 100 + 20 = 252,
            // leaving 66 pixels between logo and text.
            if (logo == null) y = (height + f.getHeight() >> 1);
            else
                y = (height - logo.getHeight() - f.getHeight()) / 3 * 2 +
                logo.getHeight() + f.getHeight();
            // Uses the shared Palette font, the same one whose height the layout above relies on.
            g.setFont(f);
            g.setColor(0);
            g.drawString
                (caption, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }
}
