/*
 * Holds one shared, mutable colour palette as static fields that drawing code can read directly.
 * applyTheme overwrites that palette with one of several hard-coded sets. dimColor and blendColor
 * do per-channel arithmetic on packed 0xAARRGGBB ints. Palette values are written as 0xRRGGBB, so
 * their alpha byte is zero. Because the fields are static, a theme change is seen by every reader
 * at once, and nothing is restored when the theme changes again.
 */
package unnamed;

public final class ColorThemes {
	public static int alphaLevel = 0x3C;
	public static int backColor = 0xFFFFFF;
	/**
	 * Fields without an initializer stay 0, which is black, until applyTheme runs one of the theme
	 * methods.
	 */
	public static int mainColor;
	public static int lineColor;
	public static int gridColor;
	public static int shadowColor;
	public static int accentColor;
	public static int highlightColor;
	public static int selectionColor;
	public static int pressedColor;
	public static int focusColor;
	public static int lightTextColor;
	public static int darkTextColor;
	public static int hintColor;
	/**
	 * These initial values are the same ones applyDefault assigns, so the panel and title look
	 * like the default theme even before any theme is applied.
	 */
	public static int panelColor = 0x031113;
	public static int headerColor;
	public static int titleColor = 0x88B1BF;
	public static int linkColor;
	public static int fieldColor;
	public static int fieldBorder;
	public static int listColor;
	public static int fieldBackColor;
	public static int fieldTextColor;
	public static int fieldHighlight;

	// Card colors
	public static int cardColor;
	public static int cardBorder;
	public static int cardAccent;
	public static int cardShadow;
	public static int alertColor;

	/**
	 * Fixed colours that no theme method changes, built with rgb so their alpha byte is zero.
	 */
	public static final int amberColor = rgb(0xFF, 0xC8, 0x00);
	public static final int yellowColor = rgb(0xFF, 0xE1, 0x00);
	public static final int greyColor = rgb(0x64, 0x64, 0x64);
	public static final int lightGreenColor = rgb(0xB8, 0xFF, 0x76);

	// Chip colors
	public static int chipBackground;
	public static int chipText;
	public static int chipBorder;
	public static int chipShadow;
	public static int chipHighlight;

	// Tab colors
	public static int tabBackground;
	public static int tabBorder;
	public static int tabText;

	private ColorThemes() {
	}

	/**
	 * Packs three channels as 0xRRGGBB with no masking, so each argument must be in 0..255 or its
	 * extra bits spill into the next channel; rgb(0xFF, 0xC8, 0x00) gives 0xFFC800.
	 */
	public static int rgb(int r, int g, int b) {
		return ((r << 8 | g) << 8 | b);
	}

	// Scales each RGB channel by percent, keeping the alpha byte
	public static final int dimColor(int color, int percent) {
		// Each channel is shifted down, masked to 8 bits, multiplied by percent, divided by 100
		// and clamped to 0..255. Percent above 100 therefore saturates at 0xFF, and a negative
		// percent gives 0. For example, dimColor(0x8888FF, 50) gives 0x44, 0x44 and 0x7F
		// (255*50/100 = 127), so 0x44447F.
		return (color & 0xFF000000) | (Math.max(0, Math.min(0xFF, (((color >> 16) & 0xFF) * percent) / 100)) << 16)
				| (Math.max(0, Math.min(0xFF, (((color >> 8) & 0xFF) * percent) / 100)) << 8)
				| (Math.max(0, Math.min(0xFF, ((color & 0xFF) * percent) / 100)));
	}

	// Weighted average of two ARGB colors
	public static final int blendColor(int c1, int c2, int w1, int w2) {
		// w1 + w2 must not be zero, because the integer division below would then throw
		// ArithmeticException; the weights only need to be relative.
		int sum = w1 + w2;
		// Unlike dimColor, alpha is averaged too. For example, blending 0x000000 and 0xFFFFFF with
		// weights 1 and 3 gives 255*3/4 = 191 per colour channel, so 0xBFBFBF. The alpha stays 0
		// because both inputs have zero alpha.
		return (Math.max(0, Math.min(0xFF, (((c1 >> 24) & 0xFF) * w1 + ((c2 >> 24) & 0xFF) * w2) / sum)) << 24)
				| (Math.max(0, Math.min(0xFF, (((c1 >> 16) & 0xFF) * w1 + ((c2 >> 16) & 0xFF) * w2) / sum)) << 16)
				| (Math.max(0, Math.min(0xFF, (((c1 >> 8) & 0xFF) * w1 + ((c2 >> 8) & 0xFF) * w2) / sum)) << 8)
				| Math.max(0, Math.min(0xFF, ((c1 & 0xFF) * w1 + (c2 & 0xFF) * w2) / sum));
	}

	/**
	 * The name is trimmed and compared case-insensitively, so " blue BIRD " selects Blue bird. Any
	 * unmatched name, including an empty one, falls through to applyDefault. A null name throws
	 * NullPointerException at trim. Every theme method assigns the same set of fields, all except
	 * alphaLevel, so the previous theme leaves nothing behind in them.
	 */
	public static void applyTheme(String theme) {
		if (theme.trim().equalsIgnoreCase("Grid oliva")) {
			applyGridOliva();
		} else if (theme.trim().equalsIgnoreCase("Frozen shine")) {
			applyFrozenShine();
		} else if (theme.trim().equalsIgnoreCase("Red wine")) {
			applyRedWine();
		} else if (theme.trim().equalsIgnoreCase("Green apple")) {
			applyGreenApple();
		} else if (theme.trim().equalsIgnoreCase("Blue bird")) {
			applyBlueBird();
		} else if (theme.trim().equalsIgnoreCase("Grid cookie")) {
			applyGridCookie();
		} else {
			applyDefault();
		}
	}

	/**
	 * Sets the Grid cookie palette.
	 */
	private static void applyGridCookie() {
		mainColor = 0x8888FF;
		// mainColor must already be assigned here, because backColor is derived from it: 0x8888FF
		// dimmed to 50% is 0x44447F.
		backColor = ColorThemes.dimColor(ColorThemes.mainColor, 50);
		headerColor = 0xFC9A04;
		lineColor = 0xAAAAAA;
		gridColor = 0xEEEEEE;
		shadowColor = 0x886622;
		accentColor = 0xDAAE57;
		highlightColor = 0xCCB28C;
		selectionColor = 0xB4885B;
		pressedColor = 0xA47034;
		focusColor = 0x844A04;
		lightTextColor = 0xFFFFFF;
		darkTextColor = 0x808080;
		hintColor = 0xDAAE57;
		panelColor = 0xCC8E5C;
		titleColor = 0x000000;
		linkColor = 0xFFFFFF;

		fieldBackColor = 0xFCCA64;
		fieldTextColor = 0x000000;
		fieldHighlight = 0x000000;
		// fieldColor copies fieldBackColor after that has been assigned above, so the two stay
		// equal in this theme.
		fieldColor = fieldBackColor;
		fieldBorder = 0x000000;
		listColor = 0xFFEECC;

		tabBackground = 0xFFFFFF;
		tabBorder = 0xBBBBBB;
		cardColor = 0xEEEEEE;
		cardBorder = 0xEEEEEE;
		cardAccent = 0x886622;
		cardShadow = 0x884411;
		alertColor = 0xFF0000;

		// Chip colors
		chipBackground = 0xFFFFFF;
		chipText = 0xC1C0BB;
		chipBorder = 0x926D40;
		chipShadow = 0x522A11;
		chipHighlight = 0xB88653;
		tabText = 0x000000;
	}

	/**
	 * Sets the Blue bird palette, which shares mainColor, backColor, line, grid, shadow and card
	 * values with Grid cookie.
	 */
	private static void applyBlueBird() {
		mainColor = 0x8888FF;
		// Same derivation as in Grid cookie, giving 0x44447F.
		backColor = ColorThemes.dimColor(ColorThemes.mainColor, 50);
		headerColor = 0x41C3FD;
		lineColor = 0xAAAAAA;
		gridColor = 0xEEEEEE;
		shadowColor = 0x886622;
		accentColor = 0x41C3FD;
		highlightColor = 0xC7E4EC;
		selectionColor = 0x76A6BA;
		pressedColor = 0x4990AA;
		focusColor = 0x045A83;
		lightTextColor = 0xFFFFFF;
		darkTextColor = 0x808080;
		hintColor = 0xBCDEE5;
		panelColor = 0x8CA6B4;
		titleColor = 0x000000;
		linkColor = 0xFFFFFF;

		fieldBackColor = 0xDCF4F6;
		fieldTextColor = 0x000000;
		fieldHighlight = 0xFFFFFF;
		fieldColor = fieldBackColor;
		fieldBorder = 0X000000;
		listColor = 0x99C6E1;

		tabBackground = 0xFFFFFF;
		tabBorder = 0xBBBBBB;
		cardColor = 0xEEEEEE;
		cardBorder = 0xEEEEEE;
		cardAccent = 0x886622;
		cardShadow = 0x884411;
		alertColor = 0xFF0000;

		// Chip colors
		chipBackground = 0xFFFFFF;
		chipText = 0x73B5CF;
		chipBorder = 0x3D6275;
		chipShadow = 0x143A51;
		chipHighlight = 0x3E86AE;
		tabText = 0x000000;
	}

	/**
	 * Sets the Grid oliva palette. Here backColor is a literal rather than derived from mainColor.
	 */
	private static void applyGridOliva() {
		mainColor = 0xFF0000;
		backColor = 0xFFAFA8;
		headerColor = 0x9B9B33;
		lineColor = 0xAAAAAA;
		gridColor = 0xEEEEEE;
		shadowColor = 0x886622;
		accentColor = 0x889999;
		highlightColor = 0xF1F6D8;
		selectionColor = 0xBBC29F;
		pressedColor = 0xABB28F;
		focusColor = 0x979F82;
		lightTextColor = 0x000000;
		darkTextColor = 0x808080;
		hintColor = 0x73A197;
		panelColor = 0xFFFFD4;
		titleColor = 0x000000;
		linkColor = 0xFF0000;

		fieldBackColor = 0xD4DEB7;
		fieldTextColor = 0x000000;
		fieldHighlight = 0x000000;
		fieldColor = fieldBackColor;
		fieldBorder = 0x000000;
		listColor = 0xFFEECC;

		tabBackground = 0xFFFFFF;
		tabBorder = 0xBBBBBB;
		cardColor = 0xEEEEEE;
		cardBorder = 0xEEEEEE;
		cardAccent = 0x886622;
		cardShadow = 0x884411;
		alertColor = 0xFF0000;

		// Chip colors
		chipBackground = 0;
		chipText = 0xEFF4B2;
		chipBorder = 0xB0C088;
		chipShadow = 0x7EA056;
		chipHighlight = 0x4A8A39;
		tabText = 0x000000;
	}

	/**
	 * Sets the Green apple palette.
	 */
	private static void applyGreenApple() {
		mainColor = 0x8888FF;
		// Derived from mainColor as in the other themes that use 0x8888FF, so it must come after
		// the mainColor assignment.
		backColor = ColorThemes.dimColor(ColorThemes.mainColor, 50);
		headerColor = 0xBBEE88;
		lineColor = 0x000000;
		gridColor = 0xDFDFDF;
		shadowColor = 0x000000;
		accentColor = 0xBBEE88;
		highlightColor = 0xACFF00;
		selectionColor = 0x91FF00;
		pressedColor = 0x63FE02;
		focusColor = 0x019A00;
		lightTextColor = 0x000000;
		darkTextColor = 0x000000;
		hintColor = 0xBBEE88;
		panelColor = 0xDDFFCC;
		titleColor = 0x000000;
		linkColor = 0x0000FF;

		fieldBackColor = 0x63FE02;
		fieldTextColor = 0x000000;
		fieldHighlight = 0x0000FF;
		fieldColor = fieldBackColor;
		fieldBorder = 0x000000;
		listColor = 0x91FF00;

		tabBackground = 0xFFFFFF;
		tabBorder = 0x88B1BF;
		cardColor = 0xFAFAFA;
		cardBorder = 0xC8C8C8;
		cardAccent = 0x834E1A;
		cardShadow = 0x969632;
		alertColor = 0xFF0000;

		// Chip colors
		chipBackground = 0xFFFFFF;
		chipText = 0xC1C2BA;
		chipBorder = 0x538C3D;
		chipShadow = 0x266111;
		chipHighlight = 0x95D171;
		tabText = 0x000000;
	}

	/**
	 * Sets the Red wine palette.
	 */
	private static void applyRedWine() {
		mainColor = 0x8888FF;
		backColor = ColorThemes.dimColor(ColorThemes.mainColor, 50);
		headerColor = 0xE5C6C6;
		lineColor = 0x000000;
		gridColor = 0xDFDFDF;
		shadowColor = 0x000000;
		accentColor = 0xD1D5E0;
		highlightColor = 0xE5C6C6;
		selectionColor = 0xCE5E5E;
		pressedColor = 0xB30000;
		focusColor = 0xE90000;
		lightTextColor = 0xFFFFFF;
		darkTextColor = 0x000000;
		hintColor = 0x888888;
		panelColor = 0xF0474A;
		titleColor = 0x000000;
		linkColor = 0x0000FF;

		fieldBackColor = 0xEE7171;
		fieldTextColor = 0x000000;
		fieldHighlight = 0x0000FF;
		fieldColor = fieldBackColor;
		fieldBorder = 0x000000;
		listColor = 0xE90000;

		tabBackground = 0xFFFFFF;
		tabBorder = 0x88B1BF;
		cardColor = 0xFAFAFA;
		cardBorder = 0xC8C8C8;
		cardAccent = 0x834E1A;
		cardShadow = 0x969632;
		alertColor = 0xFF0000;

		// Chip colors
		chipBackground = 0;
		// The chip colours reuse the highlight, selection, pressed and focus values assigned
		// earlier in this method, so those lines must stay above these.
		chipText = highlightColor;
		chipBorder = selectionColor;
		chipShadow = pressedColor;
		chipHighlight = focusColor;
		tabText = 0x000000;
	}

	/**
	 * Sets the Frozen shine palette, where lightTextColor is black and darkTextColor is white.
	 */
	private static void applyFrozenShine() {
		mainColor = 0xFF0000;
		backColor = 0xFFAFA8;
		headerColor = 0x99BDCD;
		lineColor = 0x000000;
		gridColor = 0x444444;
		shadowColor = 0xDFDFDF;
		accentColor = 0x668899;
		highlightColor = 0xF0F3F4;
		selectionColor = 0xC7D3D9;
		pressedColor = 0xA3BBC0;
		focusColor = 0xB6DCC8;
		lightTextColor = 0x000000;
		darkTextColor = 0xFFFFFF;
		hintColor = 0xDDECF3;
		panelColor = 0xCAE6F2;
		titleColor = 0x11004D;
		linkColor = 0xFF0000;

		fieldBackColor = 0xB2D8EA;
		fieldTextColor = 0x000000;
		fieldHighlight = 0xFFFFFF;
		fieldColor = fieldBackColor;
		fieldBorder = 0x11004D;
		listColor = 0xDDEEFF;

		tabBackground = 0xFFFFFF;
		tabBorder = 0x88B1BF;
		cardColor = 0xFFFFFF;
		cardBorder = 0xC8C8C8;
		cardAccent = 0x834E1A;
		cardShadow = 0x969632;
		alertColor = 0xFF0000;

		// Chip colors
		chipBackground = 0xFFFFFF;
		chipText = 0xC0D9E7;
		chipBorder = 0x699AB5;
		chipShadow = 0x2A6686;
		chipHighlight = 0x316C8C;
		tabText = 0x000000;
	}

	/**
	 * The fallback palette for unrecognised names. Its panel and title values match the field
	 * initializers.
	 */
	private static void applyDefault() {
		mainColor = 0xFF0000;
		backColor = 0xFFAFA8;
		headerColor = 0x3D5C6E;
		lineColor = 0x000000;
		gridColor = 0xDFDFDF;
		shadowColor = 0x000000;
		accentColor = 0x88B1BF;
		highlightColor = 0x949494;
		selectionColor = 0x545454;
		pressedColor = 0x052023;
		focusColor = 0x00343D;
		lightTextColor = 0xFFFFFF;
		darkTextColor = 0x000000;
		hintColor = 0x0C4045;
		panelColor = 0x031113;
		titleColor = 0x88B1BF;
		linkColor = 0xFFFFFF;

		fieldBackColor = 0xB2D8EA;
		fieldTextColor = 0x000000;
		fieldHighlight = 0xFFFFFF;
		fieldColor = fieldBackColor;
		fieldBorder = 0xFFFFFF;
		listColor = 0x444444;

		tabBackground = 0xFFFFFF;
		tabBorder = 0x88B1BF;
		cardColor = 0xFAFAFA;
		cardBorder = 0xC8C8C8;
		cardAccent = 0x834E1A;
		cardShadow = 0x969632;
		alertColor = 0xFF0000;

		// Chip colors
		chipBackground = 0xFFFFFF;
		chipText = 0xB0C9D7;
		chipBorder = 0x598AA5;
		chipShadow = 0x1A5676;
		chipHighlight = 0x316C8C;
		tabText = 0xFFFFFF;
	}
}
