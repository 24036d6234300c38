/*
 * Lays out, paints and handles keys for one on-screen item of a form, whose settings live in the
 * inherited Element attribute slots: text labels, toggles, text input fields, containers that hold
 * other items, a title bar and a soft-key bar. A Form calls layout first, which sizes the item
 * and, for type 6, builds and lays out its children through collectChildren and layoutChildren. It
 * then calls setPosition, which hands out absolute coordinates down the tree, and then paint on
 * every frame. Layout stores its results as {width, height, x, y} arrays in slot 6 (content) and
 * slot 7 (icon), and wrapped lines as triples in slot 14. Text entry keeps its multitap state in
 * static fields shared by every instance, writes edits to the variable named in slot 4 and
 * announces them through EventQueue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Component extends Element
{
	/**
	 * Type names read from slot 1; the index becomes the numeric type used everywhere, for example
	 * "panel" gives 6 and "soft" gives 9, and unknown names fall back to 0.
	 */
	public static final String[] itemTypes = {
		"label", "button", "checkbox", "header", "imglist", 
		"input", "panel", "radio", "separator", "soft", "form", "alert", "menu"
	};

	/**
	 * Fixed sizes are taken as given (clamped to the parent's limits); layout fills in width or
	 * height only while it is 0.
	 */
	public int posX, posY, width, height;
	protected boolean selected = false;
	/**
	 * Current style, switched between slot 17 (normal) and slot 18 (selected) by setSelected;
	 * margins, font and colors are all read from it.
	 */
	public Element style;
	public int type;
	/**
	 * Assigned in layout; collectChildren, paintLabel and the input methods dereference it, so
	 * they must not run before layout.
	 */
	protected Form form;
	
	protected static String[] keyTable;

	/**
	 * Posted by processKey when an input field is activated but editing does not start here.
	 */
	public static final ScriptCommand leftCommand = new ScriptCommand(19);
	/**
	 * Published as #rightcom by updateSoftKeys while the caret is not at the start of the text.
	 */
	public static final ScriptCommand rightCommand = new ScriptCommand(20);
	/**
	 * Text being edited, shared by all instances; resetInput loads it from the field's variable
	 * and each change is written back.
	 */
	public static final StringBuffer inputBuffer = new StringBuffer();
	/**
	 * Time and key code of the last text key; a repeat of the same key within 600 ms cycles the
	 * current letter instead of adding a new one.
	 */
	protected static long lastKeyTime;
	protected static int lastKey;
	/**
	 * tapIndex is the position in inputKeys of the letter now shown; inputCursor counts the
	 * characters before the caret, so the letter being cycled sits at inputCursor - 1.
	 */
	public static int tapIndex, inputCursor;
	/**
	 * Flipped by the '*' key (code 42) and used to pick the upper or lower case row of keyTable.
	 */
	public static boolean inputCaps;
	public static String inputKeys;
	public static String modeLabel;
	public static char lastChar;
	/**
	 * Cycled 0, 1, 2 by the '#' key (code 35); together with inputCaps it selects the keyTable
	 * row.
	 */
	public static int inputMode;

	public Component() {
		super(5);
	}

	public Component(Image img, int type, Element style, Element styleesl, String text, String varname, Object action)
	{
		super(24);

		setValue(12, img);

		// Only 1 to 9 are accepted, so indexes 10 to 12 of itemTypes and any other value become 0
		// here.
		this.type = type > 0 && type <= 9 ? type : 0;

		if (null == style) {
			style = Element.defaultElement;
		}

		this.style = style;
		setValue(17, style);
		// Without a separate selected style the normal one is reused, so setSelected always has an
		// Element to switch to.
		setValue(18, null != styleesl ? styleesl : style);
		setValue(8, text);
		setValue(4, varname);
		setValue(11, action);
	}

	public Component(Element e)
	{
		super(e);

		loadAttributes();
	}

	/**
	 * Turns the raw string attributes loaded from markup into objects: type index, style elements,
	 * images and fixed sizes.
	 */
	protected void loadAttributes()
	{
		type = Utils.indexOf2(itemTypes, getString(1));
		if (-1 == type) {
			type = 0;
		}

		// style (and its id)
		String styleid = null;
		Object unused = null;
		Object istyle = getValue(17);
		style = Element.defaultElement;
		// A value such as "a|b" names the normal style first and the selected style second; with
		// no '|' the one id serves for both.
		if (istyle instanceof String) {
			String[] elemids = Utils.splitTopLevel((String)istyle, '|');
			style = Element.getElement(elemids[0]);
			setValue(17, style);
			styleid = elemids[(1 < elemids.length) ? 1 : 0];
		}
		else if (istyle instanceof Element) {
			style = (Element)istyle;
		}

		// selected style (and its id)
		if (!(getValue(18) instanceof Element)) {
			setValue(18, Element.getElementById(styleid, style));
		}

		// icon/esl
		Object iicon = getValue(12);
		// Icons use the same "first|second" form; the second image, or the first again, goes to
		// slot 26.
		if (iicon instanceof String)
		{
			String[] icons = Utils.splitTopLevel((String)iicon, '|');
			setValue(12,     (Image)   Utils.loadResource(Utils.expandVars(icons[0]), 'i'));
			setValue(26, Utils.loadResource(Utils.expandVars(icons[(1 < icons.length) ? 1 : 0]), 'i'));
		}

		// fixed width/height
		Object iwidth = getValue(9);
		if (iwidth instanceof Integer) {
			width = ((Integer)iwidth).intValue();
		}
		Object iheight = getValue(10);
		if (iheight instanceof Integer) {
			height = ((Integer)iheight).intValue();
		}
	}

	/**
	 * Sizes the item inside the space offered by its parent, where 0 for maxwidth or maxheight
	 * means unbounded, and stores the content and icon bounds.
	 */
	public void layout(Form form, int maxwidth, int maxheight)
	{
		if (2 == type)
		{
			type = type;
		}

		if (0 != maxwidth && width > maxwidth) {
			width = maxwidth;
		}
		if (0 != maxheight && height > maxheight) {
			height = maxheight;
		}
			
		// contents size/measurements
		int margin = style.getIntOrDefault(21, 0);
		int mt = style.getIntOrDefault(24,    margin);
		int mb = style.getIntOrDefault(25, margin);
		int ml = style.getIntOrDefault(22,   margin);
		int mr = style.getIntOrDefault(23,  margin);

		int minx = ml, miny = mt;
		// A fixed width wins over maxwidth; availheight stays 0 (unbounded) when neither a height
		// nor maxheight is set. Width 0, maxwidth 240 and ml=mr=4 give availwidth 232.
		int availwidth  = ((0 != width) ? (width - ml - mr) : (0 != maxwidth) ? (maxwidth - ml - mr) : 0);
		int availheight = ((0 != height) ? (height - mt - mb) : (0 != maxheight) ? (maxheight - mt - mb) : 0);
		
		// Stored before layoutChildren runs, because collectChildren hands the title bar, soft
		// keys and list items to this form.
		this.form = form;
		int fontheight = style.getFontHeight();

		if (6 == type)
		{
			int[] childrendim = layoutChildren(form, availwidth, availheight);
			// Children are measured from the top-left margin.
			childrendim[2] = minx;
			childrendim[3] = miny;

			setValue(6, childrendim);

			// An unbounded panel wraps its children plus margins; otherwise it takes all of
			// maxwidth or maxheight.
			if (0 == width) {
				width = (0 == maxwidth) ? (ml + childrendim[0] + mr)  : maxwidth;
			}
			if (0 == height) {
				height = (0 == maxheight) ? (mt + childrendim[1] + mb) : maxheight;
			}
		}
		else
		{
			int[] contentdim = null;
			int[] icondim    = null;

			int iconalign = getIntOrDefault(16, 4);

			int contentalign = getIntOrDefault(42, 4);

			// In right-to-left mode placement is mirrored, so the leading margin is the right one.
			boolean inverted = 	Utils.getBoolean("#arabic");
			if (inverted) {
				minx = mr;
			}

			Image iicon = (Image)getValue(12);
			if (null != iicon)
			{
				icondim = makeBounds(minx, 0, iicon.getWidth(), iicon.getHeight());
			}

			// Horizontal room kept before the text: a font-height square plus margin for types 2
			// and 7, or the image width plus margin for types 0 and 1 with icon alignment 4.
			int iconwidth = 0;
			if (2 == type || 7 == type) {
				iconwidth = fontheight + ml;
			}
			else if ((0 == type || 1 == type) && null != iicon && 4 == iconalign) {
				iconwidth = iicon.getWidth() + ml;
			}

			// only make sure its not null, not empty
			if (0 == type && null == getString(8)) {
				setValue(8, "");
			}

			String label = getString(8);
			if (null != label)
			{
				// The text is wrapped in the width left over after the icon space.
				contentdim = wrapLabel(availwidth - iconwidth, availheight);
			}

			if (2 == type || 7 == type) {
				icondim = makeBounds(minx, miny, fontheight, fontheight);
			}

			if (5 == type) {
				// The input box spans the whole inner width and is 4 px taller than the font.
				icondim = makeBounds(minx, miny, availwidth, fontheight + 4);
			}

			if (9 == type)
			{
				// The soft-key bar uses the whole inner area as content, expands its three texts
				// in slots 32, 38 and 36 once, and always spans maxwidth.
				contentdim = makeBounds(ml, mt, availwidth, availheight);
				setValue(32,     Utils.expandVars(getString(32)));
				setValue(38, Utils.expandVars(getString(38)));
				setValue(36,    Utils.expandVars(getString(36)));
				width = maxwidth;
				if (0 == height) {
					height = fontheight + mt + mb;
				}
			}
			else if (0 == type || 1 == type || 2 == type || 7 == type || 3 == type)
			{
				if (0 == width) {
					// Type 3 fills maxwidth; the others wrap text plus icon: ml=mr=2, text 50 wide
					// and a 16 px icon give 2+2+50+16+2 = 72.
					width = (3 == type) ? maxwidth : ml + mr + ((null == contentdim) ? 0 : contentdim[0]) + ((null == icondim) ? 0 : (icondim[0] + ml));
				}
				if (0 == height) {
					// The height is the taller of text and icon plus the vertical margins.
					height = (null != contentdim) ? contentdim[1] : 0;
					if (null != icondim && icondim[1] > height) {
						height = icondim[1];
					}
					height += mt + mb;
				}
			}
			else if (5 == type)
			{
				if (0 == width)  width  = maxwidth;
				if (0 == height) height = fontheight + 4 + mt + mb;
			}

			if (null != getString(8))
			{
				// Alignment 1 centres the text in maxwidth; otherwise it starts after the icon
				// space, or ends at the right edge in right-to-left mode. With minx 4 and
				// iconwidth 20 the text starts at x 24.
				contentdim[2] = (1 == contentalign) ? (maxwidth - contentdim[0]) >> 1 : 
					((inverted) ? 
						((null == icondim) ? (minx + availwidth - contentdim[0]) : (minx + availwidth - contentdim[0] - iconwidth)) :
						((null == icondim) ? (minx) : (minx + iconwidth))
					);
				contentdim[3] = mt;
			}

			if (null != icondim)
			{
				setValue(7, icondim);

				icondim[2] = (1 == contentalign) ? (width - icondim[0]) >> 1 : 
					(minx + (inverted ? (availwidth - icondim[0]) : 0));

				// The icon is centred vertically in the final height: height 30 with a 16 px icon
				// gives y 7.
				icondim[3] = (height - icondim[1]) >> 1;
			}

			if (null != contentdim) {
				setValue(6, contentdim);
			}
		}
	}

	/**
	 * Every bounds array in this class uses this order: size at indexes 0 and 1, position at 2 and
	 * 3.
	 */
	private int[] makeBounds(int x, int y, int w, int h)
	{
		int[] dim = new int[4];

		dim[2] = x;
		dim[3] = y;
		dim[0] = w;
		dim[1] = h;

		return dim;
	}

	/**
	 * Measures the children in the panel's inner space and returns their combined {width, height};
	 * slot 16 picks the arrangement.
	 */
	private int[] layoutChildren(Form form, int maxwidth, int maxheight)
	{
		collectChildren();

		int[] dim = new int[4];

		Component[] children = (Component[])getValue(48);
		if (null != children)
		{
			int count = children.length;

			int layout = getIntOrDefault(16, 0);

			// row height (flow) or widest child (horizontal)
			int maxw = 0;

			// Flow layout: maxw holds the tallest child since the last row break, and it is added
			// to the height whenever a child would push the row past maxwidth or the last child is
			// reached.
			if (1 == layout)
			{
				int rowwidth = 0;
				int index = 0;

				while (index < count)
				{
					Component child  = children[index++];

					child.layout(form, maxwidth, maxheight);
					boolean wrap = child.width + rowwidth > maxwidth;

					if (!wrap && maxw < child.height) {
						maxw = child.height;
					}

					if (wrap || (index == count))
					{
						dim[1] += maxw;
						rowwidth = 0;
						maxw = wrap ? child.height : 0;
						if (wrap && index == count) {
							dim[1] += maxw;
						}
					}

					rowwidth += child.width;
				}
			}
			else if ((0 == layout) || (2 == layout))
			{
				int index = 0;

				while (index < count)
				{
					Component child = children[index++];
					child.layout(form, (2 == layout && 0 == maxwidth) ? Form.screenWidth : maxwidth, maxheight);

					dim[1] += child.height;

					if (2 == layout)
					{
						if (maxw < child.width) {
							maxw = child.width;
						}
					}
					else
					{
						child.width = maxwidth;
					}
				}

				if (2 == layout)
				{
					index = 0;
					while (index < count) {
						children[index++].width = maxw;
					}

					dim[0] = maxw;
				}
			}
			else if (3 == layout)
			{
				System.out.println("todo: Grid Layout");
			}
		}

		// With no height gathered the panel takes maxheight; a bounded panel always reports
		// maxwidth as its width.
		if (0 == dim[1]) {
			dim[1] = maxheight;
		}
		if (0 != maxwidth) {
			dim[0] = maxwidth;
		}

		return dim;
	}

	// builds the child components; header and soft keys go to the form
	public void collectChildren()
	{
		Vector tempvec = null;

		// Each element child is turned into a Component by ComponentFactory, and null results are
		// skipped. Later title bars or soft-key bars replace earlier ones on the form.
		Vector vecchild = getChildren();
		if (null != vecchild)
		{
			tempvec = new Vector(vecchild.size());

			Component comp;
			for (int i = 0; i < vecchild.size(); i++)
			{
				comp = ComponentFactory.createComponent((Element)vecchild.elementAt(i));
				if (null != comp)
				{
					if (3 == comp.type || comp.isTrue(45)) {
						form.titleBar = comp;
					}
					else if (9 == comp.type || comp.isTrue(46)) {
						form.softKeys = comp;
					}
					else {
						tempvec.addElement(comp);
					}

					// Items with slot 19 are also added to form.items, whichever list they went
					// to.
					if (null != comp.getString(19))
					{
						if (null == form.items) {
							form.items = new Vector();
						}

						form.items.addElement(comp);
					}
				}
			}
		}
		else
		{
			// Without element children, a Vector held in the variable named by slot 24 is used as
			// it is; its elements must be Components or copyInto throws ArrayStoreException.
			Object obj = Utils.getRaw(getString(24));
			if (obj instanceof Vector) {
				tempvec = (Vector)obj;
			}
		}

		Component[] children = null;
		if (null != tempvec)
		{
			children = new Component[tempvec.size()];
			tempvec.copyInto(children);
		}

		// Left null when there are no children; every reader of slot 48 checks for that.
		setValue(48, children);
	}

	/**
	 * Stores the absolute position and, for panels, places the children with the same arrangement
	 * layoutChildren measured them with.
	 */
	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;

		if (6 == type)
		{
			Object unused = null;
			Component[] children = (Component[])getValue(48);
			if (null != children)
			{
				int count = children.length;
				int layout = getIntOrDefault(16, 0);
				int startx = x;
				int rowheight = 0;

				Component child;

				if (1 == layout)
				{
					int rowwidth = 0;
					int rowstart = 0;
					int index = 0;
					while (index < count)
					{
						child = children[index++];
						boolean wrap = child.width + rowwidth > width;

						if (!wrap && rowheight < child.height) {
							rowheight = child.height;
						}

						// When a child overflows the row, the children from rowstart up to the one
						// before it are placed left to right; at the last child every child still
						// waiting is placed.
						if (wrap || (index == count))
						{
							int placeindex = rowstart;
							rowstart = wrap ? (index - 1) : index;
							while (placeindex < rowstart)
							{
								Component placed = children[placeindex++];
								placed.setPosition(x, y);
								x += placed.width;
							}

							x = startx;
							y += rowheight;
							rowwidth = 0;
							rowheight = wrap ? child.height : 0;

							// A last child that did not fit starts a row of its own.
							if (wrap && index == count) {
								child.setPosition(x, y);
							}
						}

						rowwidth += child.width;
					}
				}
				else if ((0 == layout) || (2 == layout))
				{
					int index = 0;
					while (index < count)
					{
						child = children[index++];
						// Stacked layouts put each child at the panel's own x, one below the
						// other.
						child.setPosition(posX, y);
						y += child.height;
					}
				}
				else if (3 == layout)
				{
					System.out.println("todo: Grid Layout");
				}
			}
		}
	}

	/**
	 * Drops each backslash that is followed by a character other than a backslash: a\b becomes ab,
	 * while a pair of backslashes and a trailing backslash are kept. Text without backslashes is
	 * returned unchanged, and null gives null.
	 */
	private static String unescape(String text)
	{
		if (null != text)
		{
			if (-1 == text.indexOf('\\')) {
				return text;
			}

			StringBuffer sbuffer = new StringBuffer(text.length());
			int len = text.length();

			int i = 0;
			while (i < len)
			{
				char c = text.charAt(i++);
				if (('\\' == c) && (i != len) && ('\\' != text.charAt(i))) {
					continue;
				}
				sbuffer.append(c);
			}

			return sbuffer.toString();
		}

		return null;
	}

	// drops control characters (except newline) and repeated spaces
	private String collapseSpaces(String text)
	{
		// A first pass returns the original string when there is nothing to remove. Otherwise "a
		// b" plus a tab plus "c" becomes "a bc".
		int length = text.length();
		boolean flag = true;

		int i = 0;
		for (; i < length; i++) {
			char c = text.charAt(i);
			if (c < ' ' && c != '\n') {
				break;
			}
			if ((0 != i) && (' ' == text.charAt(i-1)) && (' ' == c))
			{
				flag = false;
			}
		}

		if (i == length && flag)
		{
			return text;
		}

		StringBuffer stringbuffer = new StringBuffer(length);
		int index = 0;
		char previous = '\0';
		while (index < length)
		{
			char c = text.charAt(index++);
			if (c < ' ' && c != '\n') {
				continue;
			}

			if (' ' != c)
			{
				stringbuffer.append(c);

			} else if (' ' != previous) {
				stringbuffer.append(c);
			}

			previous = c;
		}

		return stringbuffer.toString();
	}

	/**
	 * Adds up the widths of the characters at or above space, so newlines count as zero width.
	 */
	private int measureText(Font font, String text)
	{
		int wdth = 0;

		for (int i = text.length()-1; i >= 0; i--)
		{
			char c = text.charAt(i);
			if (c >= ' ') {
				wdth += font.charWidth(c);
			}
		}

		return wdth;
	}

	private int[] wrapLabel(int width, int height)
	{
		// Variables are expanded, the text is trimmed, spaces are collapsed and escapes removed;
		// the result overwrites slot 8, which paint draws later.
		String text = unescape(collapseSpaces(Utils.expandVars(getString(8)).trim()));

		// prefix the label with its listbox text
		if (null != getString(19))
		{
			String tempstr = Utils.expandVars(getString(19));
			setValue(19, tempstr);
			text = tempstr + " " + text;
		}

		setValue(8, text);

		Font font = style.getFont();
		int textwidth = measureText(font, text);
		// Single-line fast path: no line table is written, and paintLabel then draws the whole
		// string.
		if (textwidth < width && -1 == text.indexOf('\n'))
		{
			return makeBounds(0, 0, textwidth, font.getHeight());
		}

		// wrap this label
		int maxlines;
		// Title items (type 3 or flag 45) get one line; others use slot 13, where 0 means no
		// limit.
		if (3 != type && !isTrue(45))
		{
			maxlines = getIntOrDefault(13, 0);
		}
		else
		{
			maxlines = 1;
		}

		// Three ints per line; without a limit the line count is estimated. Text 500 px wide in
		// 100 px with one newline gives (5*2+1+1)*3 = 36 slots.
		int[] dim = new int[((0 == maxlines) ? (measureText(font, text) / width) * 2 + Utils.countChar(text, '\n') + 1 : maxlines) * 3];

		if (Utils.getBoolean("#arabic")) {
			return wrapLinesRtl(dim, width, height, maxlines);
		} else {
			return wrapLines(dim, width, height, maxlines);
		}
	}

	// fills dim with (start, length, width) per line
	private int[] wrapLines(int[] dim, int width, int height, int maxlines)
	{
		String gstring = getString(8);
		Font font      = style.getFont();

		int i = 0;
		int lineindex = 0;
		int linestart = 0;
		int maxlineswidth = 0;
		int length         = gstring.length();

		// Each line grows one character at a time until the next character would not fit or a
		// newline is met; a one-line limit keeps room for "...".
		do
		{
			int linewidth = 0;
			int breakpos = -1;

			while (i < length)
			{
				char c = gstring.charAt(i);
				if ('\n' == c) {
					break;
				}

				int charwidth = font.charWidth(c);
				if ((linewidth + charwidth) <= (width - ((1 == maxlines) ? font.stringWidth("...") : 0)))
				{
					// A space breaks at the space itself, which is skipped later; other separators
					// break after themselves, so "foo-bar" keeps "foo-" on the first line.
					if (-1 != " _|&:>,./;-)\\".indexOf(c)) {
						breakpos = (' ' == c) ? i : i + 1;
					}

					linewidth += charwidth;
					i++;
					continue;
				}

				// Without a separator the line is cut hard at the character that did not fit.
				if (-1 != breakpos) {
					i = breakpos;
				}
				break;
			}

			// add the new line
			dim[lineindex++] = linestart;
			dim[lineindex++] = (i - linestart);

			int substringwidth = font.substringWidth(gstring, linestart, (i - linestart));

			// set the maximum width
			if (maxlineswidth < substringwidth) {
				maxlineswidth = substringwidth;
			}

			dim[lineindex++] = substringwidth;

			// skip the separator
			if (i != gstring.length() && (' ' == gstring.charAt(i) || '\n' == gstring.charAt(i))) {
				i++;
			}

			linestart = i;

		} while (i != gstring.length() && 0 != --maxlines);

		// End of the last wrapped line; anything beyond it did not fit.
		int textend = dim[lineindex - 3] + dim[lineindex - 2];

		// text did not fit: truncate it
		if (textend < gstring.length())
		{
			// The visible part gets "..." appended, and the last line's length and width grow to
			// cover it.
			setValue(8, gstring.substring(0, textend) + "...");

			dim[lineindex - 2] += 3;
			dim[lineindex - 1] += font.stringWidth("...");

			if (maxlineswidth < dim[lineindex - 1]) {
				maxlineswidth = dim[lineindex - 1];
			}
		}

		// The difference is negative or zero, and the array is resized to exactly the lines
		// written.
		int sizediff = lineindex - dim.length;
		if (0 != sizediff)
		{
			dim = (int[])Utils.resizeArray(dim, sizediff);
		}

		setValue(14, dim);
		// Height is one font height per line triple.
		return makeBounds(0, 0, maxlineswidth, (font.getHeight() * dim.length) / 3);
	}

	/**
	 * Wraps from the end of the text backwards, so the first triple stored holds the end of the
	 * text.
	 */
	private int[] wrapLinesRtl(int[] dim, int width, int height, int maxlines)
	{
		String gpstring = getString(8);
		Font font    = style.getFont();
		int textindex = gpstring.length()-1;
		int lineindex     = 0;

		int maxlineswidth = 0;
		int linebreak;

		do
		{
			linebreak = findWrapBreak(textindex, width - ((1 == maxlines) ? font.stringWidth("...") : 0));

			dim[lineindex++] = linebreak;
			dim[lineindex++] = (textindex - linebreak + 1);
			int tempwidth = font.substringWidth(gpstring, linebreak, textindex - linebreak + 1);

			if (maxlineswidth < tempwidth) {
				maxlineswidth = tempwidth;
			}

			dim[lineindex++] = tempwidth;
			textindex = linebreak - 1;

			if (textindex >= 0 && (' ' == gpstring.charAt(textindex) || '\n' == gpstring.charAt(textindex))) {
				textindex--;
			}

		} while ((0 != linebreak) && (0 != --maxlines));

		// A break above 0 means text before it did not fit; the kept tail is prefixed with "...".
		if (linebreak > 0)
		{
			setValue(8, "..." + gpstring.substring(linebreak));

			dim[lineindex - 2] += 3;
			dim[lineindex - 1] += font.stringWidth("...");

			if (maxlineswidth < dim[lineindex - 1]) {
				maxlineswidth = dim[lineindex - 1];
			}

			// shift the line starts into the truncated string
			int shiftindex = lineindex - 3;

			dim[shiftindex] = 0;
			while (0 != shiftindex)
			{
				shiftindex -= 3;
				dim[shiftindex] -= (linebreak-3);
			}
		}

		int sizediff = lineindex - dim.length;
		if (0 != sizediff) {
			dim = (int[])Utils.resizeArray(dim, sizediff);
		}

		setValue(14, dim);

		return makeBounds(0, 0, maxlineswidth, (font.getHeight() * dim.length) / 3);
	}

	// walks backwards from index and returns the start of the line
	private int findWrapBreak(int index, int width)
	{
		String text = getString(8);
		Font font  = style.getFont();

		int linewidth = 0;
		int breakpos = -1;

		for (; index >= 0; index--)
		{
			char c = text.charAt(index);

			// line break
			if ('\n' == c) {
				// The line starts right after a newline.
				return index + 1;
			}

			int charwidth = font.charWidth(c);
			if ((linewidth + charwidth) > width)
			{
				if (-1 == breakpos) {
					// With no separator seen, the line starts just after the character that
					// overflowed.
					return index + 1;
				} else {
					return breakpos;
				}
			}

			if (-1 != " _|&:>,./;-)\\".indexOf(c)) {
				// A space ends a candidate line before it, while other separators begin the new
				// line.
				breakpos = ((' ' == c) ? index + 1 : index);
			}

			linewidth += charwidth;
		}

		return 0;
	}

	public void paint(Graphics g, int x, int y)
	{
		if (1 == type)
		{
			type = type;
		}

		// Panels draw only their children.
		if (6 == type) {
			paintChildren(g, x, y);
		}
		else
		{
			// Icon bounds from layout; types 2, 7 and 5 need them here.
			int[] dim = (int[])getValue(7);

			g.setColor(style.getInt(7));

			if (2 == type) {
				paintRadio(g, x + dim[2], y + dim[3]);
			} else if (7 == type) {
				paintCheckbox(g, x + dim[2], y + dim[3]);
			}
			else if (5 == type) {
				paintInputText(g, dim, x, y);
			}
			else if (9 == type) {
				// The soft-key bar draws neither icon nor label.
				paintSoftKeys(g);
				return;
			}
			else if (3 == type) {
				g.setColor(style.getInt(6));
				// Header background uses the stored absolute position rather than the x and y
				// passed in.
				g.fillRect(posX,posY,width,height);
			}

			Image imfile = (Image)getValue(12);
			if (null != imfile && null != dim) {
				g.drawImage(imfile, x + dim[2], y + dim[3], Graphics.LEFT|Graphics.TOP);
			}

			dim = (int[])getValue(6);
			if (null != dim)
			{
				g.setColor(style.getInt(7));
				paintLabel(g, dim, x, y);
			}
		}
	}

	public void paintLabel(Graphics g, int[] dim, int x, int y)
	{
		Font font = style.getFont();
		int lineheight = font.getHeight();
		g.setFont(font);

		// y becomes the baseline of the first line, because text is drawn with a BOTTOM anchor.
		x += dim[2];
		y += (dim[3] + lineheight);
		int[] lines = (int[])getValue(14);

		String text = getString(8);
		if (null == lines) {
			g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}

		int index = 0;
		// Only lines inside the form's visible band from contentY over viewHeight are drawn; lines
		// above it are skipped and drawing stops once a line's top passes the band.
		int miny = form.contentY;
		int maxy = miny + form.viewHeight;

		// skip the lines above the view
		for (; miny > y && index < lines.length; y += lineheight, index += 3) {
		}

		if (index >= lines.length || maxy < y - lineheight) {
			return;
		}

		boolean arabic = Utils.getBoolean("#arabic");
		for (; index < lines.length && maxy > y - lineheight; y += lineheight, index += 3)
		{
			// Right-to-left lines are right-aligned in the content width: content 100 and a 60 px
			// line give an offset of 40.
			int tempidx = arabic ? (dim[0] - lines[index + 2]) : 0;
			g.drawSubstring(text, lines[index], lines[index + 1], x + tempidx, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Draws the bar along the bottom of the screen with the texts of #left, #center and #right;
	 * slot 20 holds the highlighted key, with -1 meaning none.
	 */
	public void paintSoftKeys(Graphics g)
	{
		int[] dim = (int[])getValue(6);

		String lefttext = Utils.getStringOrNull("#left");
		String centertext = Utils.getStringOrNull("#center");
		String righttext = Utils.getStringOrNull("#right");

		int selectedkey = getInt(20);

		g.setColor(style.getInt(6));
		g.fillRect(0,Form.screenHeight - height,Form.screenWidth,height);

		// Each text may use a third of the content width when there is a center text and half
		// otherwise: 240 gives 80 or 120.
		int maxwidth = ((null != centertext) ? (dim[0] / 3) : (dim[0] / 2));

		int normalcolor = style.getInt(7);
		int selectedcolor = style.getInt(12);

		Font font = style.getFont();

		int unused = 0;
		int textwidth;
		if (-1 != selectedkey)
		{
			g.setColor(style.getInt(9));
			if ((0 == selectedkey) && (null != lefttext))
			{
				textwidth = font.stringWidth(lefttext);
				if (textwidth > maxwidth) {
					textwidth = maxwidth;
				}

				g.fillRect(0,posY, textwidth + (2 * (dim[2])),height);
			}
			else if ((1 == selectedkey) && (null != centertext))
			{
				textwidth = font.stringWidth(centertext);
				if (textwidth > maxwidth) {
					textwidth = maxwidth;
				}

				g.fillRect((dim[0] - textwidth) >> 1,posY, textwidth + (2 * (dim[2])),height);
			}
			else if ((2 == selectedkey) && (null != righttext))
			{
				textwidth = font.stringWidth(righttext);
				if (textwidth > maxwidth) {
					textwidth = maxwidth;
				}

				g.fillRect(dim[0] - textwidth,posY, textwidth + (2 * (dim[2])),height);
			}
		}

		g.setFont(font);

		int baseline = (dim[3] + posY + (font.getHeight()));

		if (null != lefttext)
		{
			g.setColor((0 == selectedkey) ? selectedcolor : normalcolor);

			textwidth = font.stringWidth(lefttext);
			// Texts that fit are drawn directly, and longer ones go through Utils.drawEllipsized.
			if (textwidth < maxwidth)
			{
				g.drawString(lefttext, dim[2],baseline, Graphics.BOTTOM | Graphics.LEFT);

			} else {
				Utils.drawEllipsized(g,lefttext, textwidth,maxwidth, dim[2],baseline);
			}
		}

		if (null != centertext)
		{
			g.setColor((1 == selectedkey) ? selectedcolor : normalcolor);

			textwidth = font.stringWidth(centertext);
			if (textwidth < maxwidth)
			{
				g.drawString(centertext, dim[2] + ((dim[0] - textwidth) / 2),baseline,Graphics.BOTTOM | Graphics.LEFT);

			} else {
				Utils.drawEllipsized(g,centertext, textwidth,maxwidth, dim[2] + maxwidth,baseline);
			}
		}

		if (null != righttext)
		{
			g.setColor((2 == selectedkey) ? selectedcolor : normalcolor);

			textwidth = font.stringWidth(righttext);
			if (textwidth < maxwidth)
			{
				g.drawString(righttext, dim[2] + (dim[0] - textwidth),baseline, Graphics.BOTTOM | Graphics.LEFT);

			} else {
				Utils.drawEllipsized(g, righttext, textwidth,maxwidth, dim[2] + dim[0] - maxwidth,baseline);
			}
		}
	}

	public void paintRadio(Graphics g, int x, int y)
	{
		// The box is three quarters of the font height, centred in it: a 16 px font gives a 12 px
		// box 2 px down.
		int width    = style.getFontHeight() / 4 * 3;
		int temp_y = y + ((style.getFontHeight() - width) / 2);

		Utils.drawBevel(g, style,x,temp_y,width,width);

		// A check mark two strokes long and three pixels thick is drawn when the variable named in
		// slot 4 is true.
		if (Utils.getBoolean(getString(4)))
		{
			int offset = width / 3;

			int left = x + 2;
			int top = temp_y + offset;
			
			// three pixel thick check mark
			for (int modifier = 0; modifier < 3; modifier++) {
				g.drawLine(left,top + modifier,left + offset,top + offset + modifier);
				g.drawLine(left + offset,top + offset + modifier,left + offset + (width * 2 / 3) - 2,top + offset + modifier - (width * 2 / 3) + 2);
			}
		}
	}

	public void paintCheckbox(Graphics g, int x, int y)
	{
		int width = style.getFontHeight() / 4 * 3;
		int y_mod = y + ((style.getFontHeight() - width) / 2);
		g.drawRect(x,y_mod,width,width);
		// Filled when the variable named in slot 4 holds this item's slot 26 value, so among items
		// that share the variable only the one whose value is stored shows as filled.
		if ((getStringOrDefault(26, "")).equals(Utils.getStringOrNull(getString(4)))) {
			g.fillRect(x + 2,y_mod + 2, width - 3,width - 3);
		}
	}

	public void paintInputText(Graphics g, int[] dim, int x, int y)
	{
		// Box width kept for the text-fit check, with 4 px padding on each side.
		int nostretchdim0 = dim[0];

		x += dim[2];
		y += dim[3];

		g.setColor(style.getInt(6));
		g.fillRect(x,y,dim[0],dim[1]);
		Utils.drawBevel(g, style, x, y, dim[0], dim[1]);

		String text = Utils.getStringOr(getString(4), "");
		boolean flag = isTrue(31);

		String placeholder = getStringOrDefault(34, "");
		if (0 == text.length()) {
			text = placeholder;
		}

		Font font = style.getFont();
		int starwidth = font.charWidth('*');

		boolean active = false;
		if (selected && form.editing)
		{
			// a key was pressed recently
			active = (MainCanvas.timer.now - lastKeyTime) < 600L;

			int cursorx = 0;
			try {
				// A caret past the end of the text throws, and the caret then stays at x 0.
				cursorx = flag ? (starwidth * inputCursor) : font.substringWidth(text, 0, inputCursor); 
			} catch(IndexOutOfBoundsException e) {
			}

			// blinking cursor
			if (-1 != form.direction || (!active && MainCanvas.timer.now % 800L > 400L))
			{
				g.setColor(0);
				g.drawLine(x + cursorx + 3,y + 3,x + cursorx + 3,(dim[1] + y) - 1);
			}

			if (active && false == "".equals(text))
			{
				// highlight the letter being typed
				int charwidth = style.getFont().charWidth(lastChar);

				g.setColor(0xcccccc);
				g.fillRect(x + cursorx + 3 - (flag ? starwidth : charwidth),y + 2,charwidth,dim[1] - 4);
			}
		}

		// draw the text
		Font fontdraw = style.getFont();
		g.setColor(style.getInt(7));
		g.setFont(fontdraw);

		int baseline = (y + ((height + fontdraw.getHeight()) / 2));
		if (flag)
		{
			int tempwidth = x + 4;
			char bulletchar;

			for (int i = 0; i < text.length(); i++) {
				// When masked, the character just typed shows briefly at its place before it turns
				// into '*'.
				bulletchar = (active && i == (inputCursor - 1)) ? lastChar : '*';
				g.drawChar(bulletchar, tempwidth,baseline,Graphics.BOTTOM | Graphics.LEFT);
				tempwidth += g.getFont().charWidth(bulletchar);
			}

		} else {
			int textwidth = fontdraw.stringWidth(text);

			if (textwidth < nostretchdim0-8) {
				// Right-to-left text is right-aligned in the padded box.
				g.drawString(text, x + 4 + ((Utils.getBoolean("#arabic")) ? ((nostretchdim0 - 8) - textwidth) : 0),baseline,Graphics.BOTTOM | Graphics.LEFT);

			} else {
				Utils.drawEllipsized(g, text, textwidth,nostretchdim0-8, x + 4,baseline);
			}
		}
	}

	/**
	 * Draws the input mode label in a box at the right end of the icon bounds; for a mode other
	 * than 0 and within 600 ms of a key, it also shows the candidate letters with the current tap
	 * highlighted.
	 */
	public void paintTitle(Graphics g, int x, int y)
	{
		if (null != modeLabel)
		{
			int[] dim  = (int[])getValue(7);
			Element temp = style;
			Font font  = Element.smallFont;
			int fontsizeheight = font.getHeight();

			g.setFont(font);

			x += dim[2];
			y += (dim[3] - fontsizeheight + 1);

			g.setColor(0xee7700);
			int labelwidth = font.stringWidth(modeLabel) + 2;
			int labelx = x + dim[0] - labelwidth;

			g.fillRect(labelx,y, labelwidth,fontsizeheight);

			g.setColor(0);
			g.drawString(modeLabel, labelx + 1,y + fontsizeheight,Graphics.BOTTOM | Graphics.LEFT);

			// show the multitap letters while typing
			if (0 != inputMode && (MainCanvas.timer.now - lastKeyTime) < 600L && null != inputKeys)
			{
				g.setColor(0x0099ff);
				int keyswidth = font.stringWidth(inputKeys) + 2;
				int keysx = x + dim[0] - keyswidth - font.stringWidth(modeLabel) - 2;

				g.fillRect(keysx,y,keyswidth,fontsizeheight);

				int tapoffset = font.substringWidth(inputKeys, 0, tapIndex);
				int charwidth = font.charWidth(inputKeys.charAt(tapIndex));

				g.setColor(0xcccccc);
				g.fillRect(keysx + tapoffset + 1,y,charwidth,fontsizeheight);

				g.setColor(0);
				g.drawString(inputKeys, keysx + 1,y + fontsizeheight,Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	/**
	 * Called once before paint with selected true to fill the background, and once after with
	 * false to draw a double outline around a selected item whose style slot 17 color is nonzero.
	 */
	public void paintFocus(Graphics g, int x, int y, boolean selected)
	{
		if (selected)
		{
			Image image = null;
			Utils.drawImageOrFill(g, image,(null != image) ? 0 : style.getInt(6),x,y,width,height);
		}
		else if (this.selected)
		{
			int color = style.getIntOrDefault(17, 0);
			if (0 != color)
			{
				g.setColor(color);

				if (x >= 2) {
					x -= 2;
				}

				int tdelta;
				// The outline is 2 px wider than the item on each side when it fits on the screen:
				// width 100 on a 240 px screen gives a 104 px outline.
				if (width < Form.screenWidth - 4) {
					tdelta = width + 4;
				} else {
					tdelta = width - 1;
				}

				g.drawRect(x,y - 2, tdelta, height + 4);
				g.drawRect(x+1, y-1, tdelta -  2, height+2);
			}
		}
	}

	public void paintChildren(Graphics g, int x, int y)
	{
		int startx = x;

		Component[] children = (Component[])getValue(48);
		if (null != children && 0 != children.length)
		{
			// Slot 22 caches the index of the first child that was visible, so the scan starts
			// near it instead of at 0.
			int itemindex = getIntOrDefault(22, 0);

			int slideindex = itemindex+1;

			// find a visible item near the last first one
			while (itemindex < 0 || (-1 == form.visibilityOf(children[itemindex])))
			{
				if (itemindex < 0 && slideindex >= children.length) {
					return;
				}
				if (slideindex < children.length && (-1 != form.visibilityOf(children[slideindex]))) {
					itemindex = slideindex;
					break;
				}
				itemindex--;
				slideindex++;
			}

			// go back to the first visible item
			for (; itemindex >= 0 && (-1 != form.visibilityOf(children[itemindex])); itemindex--) {
			}
			itemindex++;
			setInt(22, itemindex);

			// For panels, child positions are turned into offsets from the x and y given;
			// otherwise the form's scroll offsets are used.
			int tempoffx = (6 == type) ? startx - posX : posX - form.scrollX;
			int temppy = (6 == type) ? y - posY : form.contentY - form.scrollY;

			while (itemindex < children.length)
			{
				Component child = children[itemindex++];

				// Children are in layout order, so painting stops at the first one that is not
				// visible.
				if (-1 == form.visibilityOf(child)) {
					return;
				}

				int childx = child.posX + tempoffx;
				int childy = child.posY + temppy;

				child.paintFocus(g, childx,childy, true);
				child.paint(g, childx,childy);
				child.paintFocus(g, childx,childy, false);
			}
		}
	}

	/**
	 * Returns the key when it is not used up, or one of the codes shown when it is; -1 is returned
	 * after an action or an edit.
	 */
	public int processKey(int key)
	{
		if (9 == type)
		{
			int selectarraypos = -1;

			// Keys -6, 5 and -7 highlight the left, center or right soft key when a command is set
			// for it; key -1 then posts that command and clears the highlight.
			if (-6 == key)
			{
				if (null == Utils.getRaw("#leftcom")) {
					return 5;
				}
				selectarraypos = 0;
			}
			else if (5 == key)
			{
				if (null == Utils.getRaw("#centercom")) {
					return 5;
				}
				selectarraypos = 1;
			}
			else if (-7 == key)
			{
				if (null == Utils.getRaw("#rightcom")) {
					return -2;
				}
				selectarraypos = 2;
			}
			else if (-1 == key)
			{
				int activemenuitem = getInt(20);

				if (-1 != activemenuitem)
				{
					EventQueue.post(Utils.getRaw( 0 == activemenuitem ? "#leftcom" :
						(1 == activemenuitem ? "#centercom" : "#rightcom") ));

					setInt(20, -1);
					return -2;
				}

				return -1;
			}

			if (-1 != selectarraypos)
			{
				setInt(20, selectarraypos);
				return -2;
			}

			return key;
		}

		if (5 == type)
		{
			// With *not9 any key other than 8 and 2 starts editing, and every key goes to the text
			// handler.
			if (Utils.getBoolean("*not9"))
			{
				if ((false == form.editing) &&
					(key != 8 && key != 2))
				{
					form.editing = true;
					resetInput();
				}

				return handleTextKey(key);
			}

			if (form.editing)
			{
				return handleTextKey(key);
			}

			if (5 == key)
			{
				// Key 5 starts editing unless #inative is set or the platform is RIM, in which
				// case leftCommand is posted.
				if (!Utils.getBoolean("#inative") && !MainCanvas.isRimPlatform) {
					form.editing = true;
					resetInput();
				}
				else {
					EventQueue.post(leftCommand);
				}

				return -1;
			}
		}

		if (5 == key)
		{
			// Type 2 toggles a boolean variable; type 7 stores its own slot 26 value, which
			// selects it within its group.
			if (2 == type) {
				Utils.setBoolean(getString(4), 
					!Utils.getBoolean(getString(4)));
			} else if (7 == type) {
				Utils.setString(getString(4), getString(26));
			}

			// post the action for this object event
			EventQueue.post(getValue(11));
			return -1;
		}

		return key;
	}

	/**
	 * Loads the variable named in slot 4 into inputBuffer, cut to the length limit in slot 35, and
	 * puts the caret at the end of the text.
	 */
	protected void resetInput()
	{
		String temp     = Utils.getStringOr(getString(4), "");
		int maxInputLength = getInt(35);

		if (temp.length() > maxInputLength)
		{
			temp = temp.substring(0, maxInputLength);
			Utils.setString(getString(4), temp);
		}

		inputBuffer.setLength(0);
		inputBuffer.append(temp);

		lastKeyTime = 0L;
		tapIndex = 0;
		inputCursor = temp.length();

		int fieldmode = getIntOrDefault(21, 0);
		// Field options 5 and 2 accept only numbers, so they force mode 0, the digit row.
		if (5 == fieldmode || 2 == fieldmode) {
			inputMode = 0;
		}

		form.onShow();
	}

	protected void updateMultiTap(int key)
	{
		if (null == keyTable)
		{
			// 11 entries per mode: keys 0-9 followed by the mode label
			keyTable = new String[] {
				"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "123",
				"0", "1 .-,_", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "AB",
				"0", "1 .-,_", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz", "ab",
				"0", "1 .-,_", Utils.getText("key_A"), Utils.getText("key_D"), Utils.getText("key_G"),
				Utils.getText("key_J"), Utils.getText("key_M"), Utils.getText("key_P"), Utils.getText("key_T"),
				Utils.getText("key_W"), Utils.getText("KEYMODE"),
				"0", "1 .-,_", Utils.getText("key_a"), Utils.getText("key_d"), Utils.getText("key_g"),
				Utils.getText("key_j"), Utils.getText("key_m"), Utils.getText("key_p"), Utils.getText("key_t"),
				Utils.getText("key_w"), Utils.getText("keymode")
			};
		}

		int fieldmode = getIntOrDefault(21, 0);

		if (42 == key)
		{
			inputCaps = !inputCaps;
		}

		// The '#' key cycles the mode, except in the numeric field options.
		if (35 == key && fieldmode != 5 && fieldmode != 2)
		{
			inputMode = (2 == inputMode) ? 0 : inputMode + 1;
		}

		// Rows of 11: mode 0 uses row 0, mode 1 rows 1 or 2 and mode 2 rows 3 or 4 for upper or
		// lower case. Mode 1 in lower case with key '5' (53) gives 22 + 5 = keyTable[27], "jkl".
		int res = ( ((2 == inputMode) && (!inputCaps)) ? 4 : (((2 == inputMode) && ( inputCaps)) ? 3 : (((1 == inputMode) && (!inputCaps)) ? 2 : (((1 == inputMode) && ( inputCaps)) ? 1 : 0)))) * 11;

		modeLabel = keyTable[res + 10];

		if ((key >= 48) && (key <= 57))
		{
			inputKeys = keyTable[res + key - 48];

			// The '1' key gets a punctuation set that depends on the field option in slot 21.
			if (49 == key)
			{
				inputKeys =
					(1 == fieldmode)  ? "1.@_-" :
					 (4 == fieldmode) ? "1./_%=&@?$" :
					 (5 == fieldmode)   ? "1.-" : inputKeys;
			}
		}
		else if (35 != key && 42 != key && -1 != key)
		{
			inputKeys = null;
		}
	}

	protected int handleTextKey(int key)
	{
		updateMultiTap(key);

		if ((key >= 32) && (42 != key) && (35 != key))
		{
			boolean insert = false;

			// same key again in time: cycle through its letters
			if (((MainCanvas.timer.now - lastKeyTime) <= 600L) && (key == lastKey) && ((null == inputKeys) || (1 != inputKeys.length())))
			{
				if (null != inputKeys && ++tapIndex == inputKeys.length()) {
					tapIndex = 0;
				}
			}
			else
			{
				tapIndex = 0;
				lastKey = key;
				// A new character is inserted only while the caret and the buffer are below the
				// length limit; otherwise it replaces the character before the caret.
				insert = (getInt(35) != inputCursor && (inputBuffer.length() < getInt(35)));
			}

			// get this character
			lastKeyTime = MainCanvas.timer.now;
			// Digit keys take the letter at tapIndex; any other printable key code is used as the
			// character itself.
			lastChar = ((key >= 48) && (key <= 57)) ? inputKeys.charAt(tapIndex) : (char)key;

			// validate key, if numeric
			if (('0' > lastChar) || ('9' < lastChar))
			{
				int options = getIntOrDefault(21, 0);
				// Option 2 accepts only digits and option 5 digits plus '-' and '.'; rejected
				// characters still use up the key.
				if ((2 == options) ||
					((5 == options) && ('-' != lastChar) && ('.' != lastChar)))
				{
					return -1;
				}
			}

			// insert character
			if (insert)
			{
				inputBuffer.insert(inputCursor++, lastChar);
			}
			else if (0 != inputCursor)
			{
				inputBuffer.setCharAt(inputCursor - 1, lastChar);
			}
			Utils.setString(getString(4), inputBuffer.toString());
			EventQueue.post(getValue(40));
			return -1;
		}
		else if (key == -8)
		{
			// Key -8 deletes, keys 4 and 6 move the caret, and keys 2, 8 and 5 leave the field,
			// with 5 used up and 2 and 8 returned to the caller.
			backspace();
		}
		else if (key == 4 && inputCursor > 0)
		{
			inputCursor--;
		}
		else if (key == 6 && inputCursor < inputBuffer.length())
		{
			inputCursor++;
		}
		else if (key == 2 || key == 8 || key == 5)
		{
			// leave input
			leaveInput();
			if (5 == key) {
				return -1;
			}
		}

		updateSoftKeys();

		return key;
	}

	public void updateSoftKeys()
	{
		if (Utils.getBoolean("*not9") && form.editing) 
		{
			// With *not9 while editing, the right soft key offers #iright with rightCommand while
			// there is text before the caret, and the bar's own text (slot 36) and command (slot
			// 37) otherwise.
			Utils.setString("#right",   
				(0 != inputCursor) ? Utils.getStringOrNull("#iright") : form.softKeys.getString(36));

			Utils.setRaw("#rightcom", 
				(0 != inputCursor) ? rightCommand : form.softKeys.getValue(37));
		}
	}

	// handles backspace
	public void backspace()
	{
		// Deletes the character before the caret; with the caret at 0 and text present, the first
		// character is deleted instead.
		if (0 != inputCursor)
		{
			inputCursor--;
		}

		if (0 != inputBuffer.length())
		{
			inputBuffer.deleteCharAt(inputCursor);
		}

		syncText();
		// handle show & hide of right soft key stuff
		updateSoftKeys();
	}

	protected void syncText()
	{
		// Writes the buffer to the variable and posts the field's change action from slot 40.
		Utils.setString(getString(4), inputBuffer.toString());
		// broadcast this change for as soon as it occurs.
		EventQueue.post(getValue(40));
	}

	public void leaveInput()
	{
		// Ends editing for the whole form before it is refreshed.
		form.editing = false;

		form.onShow();

		// broadcast this value because the user is leaving this field.
		EventQueue.post(getValue(40));
	}

	public boolean isActionable() 
	{
		// True when the item has an action in slot 11 or is an input field (type 5) or a toggle
		// (type 2 or 7).
		return (null != getValue(11)) || 
			(5 == type) ||
			(2 == type) ||
			(7 == type);
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		style = (this.selected) ? (Element)getValue(18) : (Element)getValue(17);
	}

	public Component findByAttr(int attr, String contents)
	{
		// Depth-first search starting with this item; null contents find nothing.
		return (null == contents) ? null : findIn(this, attr, contents);
	}

	public Component findIn(Component parent, int attr, String contents)
	{
		if (contents.equals(parent.getString(attr)))
		{
			return parent;
		}

		Component[] children = (Component[])parent.getValue(48);
		if (null != children)
		{
			// Children are searched last to first, and only after collectChildren has filled slot
			// 48, so with duplicates the match in the last subtree wins.
			for (int i = children.length-1; i >= 0; i--)
			{
				Component found = findIn(children[i],attr,contents);
				if (null != found)
				{
					return found;
				}
			}
		}

		return null;
	}
}
