/*
 * Shows an "Initializing Theme..." splash canvas and records the screen size, padding and icon
 * size in static fields that other screens use for layout. initialize stores the Display, shows
 * the splash, then hands the display to AlertDialog, WaitScreen and RefreshTask in that order.
 * applyTheme reloads colours first and icons after them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StartupCanvas extends Canvas {
    
    /**
     * These defaults are used until a StartupCanvas is constructed or painted and measures the
     * real screen.
     */
    public static int screenWidth = 100;
    public static int screenHeight = 120;
    public static int padding = 0;
    public static Display display;
    
    // Fonts
    public static final Font boldLargeFont = Font.getFont(0, 1, 16);
    static {
        // Looked up but not kept
        Font.getFont(0, 4, 0);
    }
    public static final Font underlinedSmallFont = Font.getFont(0, 4, 8);
    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static final Font plainFont = Font.getFont(0, 0, 0);
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font boldSmallFont = Font.getFont(0, 1, 8);
    static {
        // Looked up but not kept
        Font.getFont(32, 0, 8);
    }
    public static final Font defaultFont = Font.getDefaultFont();
    
    public StartupCanvas() {
        super();
        setFullScreenMode(true);
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        padding = 4;
        // Padding grows by 2 for each full 64 pixels beyond 128 on the shorter side; a 240-pixel
        // side gives (240-128)/64 = 1, so padding is 6, and anything at or below 128 keeps 4.
        int m = screenWidth<screenHeight?screenWidth:screenHeight;
            m -= 128;
            if (m > 0) {
                m = m / 64;
            } else {
                m = 0;
            }
            padding += 2*m;
    }

    public final void paint(Graphics g) {
        setFullScreenMode(true);
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        // The shorter side picks the icon size; 176 pixels gives 10, and 320 gives 14.
        if(Math.min(screenWidth, screenHeight)<130) IconFactory.iconSize=8;
        else if(Math.min(screenWidth, screenHeight)<180) IconFactory.iconSize=10;
        else if(Math.min(screenWidth, screenHeight)<250) IconFactory.iconSize=12;
        else IconFactory.iconSize=14;
        g.setColor(ColorThemes.panelColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(ColorThemes.titleColor);
        g.drawString("Initializing Theme...", 10, this.getHeight()/2-10, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void applyTheme(String name) {
        ColorThemes.applyTheme(name);
        IconFactory.init();
    }
    
    public static void launch() {
        // Built only for the constructor's side effect of setting the static screen size and
        // padding; the canvas itself is discarded.
        new StartupCanvas();
    }
    
    private static void showSplash() {
        display.setCurrent(new StartupCanvas());
        try {
            // A brief pause after setCurrent, before the remaining setup calls.
            Thread.sleep(10L);
        } catch (Exception eexe) {
        }
    }
    
    public static void initialize(Display display) {
        StartupCanvas.display = display;
        
        showSplash();
        
        AlertDialog.install(StartupCanvas.display);
        WaitScreen.show(StartupCanvas.display);
        RefreshTask.start(StartupCanvas.display);
    }
}
