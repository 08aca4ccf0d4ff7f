/*
 * An Element whose paint methods draw nothing; it only carries a breakMode and, for modes 3 and 4,
 * a width or height taken from size. A single shared mode-5 instance is created lazily by
 * getInstance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScreenItem extends Element {
    private static ScreenItem instance;
    
    public static Class ownClass;

    private ScreenItem(int breakMode) {
        this(breakMode, 0);
    }

    public ScreenItem(int breakMode, int size) {
        super(0, 0);
        this.breakMode = breakMode;
        if (breakMode == 3) {
            this.width = size;
        } else if (breakMode == 4) {
            this.height = size;
        }

    }

    public static ScreenItem getInstance() {
        // Shared instance, created lazily
        if (ownClass == null) {
            ownClass = loadClass("df");
        }
        Class lock = ownClass;
        synchronized (lock) {
            if (instance == null) {
                instance = new ScreenItem(5);
            }

            return instance;
        }
    }

    /**
     * A missing class becomes a NoClassDefFoundError, which callers need not declare.
     */
    public static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

	public final void paint(Graphics g, int color) {
	}

	public final void paint(Graphics g) {
	}

	public final void paintWithBorder(Graphics g) {
	}
}
