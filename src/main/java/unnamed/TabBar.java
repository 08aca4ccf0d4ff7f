package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A horizontal bar of tabs. The "selected" tab determines what is
 * displayed on the screen.
 */
public final class TabBar extends BaseCanvas {
    /**
     * Tabs are drawn with the medium bold font, while the strip height comes from the small bold
     * font plus two pixels.
     */
    public static final Font tabFont= MainCanvas.mediumBoldFont;
    public static final int tabHeight= MainCanvas.smallBoldFont.getHeight() + 2;

    private boolean leftArrowShown= false;
    private boolean rightArrowShown= false;

    private int selectedIndex= 0;
    private int firstVisibleIndex= 0;

    private Vector tabs= new Vector(0, 1);
    public int topOffset= MainCanvas.spacing / 2;

    /**
     * Creates an empty full screen tab bar.
     */
    public TabBar() {
        setFullScreenMode(true);
        getWidth();
    }

    /**
     * Paints the selected tab's screen and the tabstrip.
     * @param g The Graphics instance.
     */
    public final void paint(Graphics g) {
        setFullScreenMode(true);
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // With no tabs nothing is painted but the black background, since there is no selected
        // owner to draw.
        if (tabs.size() > 0) {
            Tab tab= (Tab) tabs.elementAt(selectedIndex);

            // Any owner that is not a ListScreen is cast to OptionList, so another owner type
            // throws ClassCastException here.
            if (tab.owner instanceof ListScreen){
                ((ListScreen)tab.owner).paint(g);
            }else{
                ((OptionList)tab.owner).paint(g);
            }


            // The strip is drawn after the owner's screen so it stays on top of the content.
            drawTabStrip(g);
        }
    }

    /**
     * paints the tab strip itself.
     */
    private void drawTabStrip(Graphics g) {
        // Clipping to the strip area keeps the strip fill from covering the owner's screen below
        // it.
        g.setClip(0, 0, getWidth(), tabHeight + topOffset);
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), tabHeight + topOffset);
        g.translate(0, topOffset);

        if (firstVisibleIndex > 0) {
            leftArrowShown= true;
        } else {
            leftArrowShown= false;
        }
        int tabWidth= 0;

        for (int i= firstVisibleIndex; i < tabs.size(); i++) {
            tabWidth+= ((Tab) tabs.elementAt(i)).width;
        }

        // The usable strip width leaves 2/3 of tabHeight for each arrow; with tabHeight 18 that is
        // 12 pixels per side, so 24 in all.
        if (tabWidth > getWidth() - 4 * tabHeight / 3) {
            rightArrowShown= true;
        } else {
            rightArrowShown= false;
        }
        g.setColor(0xFFFFFF);
        if (leftArrowShown) {
            g.fillTriangle(tabHeight / 6 + 2, tabHeight / 2, tabHeight / 2, tabHeight / 6 + 2, tabHeight / 2, tabHeight - tabHeight / 6 - 2);
        }

        // get the selected tab dimensions (tab offset & width).
        g.setFont(tabFont);

        // c is the total width of visible tabs.
        int c= 0;

        // so is the x offset of the selected tab.
        int so= 0;

        // and sw is the width of the selected tab.
        short sw= 0;

        // i is the index into the tabs Vector.
        // dw is the width of the current tab in the loop.
        for (int i= firstVisibleIndex; i < tabs.size(); i++) {
            short dw= ((Tab) tabs.elementAt(i)).width;
            if (i == selectedIndex) {
                so= c;
                sw= dw;
            }
            // The extra pixel is the gap between tabs; the same gap is used when drawing and in
            // lastVisibleIndex, so the three loops agree.
            c+= dw + 1;

            // A tab that crosses the limit is still counted in c, so the fill reaches under the
            // right arrow area, which is painted over later.
            if (c > getWidth() - 4 * tabHeight / 3) {
                break;
            }
        }

        // draw the tab strip fill
        if (c > 0) {
            g.setColor(Colors.darkTealColor);
            int top= tabHeight - tabHeight / 2;
            // The lower half of the strip is a flat fill; the rows above it blend from blueGray at
            // the top to darkTeal.
            g.fillRect(2 * tabHeight / 3, top, c, tabHeight / 2 - 1);

            for (int y= 0; y < top; y++) {
                g.setColor(Colors.blend(Colors.blueGrayColor, Colors.darkTealColor, top - y, y));
                g.drawLine(2 * tabHeight / 3, y, 2 * tabHeight / 3 + c - 1, y);
            }

            // draw the "selection" rect
            g.setColor(Colors.titleColor);
            // If the selected tab is not reached before the break, so and sw stay 0 and a
            // zero-width selection is drawn at the strip start.
            g.fillRect(2 * tabHeight / 3 + so, 0, sw, tabHeight - 1);

            // left triangle
            g.fillTriangle(tabHeight / 3 + so, tabHeight, 2 * tabHeight / 3 + so, 2 * tabHeight / 3, 2 * tabHeight / 3 + so, tabHeight);

            // This mirrors the left triangle so the selection widens toward the bottom on both
            // sides.
            g.fillTriangle(tabHeight + so + sw, tabHeight, 2 * tabHeight / 3 + so + sw, 2 * tabHeight / 3, 2 * tabHeight / 3 + so + sw, tabHeight);

            g.setColor(0x000000);
            g.drawLine(0, tabHeight - 1, 2 * tabHeight / 3 + so - 1, tabHeight - 1);

            g.drawLine(2 * tabHeight / 3 + so + sw, tabHeight - 1, getWidth(), tabHeight - 1);
        }

        int x= 0;
        short tabw;
        // Tabs start after the space reserved for the left arrow; each translate below is undone
        // so the origin ends where it began.
        g.translate(2 * tabHeight / 3, 0);

        // i is the index into the tabs Vector.
        // tabw is the width of the current tab in the loop.
        for (int i= firstVisibleIndex; i < tabs.size(); i++) {
            g.translate(x, 0);
            tabw= ((Tab) tabs.elementAt(i)).width;
            ((Tab) tabs.elementAt(i)).draw(g, i == selectedIndex, i == selectedIndex + 1, i == selectedIndex - 1);
            // The tab that crosses the limit has already been drawn; the loop stops after it.
            if (x + tabw > getWidth() - 4 * tabHeight / 3) {
                g.translate(-x, 0);
                break;
            }
            g.translate(-x, 0);
            x= x + tabw + 1;
        }
        g.translate(-2 * tabHeight / 3, 0);

        if (rightArrowShown) {
            g.setColor(0x000000);
            // This black box hides any tab drawn under the right arrow area before the arrow is
            // drawn.
            g.fillRect(getWidth() - 2 * tabHeight / 3, 0, tabHeight / 2 + 2 * tabHeight / 3, tabHeight);
            g.setColor(0xFFFFFF);

            g.fillTriangle(getWidth() - (tabHeight / 6 + 2), tabHeight / 2, getWidth() - tabHeight / 2, tabHeight / 6 + 2, getWidth() - tabHeight / 2, tabHeight - tabHeight / 6 - 2);
        }

        // This undoes the topOffset shift from the start of the method; the clip set above is left
        // in place.
        g.translate(0, -topOffset);
    }

    /**
     * Returns the index of the last visible tab.
     */
    private int lastVisibleIndex() {
        // tabw is the width of all visible tabs.
        // sw is the width of the current tab.
        int tabw= 0, sw= 0;
        for (int i= firstVisibleIndex; i < tabs.size(); i++) {
            sw= ((Tab) tabs.elementAt(i)).width;

            if (tabw + sw > getWidth() - 4 * tabHeight / 3) {
                // Returns the tab before the first one that does not fit, but never below
                // firstVisibleIndex; a single tab wider than the strip gives firstVisibleIndex here.
                return Math.max(firstVisibleIndex, i - 1);
            }
            tabw+= sw + 1;
        }
        // If every tab from firstVisibleIndex on fits, the last tab is visible. With no tabs this
        // is -1.
        return tabs.size() - 1;
    }


    /**
     * Handles navigation events to change the currently selected tab;
     * other keys go to the selected tab's screen.
     */
    public final void keyRepeated(int key) {

        // Left and right always switch tabs; all other repeats go to the selected tab's owner.
        if (!handleNavKey(key)) {
            if (tabs.size() > 0) {

                if (((Tab) tabs.elementAt(selectedIndex)).owner instanceof ListScreen){
                    ((ListScreen)((Tab) tabs.elementAt(selectedIndex)).owner).keyRepeated(key);
                }else{
                    if (((Tab) tabs.elementAt(selectedIndex)).owner instanceof OptionList){
                        ((OptionList)((Tab) tabs.elementAt(selectedIndex)).owner).keyRepeated(key);
                    }
                }

                // The bar repaints after every forwarded key, because the owner's screen is drawn
                // inside this canvas.
                repaint();
            }
        }

    }

    /**
     * Handles navigation events to change the currently selected tab;
     * other keys go to the selected tab's screen.
     */
    public final void keyPressed(int key) {
        if (!handleNavKey(key)) {
            if (tabs.size() > 0) {
                if (((Tab) tabs.elementAt(selectedIndex)).owner instanceof ListScreen){
                    ((ListScreen)((Tab) tabs.elementAt(selectedIndex)).owner).keyPressed(key);
                }else{
                    if (((Tab) tabs.elementAt(selectedIndex)).owner instanceof OptionList){
                        ((OptionList)((Tab) tabs.elementAt(selectedIndex)).owner).keyPressed(key);
                    }
                }

                repaint();
            }
        }
    }

    /**
     * Returns true only for -3 (left) and -4 (right), so other keys go to the tab's owner.
     */
    private boolean handleNavKey(int key) {
        boolean res= false;

        // Left scroll
        if (key == -3) {

            selectedIndex= Math.max(0, selectedIndex - 1);

            if (selectedIndex < firstVisibleIndex) {
                firstVisibleIndex= selectedIndex;
            }
            res= true;
            repaint();
        }

        // Right scroll
        else if (key == -4) {

            // With no tabs this sets selectedIndex to -1.
            selectedIndex= Math.min(tabs.size() - 1, selectedIndex + 1);
            if (selectedIndex < firstVisibleIndex) {

                firstVisibleIndex= selectedIndex;
            }
            // firstVisibleIndex moves right until the selected tab fits. This depends on
            // lastVisibleIndex growing as firstVisibleIndex rises.
            while (selectedIndex > lastVisibleIndex()) {

                firstVisibleIndex++ ;
            }
            res= true;
            repaint();
        }
        return res;
    }
}
