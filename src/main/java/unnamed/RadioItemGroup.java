/*
 * Draws a labelled group of radio options as one LayoutItem: the label text on top, then one row
 * per option with a circle and its text. focusIndex marks the row under the cursor and
 * selectedIndex the chosen row. preferredWidth moves the focus on key codes and copies it to the
 * selection. The height grows with each addItem, and getItemBounds recomputes each row's position
 * from the rows above it. paintBordered and paintFocused set one-shot flags that the next paint
 * uses and then clears.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RadioItemGroup extends LayoutItem {
    private Vector items;
    private final TextBlock label4;
    private int selectedIndex = 0;
    private int focusIndex = 0;
    private Vector states;
    private boolean pressed = false;
    private boolean highlight = false;
    /**
     * Widest option text in mediumBoldFont; sets the width of the capsule drawn behind the focused
     * row.
     */
    private int labelWidth = 0;

    public RadioItemGroup(String label, int width, int spacing) {
        this.items = new Vector(0, 1);
        this.label4 = new TextBlock(label, width);
        this.width = width;
        this.height = this.label4.height;
        this.spacing = spacing;
        this.states = new Vector(0, 1);
        this.selected = true;
    }

    /**
     * Null or empty text throws NullPointerException. Text wraps to the width less a 10-pixel
     * indent and a 24-pixel circle column. Each row adds at least 24 to the height, so a 15-pixel
     * text still adds 24.
     */
    public final void addItem(String text) throws NullPointerException {
        if (text != null && !text.equals("")) {
            this.labelWidth = Math.max(MainCanvas.mediumBoldFont.stringWidth(text), this.labelWidth);
            TextBlock item = new TextBlock(text, this.width - 10 - 24);
            this.items.addElement(item);
            this.states.addElement("false");
            this.height += Math.max(24, item.height);
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Returns the selected option's text only when spacing is 0 and at least one option exists;
     * otherwise returns the empty string.
     */
    public final String getSelectedValue() {
        String value = "";
        if (this.spacing == 0 && this.items.size() > 0) {
            value = ((TextBlock)this.items.elementAt(this.selectedIndex)).text;
        }

        return value;
    }

    /**
     * Keys -2 and -1 move the focus by one row and -5 selects the focused row; other keys change
     * nothing. Returns 300 when a move runs past an end and the focus is clamped back, else 100.
     * Example: three rows, focus 2, key -2: focus becomes 3, is clamped to 2, and 300 is returned.
     */
    public final int preferredWidth(int keyCode, int bottomImageWidth, int canvasRightWidth) {
        int result = 100;
        // Move down
        if(keyCode == -2 && this.focusIndex < this.items.size()) {
            this.focusIndex++;
            if(this.focusIndex > this.items.size() - 1) {
                this.focusIndex = this.items.size() - 1;
                result = 300;
            }
        // Move Up
        } else if(keyCode == -1 && this.focusIndex > -1){
            this.focusIndex--;
            if(this.focusIndex < 0) {
                this.focusIndex = 0;
                result = 300;
            }
        // Select
        } else if(keyCode == -5 && this.focusIndex > -1 && this.focusIndex < this.items.size()){
            this.selectedIndex = this.focusIndex;
        }
        
        return result;
    }

    /**
     * Row origin relative to the item: x is fixed at 10, and y starts 3 below the label and adds
     * max(24, height) for each earlier row. Example: label 20, rows of 15 and 30, so row 2 starts
     * at 23 + 24 + 30 = 77. An out-of-range index gives null.
     */
    private Bounds getItemBounds(int index) {
        Bounds bounds = null;
        if (index >= 0 && index < this.items.size()) {
            LayoutItem item;
            int itemWidth = (item = (LayoutItem)this.items.elementAt(index)).width;
            int itemHeight = item.height;
            bounds = new Bounds(10, this.label4.height + 3, itemWidth, itemHeight);

            for(int previous = 0; previous < index; ++previous) {
                LayoutItem previousItem;
                bounds.top += Math.max(24, (previousItem = (LayoutItem)this.items.elementAt(previous)).height);
            }
        }

        return bounds;
    }

    public final void paintWithLevel(Graphics g, int level) {
        this.paint(g);
    }

    public final void paint(Graphics g) {
        this.label4.paint(g);

        for(int index = 0; index < this.items.size(); ++index) {
            Bounds bounds = this.getItemBounds(index);
            g.translate(bounds.left, bounds.top);
            if(index == this.focusIndex) {
                g.setColor(Colors.borderColor);
            } else {
                g.setColor(Colors.focusColor);
            }

            g.drawRoundRect(-1, -1, 13, 13, 12, 12);
            if(index == this.selectedIndex) {
                g.fillRoundRect(2, 2, 8, 8, 8, 8);
            }

            g.translate(24, 0);
            TextBlock item = (TextBlock)this.items.elementAt(index);
            if(index == this.focusIndex && this.pressed) {
                if(this.highlight) {
                    WidgetPainter.fillCapsule(g, -6, -3, this.labelWidth + 12, item.height + 6);
                }

                item.paintWithLevel(g, Colors.borderColor);
            } else {
                item.paint(g);
            }

            g.translate(-bounds.left - 24, -bounds.top);
        }

        // Clearing the flags makes the pressed look last for one paint only.
        this.pressed = false;
        this.highlight = false;
    }

    public final void paintBordered(Graphics g) {
        this.pressed = this.highlight = true;
        this.paint(g);
    }

    /**
     * pressed true with highlight false draws the focused text in borderColor without the capsule.
     */
    public final void paintFocused(Graphics g) {
        this.pressed = !(this.highlight = false);
        this.paint(g);
    }

    /**
     * Reports the top of the focused row, falling back to the inherited value when focusIndex is
     * out of range.
     */
    public final int getBaseline() {
        int baseline = super.getBaseline();
        Bounds bounds;
        if((bounds = this.getItemBounds(this.focusIndex)) != null) {
            baseline = bounds.top;
        }

        return baseline;
    }

    public final int getHeight2() {
        int bottom = super.getHeight2();
        Bounds bounds;
        if((bounds = this.getItemBounds(this.focusIndex)) != null) {
            bottom = bounds.top + bounds.width;
        }

        return bottom;
    }
}
