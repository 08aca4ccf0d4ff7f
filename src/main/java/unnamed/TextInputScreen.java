/*
 * Shows a title block above a one-line box holding the current text and, on certain keys, fills a
 * MIDP TextBox and makes it current for editing. The TextBox reports to commandAction, which trims
 * the entry, strips separators, stores it through setText and returns to the owning form. Stored
 * text is shown fitted to width minus 10 with a "..." suffix; in the 65536 case it is shown as
 * asterisks and the box is emptied before each edit. Commands this class does not handle go, after
 * the text is saved, to an optional second CommandListener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextInputScreen extends DisplayItem implements CommandListener {

    /**
     * Its content height sets the layout: the input box is drawn that many pixels plus 2 below the
     * top.
     */
    private TextBlock2 titleLabel = null;
    public boolean editable = true;
    public Command selectCommand;
    public Command actionCommand;
    public TextBox textBox;
    /**
     * Passed as the TextBox constraints argument, not its capacity; the capacity is fixed at 320
     * when the box is built.
     */
    private int maxSize = 0;
    private String displayText;
    private StringBuffer buffer;
    private int cursorX = 0;
    private CommandListener commandListener = null;
    
    public TextInputScreen(Form2 form, int width, short type, String label, int maxSize) {
        this(form, width, type, label, null, maxSize);
    }

    private TextInputScreen(Form2 form, int width, short type, String label, String label2, int maxSize) {
        // Provisional height; it is recomputed below once the title block knows its wrapped
        // height.
        super(width, Fonts.menuFont.getHeight() + Fonts.systemFont.getHeight() + 4);

        this.maxSize = maxSize;
        this.width = width;
        // The form serves both as style, used for change notices, and as the displayable returned
        // to after editing.
        this.style = form;
        this.displayable = form;

        if ((label) == null) {
            titleLabel = new TextBlock2("", width, type, 4, Fonts.menuFont);
        } else {
            titleLabel = new TextBlock2(label, width, type, 4, Fonts.menuFont);
        }

        this.height = titleLabel.getContentHeight() + Fonts.systemFont.getHeight() + 4;
        this.focusable = true;

        // The TextBox title gets "" in place of a null label.
        if (label==null)
            label = "";
        textBox = new TextBox(label, "", 320, this.maxSize);
        textBox.addCommand(SharedCommands.okCommand);
        textBox.addCommand(SharedCommands.cancelCommand);
        textBox.setCommandListener(this);
    }

    public TextInputScreen(Form2 form, int width, short type,
                           String label, int maxSize,ScreenHost listener,CommandListener commandListener) {
        this(form, width, type, label, null, maxSize);
        this.listener = listener;
        this.commandListener = commandListener;
    }

    /**
     * Removing before adding makes sure c ends up on the box once, even if it was already there.
     */
    public void refreshCommand(Command c) {
        textBox.removeCommand(c);
        textBox.addCommand(c);
    }

    public void setText(String text) {
        if (textBox!=null) {
            // Null is accepted; text longer than the box capacity (320 unless setMaxLength changed
            // it) is ignored and the old label stays.
            if (text==null ||
                text!=null && text.length()<=textBox.getMaxSize()) {
                this.label = UrlEncoder.normalize(text);

                // 65536 is the password constraint: show asterisks instead of the text
                if (maxSize == 65536) {

                    buffer = new StringBuffer();

                    for (int i = 0; i < label.length(); i++)
                        buffer.append('*');
                    displayText = TextUtil.fitWithSuffix(buffer.toString(), "...", Fonts.systemFont, width - 10);

                }
                else {                                                                

                    textBox.setString(label == null ? "" : label);
                    displayText = TextUtil.fitWithSuffix(label, "...", Fonts.systemFont, width - 10);
                }
            }
        }
    }

    public void setMaxLength(int max) {
        textBox.setMaxSize(max);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Only editable items react. Codes -7, -6, -2 and -1 return 200; -3 forwards to
     * listener.onSizeChanged and returns 100, or returns 200 without a listener. -4, -5 and 48 to
     * 57, and any other code from 0x21 to 0x7A, load the box and make it current, returning 100.
     */
    public int getPreferredWidth(int keyCode, int keyStates, int timeInterval, int relatedToIndex) {
        if (editable) {
            switch (keyCode) {

                case -7:
                case -6:
                case -2:
                case -1:
                    return 200;

                case -3:
                    if (listener != null) {
                        listener.onSizeChanged(keyCode, keyCode);
                        return 100;
                    }
                    break;

                case -4:
                case -5:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    if (textBox != null) {
                        if (maxSize==65536) {
                            // The 65536 case opens the editor empty; otherwise the stored label is
                            // preloaded.
                            if (textBox.getString().length() > 0) {
                                textBox.delete(0, textBox.getString().length());
                            }
                        }
                        else {
                            textBox.setString(label == null ? "" : label);
                        }
                        Fonts.display.setCurrent(textBox);
                    }
                    return 100;


                default:
                    if (keyCode >= 0x21 && keyCode <= 0x7A) {  // inputs
                        if (textBox!=null) {
                            if (maxSize==65536) {
                                if (textBox.getString().length() > 0) {
                                    textBox.delete(0, textBox.getString().length());
                                }

                            }
                            else {
                               textBox.setString(label);
                            }
                            Fonts.display.setCurrent(textBox);
                        }
                        return 100;
                    }
            }
            
        }

        return 200;
    }

    /**
     * Draws displayText at x 5, centred within the box area, which is height less the title height
     * and 2; nothing is drawn before setText has produced text.
     */
    public void paint(Graphics g, int color) {

        if ((displayText != null) && (displayText.length() > 0)) {

            g.setColor(color);
            g.setFont(Fonts.systemFont);
            g.drawString(displayText,5,((height-titleLabel.getContentHeight() - 2)-Fonts.systemFont.getHeight())/2,Graphics.LEFT | Graphics.TOP);

        }

    }

    /**
     * The unfocused box: framed body, then an outline and accent-coloured text when editable, or
     * text in the fixed colour 0x7f7f7f when not.
     */
    private void paintBody(Graphics g) {
        DrawUtil.drawFramedRoundRectBordered(g,
                0,
                0,
                width,
                height-titleLabel.getContentHeight() - 2,
                8,8,
                ColorTheme.shadowColor,
                ColorTheme.buttonTextColor,
                ColorTheme.buttonTextColor,
                ColorTheme.shadowColor
                );


        if (editable) {

            g.setColor(ColorTheme.textColor);
            g.drawRoundRect(0,0, width, height-titleLabel.getContentHeight()-2, 5, 5);
            paint(g, ColorTheme.accentColor);

        } else {

            paint(g, 0x7f7f7f);
        }
        
    }

    /**
     * The focused box, filled in the label colour; text colour depends on editable just as in
     * paintBody.
     */
    private void paintEditing(Graphics g) {

        DrawUtil.drawFramedRoundRectWithBorder(g,
                                                   0,
                                                   0,
                                                   width,
                                                   height-titleLabel.getContentHeight()-2,
                                                   8,8,
                                                   ColorTheme.labelColor,
                                                   ColorTheme.labelColor,
                                                   ColorTheme.labelColor,
                                                   ColorTheme.labelColor,
                                                   ColorTheme.cardTextColor);

        if (editable) {

            paint(g, ColorTheme.dividerColor);

        } else {

            paint(g, 0x7f7f7f);
        }

    }


    public void paintFocus(Graphics g) {
        g.setFont(Fonts.menuFont);

        g.setColor(ColorTheme.selectionColor);
        titleLabel.paint(g);

        g.setFont(Fonts.systemFont);
        
        // Shifting the origin lets the box be drawn from 0,0; the reverse translate must follow or
        // later drawing on g would be offset.
        g.translate(0, titleLabel.getContentHeight()+2);
            paintEditing(g);
        g.translate(0, -(titleLabel.getContentHeight()+2));

        g.setColor(ColorTheme.dividerColor);
        // The cursor line runs from 5 pixels below the title down the height of one system font
        // line, at x 5 + cursorX.
        g.drawLine(5+cursorX, titleLabel.getContentHeight()+5, 5+cursorX, titleLabel.getContentHeight()+Fonts.systemFont.getHeight()-1);

        g.setColor(ColorTheme.selectionColor);
        g.setFont(Fonts.menuFont);

    }

    public void paint(Graphics g) {
        g.setFont(Fonts.menuFont);

        g.setColor(ColorTheme.selectionColor);
        titleLabel.paint(g);

        g.setFont(Fonts.systemFont);

        g.translate(0, titleLabel.getContentHeight()+2);
            paintBody(g);
        g.translate(0, -(titleLabel.getContentHeight()+2));

    }

    /**
     * The value is stored before the form is shown again, so it repaints with the new text.
     */
    private void submitText(String value) {

        setText(value);

        ScreenManager.getInstance().show(GridController.getScreenOwner(displayable),displayable);
    }

    private void cancelInput() {
        ScreenManager.getInstance().show(GridController.getScreenOwner(displayable), displayable);


    }

    public void commandAction(Command c, Displayable d) {
        // Ok and actionCommand save and return; Cancel returns without saving, so the label keeps
        // its old value.
        if (c== SharedCommands.okCommand) {

            submitText(TextUtil.removeSeparators(textBox.getString().trim()));

        } else if (c== SharedCommands.cancelCommand) {

            cancelInput();

        } else if (c==selectCommand) {

            // selectCommand does nothing without a listener; with one, the text is saved before
            // actionHandler is forwarded.
            if (listener!=null) {

                submitText(TextUtil.removeSeparators(textBox.getString().trim()));
                listener.showScreen(this.actionHandler,this.displayable);
            }
            
        } else if (c==actionCommand) {
            
            submitText(TextUtil.removeSeparators(textBox.getString().trim()));            
        } else {

             if (commandListener!=null) {                                            
                // The text is saved without leaving the box, then the command is handed to the
                // extra listener, if one was given.
                setText(TextUtil.removeSeparators(textBox.getString().trim()));
                commandListener.commandAction(c,d);
             }
            
        }
    }

}
