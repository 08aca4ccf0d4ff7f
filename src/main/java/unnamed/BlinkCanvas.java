package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * <p>OptionList extension which paints a blinking overlay</p>
 * 
 *  
 */
public class BlinkCanvas extends OptionList implements Repaintable {

    /**
     * Defines blink should be active
     */
    public static boolean blinkEnabled = false;
    
    /**
     * Defines current blink state
     */
    public boolean blinkOn = false; 

    /**
     * The flag is static, so enabling it affects every BlinkCanvas.
     */
    public static void enableBlink() {
        BlinkCanvas.blinkEnabled = true;
    }

    public static void disableBlink() {
        BlinkCanvas.blinkEnabled = false;
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    public void paint(Graphics g) {
        // The blink overlay is painted last so it draws over the items.
        paintBackground(g);
        paintList(g);
        if (BlinkCanvas.blinkEnabled && blinkOn) {
            paintStatus(g);
        }
    }

    /*
     * (non-Javadoc)
     * @see unnamed.Repaintable#requestRepaint()
     */
    public void requestRepaint() {
        // The phase toggles on every call even while blinking is disabled, so when blinking
        // resumes it may start in either phase.
        blinkOn =!blinkOn;
        
        if(BlinkCanvas.blinkEnabled){
            repaint();
        }
    }
}
