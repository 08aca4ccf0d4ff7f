package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Block of text as a layout item that can take focus.
 */
public final class TextBlock extends TextBlock2
{
    // <editor-fold defaultstate="collapsed" desc=" constructor ">
    public TextBlock(
        final String text, final int alignment, final short line,
        final int lineHeight, final Font font
    )
    {
        super(text, alignment, line, lineHeight, font);

        // This is set after super, so every TextBlock can take focus.
        focusable = true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" size ">
    public final int maxLineWidth()
    {
        // Returns -1 when there are no lines.
        int maxWidth = -1;

        for(int i = 0; i < lines.size(); i++)
        {
            int nextWidth = font.stringWidth((String)lines.elementAt(i));

            if(maxWidth < nextWidth)
            {
                maxWidth = nextWidth;
            }
        }

        return maxWidth;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" paint ">
    public final void paint(Graphics g)
    {
        paint(g, 0xffffff);
    }

    public final void paintFocus(Graphics g)
    {
        // The pill is drawn first so the text lands on top of it.
        DrawUtil.drawPillBackground(g, 0, 0, width, height);
        paint(g, ColorTheme.errorColor);
    }

    public final void paintSelected(Graphics g)
    {
        paint(g, ColorTheme.errorColor);
    }

    public final int getPreferredWidth(
        int key, int width, int height, int baseline
    )
    {
        // Fire with a listener set notifies the listener and returns 100; any other case returns
        // 200.
        int width2 = 200;

        /* fire key: notify the listener */
        if(key == -5 && style.getBitmap() != null)
        {
            style.getBitmap().onItemChanged(this);
            width2 = 100;
        }

        return width2;
    }
    // </editor-fold>
}
