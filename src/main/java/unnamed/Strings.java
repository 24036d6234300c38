/*
 * Loads shared GUI resources into static fields: icons cut from one strip image, labels fetched by
 * number from a Cp1251 resource table, and XML templates from a UTF-8 table. loadAll must run
 * before getString, getRawString or getTemplate, because those read tables set during loading.
 * setOverrides fills its table through getString, so it also needs the labels loaded, and it must
 * run before getOverride.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds GUI strings and icons. */
public class Strings {
	// images
	static Image[] navIcons;
	static Image[] actionIcons;
	public static Image[] statusIcons;

	// label tables
	static String[] navLabels;
	static String[] menuLabels;
	static String okLabel, cancelLabel, backLabel, exitLabel, helpLabel, searchLabel, saveLabel, nextLabel, prevLabel;
	static String[] softKeyLabels;

	static String[] listLabels, tabLabels, buttonLabels;
	/**
	 * Starts at 12, and the static block below lowers it twice, so listLabels gets 10 slots,
	 * exactly the ten labels assigned in loadLabels.
	 */
	static int columnCount = 12;

	static {
		--columnCount;
		--columnCount;
	}

	static String fromLabel, toLabel, dateLabel, totalLabel, amountLabel, feeLabel, rateLabel, countLabel;
	static String typeLabel, idLabel, nameLabel, valueLabel;
	static String periodLabel, statusLabel, errorLabel, infoLabel;

	private static ResourceTable resourceReader;
	private static ResourceTable xmlReader;

	static void loadIcons() {
		try {
			final Image allIcons = Image.createImage(
					"/icons.png"
				);
			final int iconWidth = allIcons.getWidth();
			final int iconHeight = allIcons.getHeight();

			Image src;
			int srcWidth, srcHeight;

			// Icons are doubled when twice their height is still below the default font height.
			// For example, 10-pixel icons with a 24-pixel font become 20 pixels.
			boolean upscale = 2 * iconHeight < Theme.defaultFont.getHeight();
			if (upscale) { // X2
				srcWidth = iconWidth * 2;
				srcHeight = iconHeight * 2;

				int[] buf = new int[iconWidth * iconHeight], rgb = new int[srcWidth * srcHeight];
				src = allIcons;
				src.getRGB(buf, 0, iconWidth, 0, 0, iconWidth, iconHeight);
				// Each source pixel is copied into a 2x2 block. Alpha values survive because the
				// new RGB image is created with alpha processing on.
				for (int y = 0; y < iconHeight; y++) {
					for (int x = 0; x < iconWidth; x++) {
						int c = buf[y * iconWidth + x];
						int dx = x * 2;
						int dy = y * 2;
						rgb[dy * srcWidth + dx + 1] = c;
						rgb[dy * srcWidth + dx] = c;
						rgb[(dy + 1) * srcWidth + dx + 1] = c;
						rgb[(dy + 1) * srcWidth + dx] = c;
					}
				}
				src = Image.createRGBImage(rgb, iconWidth * 2, iconHeight * 2, true);
			}
			else { // X1
				srcWidth = iconWidth;
				srcHeight = iconHeight;
				src = allIcons;
			}

			// The strip holds square icons side by side, so the count is width divided by height.
			// A 170 by 10 strip gives 17 icons, indexes 0 to 16, which is as many as the slots
			// below use.
			int iconCount = srcWidth / srcHeight;
			Image[] inlineIcons = new Image[iconCount];
			for (int x = 0, i = 0; i < iconCount; i++, x += srcHeight) {
				inlineIcons[i] = Image.createImage(src, x, 0, srcHeight, srcHeight, Sprite.TRANS_NONE);
			}

			navIcons = new Image[9];
			int iconIndex = 0;
			navIcons[iconIndex++] = inlineIcons[0];
			navIcons[iconIndex++] = inlineIcons[1];
			navIcons[iconIndex++] = inlineIcons[2];
			navIcons[iconIndex++] = inlineIcons[3];
			navIcons[iconIndex++] = inlineIcons[4];
			navIcons[iconIndex++] = inlineIcons[5];
			// Index 6 fills two navigation slots, so navIcons has nine entries but only eight
			// distinct images.
			navIcons[iconIndex++] = inlineIcons[6];
			navIcons[iconIndex++] = inlineIcons[6];
			navIcons[iconIndex] = inlineIcons[7];

			iconIndex = 0;

			actionIcons = new Image[4];
			actionIcons[iconIndex++] = inlineIcons[8];
			actionIcons[iconIndex++] = inlineIcons[9];
			actionIcons[iconIndex++] = inlineIcons[2];
			actionIcons[iconIndex] = inlineIcons[10];

			statusIcons = new Image[6];
			statusIcons[0] = inlineIcons[11];
			statusIcons[1] = inlineIcons[12];
			statusIcons[2] = inlineIcons[13];
			statusIcons[3] = inlineIcons[14];
			statusIcons[4] = inlineIcons[15];
			statusIcons[5] = inlineIcons[16];
		}
		catch (Exception e) {
			// icons stay unset if loading fails
		}
	}

	private Strings() {
	}

	static void loadAll() throws IOException {
		// loadIcons reads Theme.defaultFont, so the theme font must be set before this call. Any
		// failure inside it is caught and leaves the icon arrays unset.
		loadIcons();
		loadLabels();
		// The condition is constant, so softKeyLabels always gets two entries.
		softKeyLabels = new String[0 != 0 ? 4 : 2];
		softKeyLabels[0] =	getString(129);
		softKeyLabels[1] = getString(130);
		loadTemplates();
	}

	/** Returns localized string by number. */
	public static String getString(int number) {
		String key = String.valueOf(number);
		String value = resourceReader.fetch(key, false);
		return value;
	}

	/** Returns localized string by number, fetched with the raw flag set. */
	public static String getRawString(int number) {
		String key = String.valueOf(number);
		String value = resourceReader.fetch(key, true);
		return value;
	}

	static void loadLabels() throws IOException {
		// The table must be loaded before the lookups below, because every getString and
		// getRawString call reads resourceReader.
		resourceReader = new ResourceTable("/s");
		resourceReader.load("Cp1251");
		// menu
		okLabel = getRawString(117);
		cancelLabel = getRawString(262);
		backLabel = getRawString(118);
		exitLabel = getRawString(119);
		helpLabel = getRawString(120);
		searchLabel = getRawString(121);
		saveLabel = getRawString(122);
		nextLabel = getString(292);
		prevLabel = getRawString(123);

		// Slot order differs from fetch order: nextLabel sits at index 6 and saveLabel at 7.
		menuLabels = new String[9];
		int iw = 0;
		menuLabels[iw++] = okLabel;
		menuLabels[iw++] = cancelLabel;
		menuLabels[iw++] = backLabel;
		menuLabels[iw++] = exitLabel;
		menuLabels[iw++] = helpLabel;
		menuLabels[iw++] = searchLabel;
		menuLabels[iw++] = nextLabel;
		menuLabels[iw++] = saveLabel;
		menuLabels[iw++] = prevLabel;

		// screen captions
		iw = 0;
		navLabels = new String[4];
		navLabels[iw++] = getString(149);
		navLabels[iw++] = getString(135);
		navLabels[iw++] = getString(288);
		navLabels[iw] = getString(136);

		// table headings
		fromLabel = getRawString(137);
		toLabel = getRawString(138);
		dateLabel = getRawString(139);
		totalLabel = getRawString(140);
		amountLabel = getRawString(257);
		feeLabel = getRawString(258);
		rateLabel = getRawString(141);
		countLabel = getRawString(142);
		typeLabel = getRawString(143);
		idLabel = getRawString(144);
		nameLabel = getString(171);
		valueLabel = getString(302);
		periodLabel = getString(304);
		statusLabel = getString(305);
		errorLabel = getString(306);
		infoLabel = getString(307);

		// totalLabel and amountLabel are left out, so ten labels fill the ten slots.
		listLabels = new String[columnCount];
		iw = 0;
		listLabels[iw++] = fromLabel;
		listLabels[iw++] = toLabel;
		listLabels[iw++] = dateLabel;
		listLabels[iw++] = feeLabel;
		listLabels[iw++] = rateLabel;
		listLabels[iw++] = countLabel;
		listLabels[iw++] = typeLabel;
		listLabels[iw++] = idLabel;
		listLabels[iw++] = nameLabel;
		listLabels[iw] = valueLabel;

		tabLabels = new String[] {
					getString(145),
					getString(146),
					getString(147),
					getString(148),
					getString(149),
					getString(150),
					getString(280),
					getString(151)
				};

		buttonLabels = new String[] {
					getRawString(152),
					getRawString(153),
					getString(154),
					getRawString(155)
				};
	}

	/** Loads XML templates. */
	public static void loadTemplates() throws IOException {
		xmlReader = new ResourceTable("/xmlTemplates");
		xmlReader.load("UTF-8");
	}

	public static String getTemplate(String keyword, boolean rawBytes) {
		return xmlReader.fetch(keyword, rawBytes);
	}

	private static Hashtable overrides;

	/**
	 * The caller's table is kept as given, not copied. A default is added only for a key the table
	 * lacks, so entries the caller set win. Each default is the localized string for the paired
	 * number; for example, key 150 gets getString(273).
	 */
	public static void setOverrides(Hashtable m) {
		overrides = m;
		putOverride(150, 273);
		putOverride(152, 274);
		putOverride(153, 275);
		putOverride(202, 276);
		putOverride(245, 291);
		putOverride(300, 277);
	}

	private static void putOverride(int key, int rawString) {
		if (! overrides.containsKey(new Integer(key))) {
			overrides.put(new Integer(key),
					getString(rawString)
				);
		}
	}

	/**
	 * Falls back to the number itself as text, so getOverride(999) with no entry returns "999".
	 */
	public static String getOverride(int rawString) {
		String value = (String)overrides.get(new Integer(rawString));
		if (value == null) {
			value = String.valueOf(rawString);
		}
		return value;
	}

}
