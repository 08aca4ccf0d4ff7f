/*
 * Text label laid out for drawing line by line. With a positive width, setText splits the text at
 * <br> and wraps each part to that width; otherwise the text stays one line and width becomes its
 * measured width. Height is the font height times the line count, and paint draws the lines
 * downward, positioned by alignment.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock2 extends LayoutItem 
{
    
	public Font font;
	public String text;
	public Vector lines;
	
	private int alignment;
	private int color;
	private boolean defaultColor;
	private int textX;
	
	/**
	 * Width -1 takes the single-line path in setText.
	 */
	public TextBlock2(String text) 
	{
		this(text,-1,(short)-100, 4, Fonts.menuFont);
	}
        
        public TextBlock2(String text, int textWidth) 
        {
        	this(text,textWidth,(short)-100, 4, Fonts.menuFont);
	}
        
	public TextBlock2(String text, int textWidth, short textHeight)
	{
		this(text,textWidth,textHeight, 4, Fonts.menuFont);
	}
	
	public TextBlock2(String text, int textWidth,int align,Font font) 
	{
		this(text,textWidth,(short)-100,align,font);
	}
	
	public TextBlock2(String text,int textWidth,short textHeight,int align,Font font,int textColor) {
		this(text,textWidth,textHeight,align,font);
		setColor(textColor);
	}
		
	/**
	 * Every constructor ends here; the colour stays the ColorTheme selection colour until setColor
	 * is called.
	 */
	public TextBlock2(String text,int textWidth,short textHeight,int align,Font font) 
	{
		type = 1;
		this.alignment = align;
		this.font = font;
		this.width = textWidth;		
		lines = new Vector(0,1);
		setText(text);
		defaultColor = true;
	}
	
	public final void setText(String text) 
	{		
		this.text = text;
		
		// After one unwrapped call, width holds that text's width, so a later setText wraps to it
		// unless setWidth changes it.
		if(width > 0) {
			
			lines.removeAllElements();
			
			if(text.indexOf("<br>") != -1) 
			{
				String[] textParts = TextUtil.split(text,"<br>");
				for(int n =0;n<textParts.length;n++){
					Vector textLines = TextUtil.wrapText(textParts[n], width, font);
					for(int i = 0; i < textLines.size(); i++) {
						lines.addElement(textLines.elementAt(i));
					}
				}
			} else {
			
				Vector textLines = TextUtil.wrapText(text, width, font);
				for(int i = 0; i < textLines.size(); i++) 
				{
					lines.addElement(textLines.elementAt(i));
				}
			
			}
			
		} else {			
			
			lines.removeAllElements();
			lines.addElement(text);
			width = font.stringWidth(text);			
		}
		
		height = font.getHeight() * lines.size();
	}
	
	/**
	 * Re-wraps the current text at the new width.
	 */
	public final void setWidth(int width) {
		
		this.width = width;
		setText(this.text);
	}
	
	public final void setColor(int textColor) 
	{
		color = textColor;
		defaultColor = false;
	}
	
	public void paint(Graphics g)
	{
		if(defaultColor)
		{	
			paint(g, ColorTheme.selectionColor);
			
		} else {
			
			paint(g,color);
		}
	}
	
	public final void paint(Graphics g, int foregroundColour)
	{	    
		int oY = 0;
		
		for(int i = 0;i<lines.size(); i++) 
		{
			String line = (String)lines.elementAt(i);
			 
			g.setFont(font);
			g.setColor(foregroundColour);
		
			
			//calculate label x axis position
			textX = 0;
			// Values other than 8, 4 and 1 leave x at 0. Centring example: a width of 100 and a
			// 60-pixel line give x = 20.
			if(alignment == 8) { //align right
				textX = width-(font.stringWidth(line));
			} else if(alignment == 4) { //align left
				textX = 0;
			} else if(alignment == 1) {	//align center			
				textX = (width - (font.stringWidth(line)))/2;
			}
			
			//paint line
			g.drawString(line, textX, oY, 0);
			
			oY += font.getHeight();
		}		
	}
        
	
	public void paintFocus(Graphics g)
	{
		// The pill background covers the block's full width and height before the text is drawn
		// over it.
		DrawUtil.drawPillBackground(g,0,0,width,height);
		paint(g, ColorTheme.errorColor);
	}
	
	public void paintSelected(Graphics g)
	{
		paint(g, ColorTheme.errorColor);
	}

}
