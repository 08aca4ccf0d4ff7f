/*
 * A layout item that paints nothing. Its constructor records a type code and takes the size
 * argument as the width for type 3 or as the height for type 4. getInstance lazily creates one
 * shared type-5 instance, locking on the class object it resolves through loadClass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class bs extends LayoutItem {
    private static bs instance;
    public static Class classRef;

    public bs(int j, int k) {
        super(0, 0);
        type = j;
        if (j == 3) {
            width = k;
        } else if (j == 4) {
            height = k;
        }
    }

    private bs(int i) {
        this(i, 0);
    }

    public static bs getInstance() {
        Class cls;
        if (classRef == null) {
            cls = loadClass("unnamed.bs");
            classRef = cls;
        } else {
            cls = classRef;
        }
        synchronized (cls) {
            if (instance == null) {
                instance = new bs(5);
            }
        }
        return instance;
    }

    public final void paintWithLevel(Graphics graphics, int i) {
    }

    public final void paint(Graphics graphics) {
    }

    public final void paintBordered(Graphics graphics) {
    }

    public static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            // A missing class is rethrown as an Error, so callers do not have to catch a checked
            // exception.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
