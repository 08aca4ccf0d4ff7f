package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Options dialog shown as a one-line panel; activating it opens an OptionList, and Ok or Cancel
 * returns to the owning screen with the chosen labels as the panel text.
 */
public final class ChoiceDialog extends Panel implements DisplayListener {

    /**
     * Last confirmed checked states for style 1; Cancel copies them back into the form so
     * unconfirmed toggles are discarded.
     */
    public boolean checked[];

    public OptionList form;

    private Command2 cancelCommand;

    private Command2 selectAllCommand;

    private Command2 deselectAllCommand;

    public Vector wrappedLines;

    public ChoiceDialog(ListScreen ctrl, int width, String message, int style) {
        // Panel height is one default-font line plus 2 pixels of padding.
        super(width, MainCanvas.defaultFont.getHeight() + 2);
        checked = null;
        form = null;
        cancelCommand = null;
        selectAllCommand = null;
        deselectAllCommand = null;

        closable = true;
        displayable = ctrl;
        active = true;

        // Create the options form
        form = new OptionList();

        form.setTitle(message);
        form.style = style;
        // Create form-wide 'Ok' and 'Cancel' commands.
        okCommand = new Command2("Ok", 8, 10);
        cancelCommand = new Command2("Cancel", 2, 10);
        form.addItem(okCommand);
        form.addItem(cancelCommand);

        // Multi-select lists also get 'Select all' and 'Deselect all'.
        if (style == 1) {
            selectAllCommand = new Command2("Select all", 8, 11);
            deselectAllCommand = new Command2("Deselect all", 8, 12);
            form.addItem(selectAllCommand);
            form.addItem(deselectAllCommand);
            // A multi-select dialog starts with "0" as its text until the first confirm.
            setMessage("0");
        }

        // Attach this dialog as the form's listener.
        form.setListener(this);
    }

    /**
     * add a new option with an icon
     *
     * @param label Label for this option.
     * @param icon  Icon for this option.
     */
    private void addImageItem(String label, Image icon) {
        form.addItem(label, icon);
    }

    /**
     * @param labels A list of textual labels for options.
     */
    public final void addItems(String[] labels) {
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                addImageItem(labels[i], null);
            }
        }
    }

    private void setMessage(String s) {
        text = s;
    }

    public final void paint(Graphics g) {
        WidgetPainter.fillSplitRect(g, 0, 0, width, height, 5, Colors.darkTealColor, Colors.blueGrayColor);

        // draw the border around the textbox
        g.setColor(Colors.headerColor);
        g.drawRoundRect(0, 0, width, height, 5, 5);

        if (!active) {
            // draw the text in gray
            paintWithLevel(g, 0x7f7f7f);
        } else {
            paintWithLevel(g, Colors.titleTextColor);
        }

    }

    public final void paintBordered(Graphics g) {
        // draw the solid background
        g.setColor(Colors.titleColor);
        g.fillRoundRect(0, 0, width, height, 5, 5);

        // draw the border around the textbox
        g.setColor(Colors.highlightColor);
        g.drawRoundRect(0, 0, width, height, 5, 5);
        g.drawRect(1, 1, width - 2, height - 2);

        if (!active) {
            // draw the text in gray
            paintWithLevel(g, 0x7f7f7f);
        } else {
            paintWithLevel(g, Colors.titleTextColor);
        }
    }

    public final void paintWithLevel(Graphics g, int color) {
        WidgetPainter.drawCollapseButton(g, 0, 0, width, height, false);

        // An empty text skips drawing entirely, so wrappedLines keeps the previous wrap.
        if (!"".equals(text)) {
            g.setColor(color);
            g.setFont(MainCanvas.defaultFont);
            // wordwrap the text
            wrappedLines = StringUtil.wrapText(text, width - height, MainCanvas.defaultFont);
            // if we have more than one lines of text then
            // draw only the first and add "..." to it
            if (wrappedLines.size() > 1) {
                // draw the title
                g.drawString(wrappedLines.elementAt(0) + "...", 5, (height - MainCanvas.defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                // draw the title
                g.drawString((String) wrappedLines.elementAt(0), 5, (height - MainCanvas.defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void onScreenChanged(Command2 command, Displayable screen) {
        // The canvas select command confirms the same way as Ok.
        if (command.equals(okCommand) || command.equals(BaseCanvas.cmdSelect)) {
            if (form.style == 1) {

                String subject = form.getCheckedLabels();

                // Checked labels come back joined by '|'; they are shown comma separated, so a
                // label that itself holds '|' also appears split.
                subject = subject.replace('|', ',');

                confirm(String.valueOf(subject));

            } else {
                // Single-choice style confirms the label at the selected index.
                confirm(form.getItemLabel(form.getSelectedIndex()));
            }
        } else if (command.equals(cancelCommand)) {
            cancel();
        } else if (command.equals(selectAllCommand)) {
            form.selectAll();
        } else if (command.equals(deselectAllCommand)) {
            form.deselectAll();
        } else if (menu != null) {
            // Commands this dialog does not own go to the attached menu, if any.
            menu.onScreenChanged(command, screen);
        }
    }

    public final void onEvent(int eventId, int param) {

    }

    /**
     * Returns 200 when the key is ignored and 100 after it opens the form; the first and third
     * parameters are not used.
     */
    public final int preferredWidth(int direction, int extentHeight, int random) {
        if (!active) {
            return 200;
        }

        switch (direction) {
            case -7:
            case -6:
            case -3:
            case -2:
            case -1:
                return 200;
            default:
                // Only -5, -4 and the digit keys '0' to '9' (48 to 57) open the form; -3 was
                // already returned above, so its test here never matches.
                if (direction != -5 && direction != -3 && direction != -4 && (direction < 48 || direction > 57)) {
                    return 200;
                }
                // pop up the form
                MainCanvas.display.setCurrent(form);
                return 100;
        }

    }

    private void confirm(String subject) {
        text = subject;
        if (form.style == 1) {
            // The array is reallocated when the option count has changed since the last confirm,
            // so it always matches form.size().
            if (checked == null || checked.length != form.size()) {
                checked = new boolean[form.size()];
            }
            // Store the new checked states in our persistent array.
            form.getCheckedStates(checked);
        }
        MainCanvas.display.setCurrent(displayable);
    }

    private void cancel() {
        if (form.style == 1) {
            // Before any confirm, cancel restores an all-false array, clearing every check.
            if (checked == null) {
                checked = new boolean[form.size()];
            }
            // Restore the previous checked states.
            form.setCheckedStates(checked);
        }
        // Both exits return to the ListScreen given to the constructor.
        MainCanvas.display.setCurrent(displayable);
    }

}
