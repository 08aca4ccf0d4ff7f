/*
 * Invisible layout item that only takes up space: type 3 sets a width, type 4 sets a height, and
 * any other type leaves both at zero. Two shared instances are created on first request, a default
 * of type 5 and a thin vertical spacer a quarter of the label font height tall. All three paint
 * methods draw nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Spacer extends LayoutItem {
    private static Spacer defaultSpacer;
    private static Spacer thinSpacer;
    public static Class spacerClass;

    public Spacer(int type, int size) {
        super(0, 0);
        this.type = type;
        if (type == 3) {
            this.width = size;
        } else if (type == 4) {
            this.height = size;
        }
    }

    private Spacer(int type) {
        this(type, 0);
    }

    /**
     * The Spacer Class object is looked up by name once, cached, and used as the lock, so
     * concurrent first calls create a single default instance.
     */
    public static Spacer getDefault() {
        Class lock;
        if (spacerClass == null) {
            lock = classForName("unnamed.Spacer");
            spacerClass = lock;
        } else {
            lock = spacerClass;
        }
        synchronized (lock) {
            if (defaultSpacer == null) {
                defaultSpacer = new Spacer(5);
            }
        }
        return defaultSpacer;
    }

    public static Spacer getThin() {
        if (thinSpacer == null) {
            // Integer division sets the height, so a 16-pixel label font gives a 4-pixel spacer.
            thinSpacer = new Spacer(4, Fonts.labelFont.getHeight() / 4);
        }
        return thinSpacer;
    }

    public final void paint(Graphics g, int borderColor) {
    }

    public final void paint(Graphics g) {
    }

    public final void paintFocus(Graphics g) {
    }

    /**
     * A missing class becomes a NoClassDefFoundError with the same message, so callers need not
     * catch a checked exception.
     */
    public static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
