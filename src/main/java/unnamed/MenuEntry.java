/*
 * Plain holder for a menu entry's kind and text fields, all filled by the constructor.
 */
package unnamed;

public final class MenuEntry {

	public int kind;
	public String title, detail, link, summary, note;
	
	public MenuEntry(int kind, String title, String type, String detail, String link, String summary, String note) {
		this.kind = kind;
		this.title = title;
		this.detail = detail;
		this.link = link;
		// Stored as returned by StringUtil.formatHttpDate, not as passed in.
		this.summary = StringUtil.formatHttpDate(summary);
		this.note = note;
	}
}
