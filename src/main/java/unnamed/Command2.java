/*
 * Menu command with a type and a priority; the constructor and setLabel both shorten the label
 * with "..." to five sixths of the content width in the medium bold font.
 */
package unnamed;

public class Command2 {
	public String label;
	public int type;
	public int priority;
	public boolean enabled;
	public String shortLabel;
	public Command2(String label, int type, int priority) {
		this.label = StringUtil.truncateText(label, "...",
				MainCanvas.mediumBoldFont, 5*MainCanvas.contentWidth/6);
		this.type = type;
		this.priority = priority;
		this.shortLabel = null;
		this.enabled = true;
	}
	public final void setLabel(String newlabel) {
		label = StringUtil.truncateText(newlabel, "...",
				MainCanvas.mediumBoldFont, 5*MainCanvas.contentWidth/6);
	}
}
