/*
 * Sizes and paints a chat-style message item. A header bubble at the right holds a short text
 * string and an optional avatar, with wrapped title lines at the left, above a full-width rounded
 * body box holding the wrapped message and an optional icon. All sizes are computed once by
 * layoutBubble in the constructor, and paint only reads those fields. The item is not focusable.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBubble extends LayoutItem {
    private String text;
    private Vector bodyLines;
    private Vector titleLines;
    private String titleText;
    private int bubbleHeight;
    private int timeWidth;
    private int bubbleX;
    private Image icon;
    private Image avatar;
    private Font timeFont;
    private Font bodyFont;
    private int avatarWidth;
    private int iconWidth;
    private String body;

    public MessageBubble(String text, String message, int width, short alignment, String title) {
        // Uses the menu font for both the header text and the body, with no icon or avatar.
        this(text, Fonts.menuFont, message, Fonts.menuFont, width, title, null, null);
    }

    public MessageBubble(String text, String message, int width, short alignment, String title, Image icon, Image avatar) {
        this(text, Fonts.menuFont, message, Fonts.menuFont, width, title, icon, avatar);
    }

    public MessageBubble(String text, Font font, String message, Font textFont, int width, String title, Image icon, Image avatar) {
        super(width, 0);
        this.bubbleX = 0;
        this.avatarWidth = 0;
        this.iconWidth = 0;
        this.body = "";
        this.focusable = false;
        this.text = text;
        this.timeFont = font;
        this.titleText = title;
        this.icon = icon;
        this.avatar = avatar;
        this.bodyFont = textFont;
        this.body = message;
        layoutBubble();
    }

    /**
     * The header height starts at the header font height plus 10. It grows to avatar height plus
     * 10 when the avatar is taller than that font, and to title line count times the label font
     * height plus 10 if that is larger. The body height is the larger of the line block and the
     * icon height, plus 10. The total height adds 5 more.
     */
    private void layoutBubble() {
        this.bubbleHeight = this.timeFont.getHeight() + 10;
        if (this.avatar != null) {
            this.avatarWidth = this.avatar.getWidth() + 5;
            if (this.avatar.getHeight() > this.timeFont.getHeight()) {
                this.bubbleHeight = this.avatar.getHeight() + 10;
            }
        }
        if (this.icon != null) {
            this.iconWidth = this.icon.getWidth() + 5;
        }
        // Title lines wrap into whatever the header bubble and avatar leave free: for width 200,
        // header text width 40 and no avatar, that is 200-20-40-10 = 130 pixels.
        this.titleLines = TextUtil.wrapText(this.titleText, this.width - 20 - this.timeFont.stringWidth(this.text) - 10 - this.avatarWidth, Fonts.labelFont);
        this.bodyLines = TextUtil.wrapText(this.body, this.width - 10 - this.iconWidth, this.bodyFont);
        int titleHeight = this.titleLines.size() * Fonts.labelFont.getHeight() + 10;
        if (titleHeight > this.bubbleHeight) {
            this.bubbleHeight = titleHeight;
        }
        int bodyHeight = this.bodyLines.size() * this.bodyFont.getHeight();
        if (this.icon != null && this.icon.getHeight() > bodyHeight) {
            bodyHeight = this.icon.getHeight();
        }
        bodyHeight += 10;
        this.timeWidth = this.timeFont.stringWidth(this.text) + 10;
        // The bubble is right-aligned with a 10-pixel margin: width 200 and header text width 40
        // give timeWidth 50 and bubbleX 200-10-50 = 140.
        this.bubbleX = this.width - 10 - this.timeWidth - this.avatarWidth;
        this.height = this.bubbleHeight + bodyHeight + 5;
    }

    public final void paint(Graphics g) {
        paint(g, ColorTheme.selectionColor);
    }

    public final void paint(Graphics g, int borderColor) {
        g.setColor(ColorTheme.cardColor);
        // The header rectangle reaches 10 pixels below bubbleHeight, so the body box drawn at
        // bubbleHeight overlaps it. The triangle adds a 5-pixel pointer on its left edge.
        g.fillRoundRect(this.bubbleX, 0, this.timeWidth + this.avatarWidth, this.bubbleHeight + 10, 10, 10);
        g.fillTriangle(this.bubbleX, 5, this.bubbleX, this.bubbleHeight, this.bubbleX - 5, this.bubbleHeight);
        g.fillRoundRect(0, this.bubbleHeight, this.width, this.height - this.bubbleHeight, 10, 10);
        g.setColor(borderColor);
        if (this.titleText != null) {
            g.setFont(Fonts.labelFont);
            for (int i = 0; i < this.titleLines.size(); i++) {
                g.drawString((String) this.titleLines.elementAt(i), 2, 5 + Fonts.labelFont.getHeight() * i, 0);
            }
        }
        // 16777215 is 0xFFFFFF, so the avatar row and header text are drawn in white.
        g.setColor(16777215);
        g.setFont(this.timeFont);
        if (this.avatar != null) {
            g.drawImage(this.avatar, this.bubbleX + 5, 5, 0);
        }
        g.drawString(this.text, this.bubbleX + 5 + this.avatarWidth, 5, 0);
        int iconYOffset = 0;
        if (this.icon != null) {
            g.drawImage(this.icon, 5, this.bubbleHeight + 5, 0);
            // Centres the text block against a taller icon: a 40-pixel icon beside two 15-pixel
            // lines gives (40-30)/2 = 5. A shorter icon gives a negative value, which is clamped
            // to 0.
            iconYOffset = (this.icon.getHeight() - this.bodyLines.size() * this.bodyFont.getHeight()) / 2;
            if (iconYOffset < 0) {
                iconYOffset = 0;
            }
        }
        g.setFont(this.bodyFont);
        for (int i2 = 0; i2 < this.bodyLines.size(); i2++) {
            g.drawString((String) this.bodyLines.elementAt(i2), 5 + this.iconWidth, iconYOffset + this.bubbleHeight + 5 + this.bodyFont.getHeight() * i2, 0);
        }
    }
}
