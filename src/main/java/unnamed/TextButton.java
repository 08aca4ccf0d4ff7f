package unnamed;

/**
 * TextButton command for GUI command menu.
 */
public class TextButton {
	/**
	 * set to true when command is active.
	 */
	public boolean enabled;

	/**
	 * label shown on the command bar
	 */
	public String label;

	/**
	 * keyboard shortcut
	 */
	public int keyCode;

	/**
	 * third constructor value, stored as given
	 */
	public int maxWidth;

	/**
	 * optional hint text, displayed with 'label'.
	 */
	public String hint;

	/**
	 * Creates a new instance of TextButton
	 * @param label shown on the commandbar
	 * @param keyCode quick access button
	 * @param maxWidth stored as given
	 */
	public TextButton(String label, int keyCode, int maxWidth) {
		// The label is cut with "..." to fit 5/6 of the content width. For example, a content
		// width of 240 allows 200 pixels.
		this.label = TextUtil.fitWithSuffix(label, "...", Fonts.menuFont, (5 * Fonts.contentWidth) / 6);
		this.keyCode     = keyCode;
		this.maxWidth = maxWidth;
		hint  = null;
		enabled     = true;
	}

	/**
	 * Creates a new instance of TextButton with hint text
	 * @param label name of command
	 * @param keyCode shortcut key
	 * @param maxWidth stored as given
	 * @param hint user hint
	 */
	public TextButton(String label, int keyCode, int maxWidth, String hint) {
		this(label, keyCode, maxWidth);
		// Draw hint with []
		if ((hint != null) && !(hint.equals(""))) {
			// Null and empty hints are both stored as null, so a non-null hint always has
			// brackets.
			this.hint = "[" + hint + "]";
		} else {
			this.hint = null;
		}

		enabled = true;
	}

	/**
	 * setLabel
	 * @param l new label
	 */
	public final void setLabel(String l) {
		// Same fit rule as the constructor, so labels set later are cut alike.
		label = TextUtil.fitWithSuffix(l, "...", Fonts.menuFont, (5 * Fonts.contentWidth) / 6);
	}
}
