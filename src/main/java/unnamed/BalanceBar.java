/*
 * Draws a one-line status bar. The style's int 6 fills the background; a colored block over the
 * left 70% shows a balance string right-aligned; two 15% columns show the counts of queued and
 * done payments from PaymentLog. The block color comes from a shared index, and setColorIndex also
 * calls Controller.markInput.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BalanceBar extends FormItem {
	private static int[] colors = { 0xCCFFCC, 0xCCCCFF, 0xFFCCCC, 0xCCCCCC };
	private static int colorIndex = 0;

	public BalanceBar(Palette p) {
		super(p);
		type = 3;
		setValue(8, (Object) "");
	}

	public static void setColorIndex(int value) {
		colorIndex = value;
		Controller.instance.markInput();
	}

	public final void paint(Graphics g, int frame, int mask) {
		g.setColor(style.getInt(6));
		g.fillRect(0, 0, width, height);

		Font font = style.font();
		g.setFont(font);

		g.setColor(colors[colorIndex]);

		int lw = width * 70 / 100;
		g.fillRect(posX, posY, lw, height);
		// Centers the text vertically with a BOTTOM anchor: height 20 and font height 14 give a
		// baseline at 17.
		int loffset = ((height + font.getHeight()) >> 1);
		// Setting s2064 shows *balover instead of *bal.
		String str = VarStore.getBoolean("s2064") ? VarStore.getStringOr("*balover",
				"") : VarStore.getStringOr("*bal", "");
		int left = (lw - font.stringWidth(str)) - 2;
		g.setColor(0);
		g.drawString(str, left, loffset, Graphics.LEFT | Graphics.BOTTOM);
		left = lw;

		// For width 200 the block is 140 pixels wide and each count column is 30.
		int rw = width * 15 / 100;
		int incoming = PaymentLog.queue.size();
		str = Integer.toString(incoming);
		g.drawString(str, left + (rw - font.stringWidth(str)) / 2, loffset,
				Graphics.LEFT | Graphics.BOTTOM);
		left += rw;

		rw = width * 15 / 100;
		str = Integer.toString(PaymentLog.done.size());
		g.drawString(str, left + (rw - font.stringWidth(str)) / 2, loffset,
				Graphics.LEFT | Graphics.BOTTOM);
	}
}
