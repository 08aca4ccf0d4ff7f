/*
 * Shows a header with a column of round option markers, each followed by its text. The focus row
 * moves with key codes and is committed as the selection on -5. paintWithBorder marks the focus
 * row with a pill for that one paint only, since pressed is cleared at the end of every paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RadioGroup extends Element{
	private final TextItem headerItem;
	private Vector optionItems;
	private int selectedIndex=0;
	private int focusIndex=0;
	private int maxTextWidth=0;
	private int mode;
	private Vector checkedStates;
	private boolean pressed=false;
	public RadioGroup(String header,int width,int selectMode){
		optionItems=new Vector(0,1);
		headerItem=new TextItem(header,width);
		this.width=width;
		this.height=headerItem.height;
		mode=selectMode;
		checkedStates=new Vector(0,1);
		super.highlighted=true;
	}

	public final void addOption(String optionText) throws NullPointerException{
		// Null or empty text is refused with a NullPointerException.
		if(optionText==null||optionText.equals("")) throw new NullPointerException();
		maxTextWidth=Math.max(StartupCanvas.boldSmallFont.stringWidth(optionText),maxTextWidth);
		// Text is wrapped to the width left after a 10-pixel margin and a 24-pixel marker column;
		// each row adds at least 24 pixels of height.
		TextItem optionItem=new TextItem(optionText,(width-10)-24);
		this.optionItems.addElement(optionItem);
		checkedStates.addElement("false");
		height+=Math.max(24,optionItem.height);
	}

	public final String getSelectedText(){
		String output="";
		if(mode==0){
			// Only mode 0 returns the selected text; other modes return "".
			if(optionItems.size()>0) output=((TextItem)optionItems.elementAt(selectedIndex)).text;
		}
		return output;
	}

	/**
	 * The return value is a delay rather than a width: 100 normally, or 300 when focus is pushed
	 * past either end and clamped. With 3 options and focus 2, pressing -2 returns 300 and leaves
	 * focus at 2.
	 */
	public final int getPreferredWidth(int keyCode){
		int nextDelay=100;
		if(keyCode==-2&&focusIndex<optionItems.size()){
			focusIndex++;
			if(focusIndex>optionItems.size()-1){
				focusIndex=optionItems.size()-1;
				nextDelay=300;
			}
		}else if(keyCode==-1&&focusIndex>-1){
			focusIndex--;
			if(focusIndex<0){
				focusIndex=0;
				nextDelay=300;
			}
		}else if(keyCode==-5&&focusIndex>-1&&focusIndex<optionItems.size()){
			selectedIndex=focusIndex;
		}
		return nextDelay;
	}

	public final void paint(Graphics g,int selectedIndex){
		paint(g);
	}

	public final void paint(Graphics g){
		headerItem.paint(g);
		int yOffset=0;
		g.translate(0,headerItem.height);
		g.translate(10,3);
		for(int i=0;i<optionItems.size();i++){
			if(i==focusIndex){
				g.setColor(ColorThemes.linkColor);
			}else{
				g.setColor(ColorThemes.titleColor);
			}
			g.drawRoundRect(-1,-1,13,13,12,12);
			if(i==selectedIndex) g.fillRoundRect(2,2,8,8,8,8);
			g.translate(24,0);
			TextItem item=(TextItem)optionItems.elementAt(i);
			int rowHeight=Math.max(24,item.height);
			if(i==focusIndex&&pressed){
				ShapeDrawer.fillPillAlt(g,-6,-3,maxTextWidth+12,item.height+6);
				item.paint(g,ColorThemes.linkColor);
			}else{
				item.paint(g);
			}
			// Each row advances by the larger of 24 and its text height; the translations are
			// reversed afterwards so the caller's origin is unchanged.
			g.translate(-24,rowHeight);
			yOffset+=rowHeight;
		}
		g.translate(0,-yOffset);
		g.translate(-10,-3);
		g.translate(0,-headerItem.height);
		pressed=false;
	}

	public final void paintWithBorder(Graphics g){
		pressed=true;
		paint(g);
	}
}
