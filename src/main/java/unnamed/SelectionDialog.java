/*
 * Shows a one-line summary of a choice as a form item and, on certain keys, opens an OptionList
 * screen that holds the options. Commands picked on that list come back through showScreen because
 * the dialog registers itself as the list's listener. Ok writes the chosen text or texts into
 * label and returns to the owning form. In selectionMode 1 extra select-all and deselect-all
 * commands appear, Ok copies the per-item states into selected, and Cancel pushes that copy back
 * into the list. Any other command is passed on to listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectionDialog extends DisplayItem implements ScreenHost {

    /**
     * The screen opened from getPreferredWidth; its option data, selection and commands are all
     * read back through this reference.
     */
    public OptionList list = null;
    private TextButton cancelItem = null;
    private TextButton selectAllItem = null;
    private TextButton deselectAllItem = null;
    public Vector wrappedLines;
    /**
     * Per-item states saved at the last Ok in selectionMode 1; Cancel restores the list from it,
     * so unsaved toggles are dropped.
     */
    public boolean[] selected = null;

    public SelectionDialog(Form2 form, int width, String label,
                           int selectionMode) {
        // Height is exactly one system font line plus 2, which the text centring in
        // paint(Graphics, int) relies on.
        super(width, Fonts.systemFont.getHeight() + 2);
        this.focusable = true;
        this.displayable = form;

        this.focused = true;

        list = new OptionList();
        list.setHeading(label);
        list.selectionMode = selectionMode;
        // actionHandler is inherited; showScreen treats it and BaseCanvas.selectCommand alike as a
        // confirm.
        actionHandler = new TextButton("Ok", 8, 10);
        cancelItem = new TextButton("Cancel",2,10);
        list.addCommand(actionHandler);
        list.addCommand(cancelItem);
        if (selectionMode == 1) {
            selectAllItem = new TextButton("Select all",8,11);
            deselectAllItem = new TextButton("Deselect all",8,12);
            list.addCommand(selectAllItem);
            list.addCommand(deselectAllItem);
            // In selectionMode 1 the summary starts as "0" rather than empty.
            setMessage("0");
        }
        list.setListener(this);


    }

    public void setListener(ScreenHost listener) {
        this.listener = listener;
    }

    public void addItem(TextButton ac) {
        list.addCommand(ac);
    }

    private void addItem(String text,Image image) {
        list.addText(text,image);
    }

    public void addItem(String text,Object dataObj) {
        list.addImageText(null,text,dataObj,false);
    }

    public void addItem(String text) {
        // The null argument picks the (String, Image) overload, since Image is more specific than
        // Object, so plain strings go through addText with no data object.
        addItem(text, null);
    }

    public void addItems(String[] arr) {
        if (arr!=null)
        for (int i = 0; i < arr.length; i++) {
            addItem(arr[i]);
        }
    }

    public Object getSelectedObject() {
        // A negative index means nothing is selected, so null is returned instead of reading item
        // data.
        if (list.getSelectedIndex()<0)
            return null;

        return list.getItemData(list.getSelectedIndex());
    }

    public void clearItems() {
        list.clear();
    }

    public String getSelectedValue() {
        return list.getSelectedTexts();
    }

    public void setSelection(boolean[] selected) {
        // Has no effect outside selectionMode 1.
        if (list.selectionMode == 1) {
            list.setSelection(selected);
        }
    }

    public void setMessage(String label) {
        this.label = label;
    }

    public void paint(Graphics g) {

        DrawUtil.fillRoundBox(g,
                0,0,
                width,height,
                5,
                ColorTheme.shadowColor,
                ColorTheme.buttonTextColor);
        g.setColor(ColorTheme.textColor);

        g.drawRoundRect(0,0,
                width,height,5,5);
        if (!focused) {
            paint(g, 0x7f7f7f);
        } else {
            paint(g, ColorTheme.dividerColor);
        }

    }

    public void paintFocus(Graphics g) {
        g.setColor(ColorTheme.labelColor);
        g.fillRoundRect(0,0,
                width,height,5,5);

        g.setColor(ColorTheme.highlightColor);
        g.drawRoundRect(0, 0, width, height, 5, 5);
        g.drawRect(1, 1, width-2, height-2);

        if (!focused) {
            paint(g, 0x7f7f7f);
        } else {
            paint(g, ColorTheme.dividerColor);
        }

    }

    /**
     * Wraps label to width minus height and draws only the first line, adding "..." when wrapping
     * gave more than one line; with height = font height + 2 the text sits 1 pixel from the top.
     * An empty label leaves just the button drawn.
     */
    public void paint(Graphics g,int textColor) {
        DrawUtil.drawSortButton(g,0,0,width,height,false);
        if (!"".equals(label)) {
            g.setColor(textColor);
            g.setFont(Fonts.systemFont);
            wrappedLines = TextUtil.wrapText(label, width-height, Fonts.systemFont);
            if (wrappedLines.size() > 1) {
                g.drawString(new StringBuffer().append((String) wrappedLines.elementAt(0)).append("...").toString(), 5, (height - Fonts.systemFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString((String) wrappedLines.elementAt(0), 5, (height - Fonts.systemFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

            }
        }
    }

    public void showScreen(TextButton item, Displayable caller) {
        if (item.equals(actionHandler) ||
                item.equals(BaseCanvas.selectCommand)) {

            if (list.selectionMode == 1)
                confirm(String.valueOf(list.getSelectedTexts().replace('|',',')));
            else {

                confirm(list.getItemText(list.getSelectedIndex()));
            }

            // The owning style is told of the change only after label and selected are updated.
            if (style.getBitmap()!=null) {

                style.getBitmap().onItemChanged(this);
            }
        } else if (item.equals(cancelItem)) {

            confirmSelection();

        } else if (item.equals(selectAllItem)) {

            list.selectAll();

        } else if (item.equals(deselectAllItem)) {

            list.deselectAll();

        } else {

            if (listener!=null) {
                listener.showScreen(item,caller);
            }
        }
    }

    public void onSizeChanged(int width, int height) {

    }

    /**
     * While focused, codes -7, -6, -3, -2 and -1 return 200 with no action; -4, -5 and 48 to 57
     * show the list and return 100. Unfocused, every code returns 200.
     */
    public int getPreferredWidth(int keyCode, int keyStates, int timeInterval, int relatedToIndex) {
        if (focused) {
            switch (keyCode) {

                case -7:
                case -6:
                case -3:
                case -2:
                case -1:
                    return 200;

                default:
                    if (keyCode == -4 || keyCode == -3 ||
                        keyCode == -5 || (keyCode >= 48 && keyCode <= 57)) {  // numeric key

                        ScreenManager.getInstance().show(null,list);
                        return 100;
                    }
            }
        }

        return 200;
    }

    private void confirm(String value) {
        this.label = value;
        if (list.selectionMode == 1) {
            // The snapshot is reallocated only when absent or when the list size changed, then
            // refilled from the list.
            if (selected == null || selected.length!=list.size()) 
                selected = new boolean[list.size()];
                list.fillSelection(selected);
        }

        ScreenManager.getInstance().show(GridController.getScreenOwner(displayable),displayable);
    }

    private void confirmSelection() {
        if (list.selectionMode == 1) {
            // With no earlier Ok, a fresh array of false values is applied, so cancelling clears
            // every selection.
            if (selected == null)
               selected = new boolean[list.size()];

            list.setSelection(selected);
        }

        ScreenManager.getInstance().show(GridController.getScreenOwner(displayable),displayable);
    }

    /**
     * Drops the references this item holds; wrappedLines is emptied before it is let go.
     */
    public void release() {
        list = null;
        cancelItem = null;
        selectAllItem = null;
        deselectAllItem = null;
        actionHandler = null;
        cancelItem = null;
        if (wrappedLines != null) {
            wrappedLines.removeAllElements();
        }
        wrappedLines = null;
        selected = null;
    }



}
