package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a generic GUI element
 * Elements are fully arbitrary - they may consist of images, grouped elements, etc.
 * @see ImageComponent
 * 
 */
public abstract class Element {
	/**Element width*/
	public int width;
	/**Element height*/ 
	public int height;
	/**Element break mode: 5 ends the current line in a {@link FlowPanel}*/
	public int breakMode;
    /**Flag indicating whether Element is highlighted*/
    public boolean highlighted = false;
    /**Flag indicating whether element is currently being used */
    public boolean active = false; 	
    /** element text */
    public String label="";
    /** Back reference to the Window holding this element */
    public BaseScreen parent=null;
    
	/**
	 * Constructor does not initialize any parameters besides width & height
	 */	
	public Element() {
		this(0, 0);
	}

	public Element(int width, int height) {
	    this.width = width;
	    this.height = height;
	}

	/**
	 * Paint this element
	 * @param g Graphics context
	 * @param showLabel extra paint state passed on by containers
	 */
	public abstract void paint(Graphics g, int showLabel);

	/**
	 * Paint this element
	 * @param g Graphics context
	 */
	public abstract void paint(Graphics g);

    public int getPreferredWidth(int width) {
        // Fixed preferred width; the width argument is ignored here.
        return 200;
    }

	/**
	 * Paint this element with a border
	 * @param g Graphics context
	 */
	public void paintWithBorder(Graphics g) {
		g.setColor(0x003344);
		g.drawRect(0, -1, this.width, this.height);
		g.drawRect(1, 0, this.width, this.height + 1);
		g.drawRect(1, 0, this.width + 1, this.height + 2);
	    this.paint(g);
	}
	
} // Element
