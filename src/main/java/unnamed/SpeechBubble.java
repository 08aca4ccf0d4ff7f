/*
 * Lays out and draws a chat bubble with an optional icon beside it; the bubble holds an optional
 * prefix image and a text cut to fit. layout measures everything once, in the constructor. When
 * the bubble fits next to the icon column they share a row; otherwise the bubble goes below a
 * horizontally centred icon. paintWithLevel places the icon and the bubble by translating the
 * Graphics origin and undoes each translate, so the caller's origin is unchanged afterwards.
 * Alignment 100 puts the bubble at the left and 101 against the right edge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpeechBubble extends LayoutItem {
    private int alignment = 101;
    private TextBlock text;
    private Image icon;
    private Image prefixImage;
    private int iconWidth = 0;
    private int iconColumnWidth = 0;
    private int prefixWidth = 0;
    private int bubbleWidth = 0;
    private int iconBlockHeight = 0;
    private int bubbleHeight = 0;
    private int marginTop;
    private int marginBottom;

    public SpeechBubble(int width, TextBlock text, Image icon, Image prefixImage, int alignment) {
        // resetLayout runs before the fields are set so the margins exist; layout then resets
        // again and measures.
        this.resetLayout();
        this.width = width;
        this.text = text;
        this.icon = icon;
        this.prefixImage = prefixImage;
        this.alignment = alignment;
        this.layout();
    }

    private void resetLayout() {
        this.iconWidth = 0;
        this.iconColumnWidth = 0;
        this.prefixWidth = 0;
        this.bubbleWidth = 0;
        this.iconBlockHeight = 0;
        this.bubbleHeight = 0;
        // marginTop and marginBottom serve as the bubble's left and right insets and tail widths,
        // both equal to the medium font height.
        this.marginTop = MainCanvas.mediumFont.getHeight();
        this.marginBottom = MainCanvas.mediumFont.getHeight();
    }

    private void layout() {
        this.resetLayout();
        if(this.prefixImage != null) {
            // Example: spacing 2 and a 16x16 prefix give prefixWidth 18, bubbleWidth 18 and
            // bubbleHeight 20.
            this.prefixWidth = MainCanvas.spacing + this.prefixImage.getWidth();
            this.bubbleWidth += this.prefixWidth;
            this.bubbleHeight = this.prefixImage.getHeight() + MainCanvas.spacing * 2;
        }

        if(this.text != null) {
            // Text is cut with "..." to the room left after both margins, the prefix and two
            // spacings. Example: width 200, margins 12, prefix 18, spacing 2 gives 200 - 12 - 18 -
            // 4 - 12 = 154.
            this.text.setText(StringUtil.truncateText(this.text.text, "...", this.text.font, this.width - this.marginTop - this.bubbleWidth - MainCanvas.spacing * 2 - this.marginBottom));
            this.bubbleWidth += MainCanvas.spacing + this.text.font.stringWidth(this.text.text) + MainCanvas.spacing;
            if(this.bubbleHeight < this.text.height + MainCanvas.spacing * 2) {
                this.bubbleHeight = this.text.height + MainCanvas.spacing * 2;
            }
        }

        // Margins are added only when there is a prefix or text, so an icon-only item keeps
        // bubbleWidth 0 and always counts as fitting.
        if(this.bubbleWidth > 0) {
            this.bubbleWidth = this.bubbleWidth + this.marginTop + this.marginBottom;
        }

        if(this.icon != null) {
            this.iconWidth = MainCanvas.spacing + this.icon.getWidth();
            // The icon block height includes spacing above and below the icon.
            this.iconBlockHeight = MainCanvas.spacing + this.icon.getHeight() + MainCanvas.spacing;
            this.iconColumnWidth = this.iconWidth;
        }

        SpeechBubble target;
        int newHeight;
        // Bubble too wide to sit beside the icon: stack them vertically
        if(this.width - this.iconColumnWidth < this.bubbleWidth) {
            target = this;
            newHeight = this.bubbleHeight + this.iconBlockHeight;
        } else {
            target = this;
            // Side by side, the taller part sets the height; stacked, the heights add. Example: a
            // bubble of 20 and an icon block of 36 give 36 here, or 56 when stacked.
            newHeight = this.bubbleHeight > this.iconBlockHeight?this.bubbleHeight : this.iconBlockHeight;
        }

        target.height = newHeight;
    }

    public final void paint(Graphics g) {
        this.paintWithLevel(g, Colors.focusColor);
    }

    public final void paintWithLevel(Graphics g, int color) {
        if(this.alignment == 100 && this.width - this.iconColumnWidth >= this.bubbleWidth) {
            g.translate(this.bubbleWidth, 0);
        }

        if(this.width - this.iconColumnWidth < this.bubbleWidth) {
            // Stacked layout centres the icon: width 200 with a 34-pixel icon column shifts it by
            // (200 - 34) >> 1 = 83.
            g.translate(this.width - this.iconColumnWidth >> 1, 0);
        }

        g.translate(0, MainCanvas.spacing);
        if(this.icon != null) {
            // Anchor 20 is TOP | LEFT.
            g.drawImage(this.icon, 0, 0, 20);
        }

        g.translate(0, -MainCanvas.spacing);
        // Moves back to the bubble's origin: for alignment 100 that is the left edge, or below the
        // icon block when stacked.
        if(this.alignment == 100) {
            if(this.width - this.iconColumnWidth >= this.bubbleWidth) {
                g.translate(-this.bubbleWidth, 0);
            } else {
                g.translate(0, this.iconBlockHeight);
            }
        }

        if(this.width - this.iconColumnWidth < this.bubbleWidth) {
            g.translate(-(this.width - this.iconColumnWidth >> 1), 0);
        }

        if(this.alignment == 101) {
            if(this.width - this.iconColumnWidth >= this.bubbleWidth) {
                // Alignment 101 puts the bubble's right edge at the item's right edge, below the
                // icon block when stacked.
                g.translate(this.width - this.bubbleWidth, 0);
            } else {
                g.translate(this.width - this.bubbleWidth, this.iconBlockHeight);
            }
        }

        if(this.text != null || this.prefixImage != null) {
            // Beside a taller icon block, pushes the bubble down so its bottom lines up with the
            // bottom of that block; below the icon no push is needed.
            g.translate(0, MainCanvas.spacing + (this.width - this.iconColumnWidth >= this.bubbleWidth && this.iconBlockHeight > this.bubbleHeight?this.iconBlockHeight - this.bubbleHeight : 0));
            g.setColor(4021358);
            // The body spans between the two insets and starts spacing above the content origin,
            // which pads the content on top.
            g.fillRoundRect(this.marginTop, -MainCanvas.spacing, this.bubbleWidth - this.marginTop - this.marginBottom, this.bubbleHeight, 10, 10);
            // The left tail runs along the bottom from x 0 to twice the left inset, with its apex
            // near the top. The second triangle adds a 10-pixel corner at the bottom right.
            g.fillTriangle(0, this.bubbleHeight - MainCanvas.spacing, this.marginTop, -MainCanvas.spacing + 3, this.marginTop + this.marginTop, this.bubbleHeight - MainCanvas.spacing);
            g.fillTriangle(this.bubbleWidth / 2, this.bubbleHeight - MainCanvas.spacing, this.bubbleWidth - this.marginBottom, this.bubbleHeight - MainCanvas.spacing, this.bubbleWidth - this.marginBottom, this.bubbleHeight - MainCanvas.spacing - 10);
            // Content starts past the left inset and spacing; the text follows the prefix image by
            // prefixWidth.
            g.translate(this.marginTop + MainCanvas.spacing, 0);
            if(this.prefixImage != null) {
                g.drawImage(this.prefixImage, 0, 0, 20);
            }

            if(this.text != null) {
                g.translate(this.prefixWidth, 0);
                this.text.paint(g);
                g.translate(-this.prefixWidth, 0);
            }

            g.translate(-this.marginTop - MainCanvas.spacing, 0);
            g.translate(0, -MainCanvas.spacing - (this.width - this.iconColumnWidth >= this.bubbleWidth && this.iconBlockHeight > this.bubbleHeight?this.iconBlockHeight - this.bubbleHeight : 0));
        }

        // Reverses the alignment translates made above so the net translation is zero.
        if(this.alignment == 101) {
            if(this.width - this.iconColumnWidth >= this.bubbleWidth) {
                g.translate(-(this.width - this.bubbleWidth), 0);
            } else {
                g.translate(-(this.width - this.bubbleWidth), -this.iconBlockHeight);
            }
        }

        if(this.alignment == 100 && this.width - this.iconColumnWidth < this.bubbleWidth) {
            g.translate(0, -this.iconBlockHeight);
        }

    }
}
