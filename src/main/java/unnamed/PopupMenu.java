/*
 * Runs a soft-key menu for a canvas. Ordinary commands are kept in a list sorted by priority,
 * while a command of type 2 is held apart as activeCommand. When the menu is closed, or holds a
 * single item, only a title bar is drawn; when it is open with several items, a list panel is
 * drawn above the anchor point given to paintAt. handleKey turns key codes into selection moves,
 * opening, closing and commandAction2 calls on listener. Any exception inside it makes it return
 * false. setVisibleRows should be called before the list is painted, since maxVisibleRows starts
 * at 0.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMenu{
	private int maxVisibleRows;
	public Vector items;
	public boolean open;
	public int selectedIndex;
	public int anchorX;
	public int anchorY;
	public static final int lineHeight=StartupCanvas.boldSmallFont.getHeight();
	/**
	 * The bar is one bold small line plus 4 pixels.
	 */
	public static final int barHeight=lineHeight+4;
	public int maxItemWidth=0;
	public CommandButton activeCommand;
	public static Image shadowImage=null;
	public Canvas canvas;
	public FriendsEventListener listener=null;
	public int menuHeight;
	public int scrollOffset;
	public int topY;
	public int itemsBelow;
	public int menuRight;
	public int itemWidth;
	public String title;
	public String bottomLabel;
		
	public PopupMenu(Canvas canvas){
		this.canvas=canvas;
		this.items=new Vector(0,1);
		this.open=false;
		this.selectedIndex=-1;
		if(shadowImage==null){
			// The shared shadow is a 5x1 image of black pixels whose alpha falls 187, 167, 147,
			// 127, 107, so it fades away from the panel edge. It is built only once, by the first
			// menu.
			int[] colors=new int[5];
			int val=187;
			for(int i=0;i<5;i++){
				colors[i]=(val<<24)|(0<<16);
				val-=20;
			}
			shadowImage=Image.createRGBImage(colors,5,1,true);
		}
	}
	
	public static int getBarHeight(){
		return barHeight;
	}
	
	public final void close(){
		this.open=false;
	}
	
	public final void paintAt(Graphics g,int x,int y){
		this.anchorX=x;
		this.anchorY=y;
		this.paintMenu(g);
	}
	
	private void setOpen(boolean open){
		this.open=open;
		this.canvas.repaint();
	}

	public final void addCommand(CommandButton cmd){
		// A type-2 command replaces activeCommand. Other commands are skipped if an equal one is
		// already listed, otherwise inserted after the last item whose priority is less than or
		// equal to theirs. Priorities [1,3,5] plus a 3 give [1,3,3,5], and a priority below all of
		// them goes to the front.
		if(cmd.type==2){
			this.activeCommand=cmd;
		}else{
			Enumeration e=this.items.elements();
			while(e.hasMoreElements()){
				CommandButton item=(CommandButton)e.nextElement();
				if(item.equals(cmd)) return;
			}
			itemWidth=StartupCanvas.boldSmallFont.stringWidth(cmd.label)+4;
			if(itemWidth>maxItemWidth) maxItemWidth=itemWidth;
			if(!items.isEmpty()){
				int i;
				for(i=this.items.size()-1;i>=0;i--){
					CommandButton item=(CommandButton)this.items.elementAt(i);
					if(item.priority<=cmd.priority){
						items.insertElementAt(cmd,i+1);
						break;
					}
				}
				if(i<0) items.insertElementAt(cmd,0);
			}else{
				items.insertElementAt(cmd,0);
			}
			this.selectedIndex=0;
		}
	}

	public final void clear(){
		this.items.removeAllElements();
		this.activeCommand=null;
		maxItemWidth=0;
	}

	public final void removeCommand(CommandButton cmd){
		if(cmd.type==2){
			this.activeCommand=null;
		}else{
			// Removal matches by identity, whereas addCommand checks duplicates with equals.
			for(int i=0;i<this.items.size();i++){
				CommandButton item=(CommandButton)items.elementAt(i);
				if(cmd==item){
					this.items.removeElementAt(i);
					break;
				}
			}
			if(StartupCanvas.boldSmallFont.stringWidth(cmd.label)>maxItemWidth) maxItemWidth=StartupCanvas.boldSmallFont.stringWidth(cmd.label);
		}
	}

	private void selectPrevious(){
		this.selectedIndex--;
		// Selection wraps around at both ends.
		if(this.selectedIndex<0) this.selectedIndex=(this.items.size()-1);
		this.canvas.repaint();
	}

	private void selectNext(){
		this.selectedIndex++;
		if(this.selectedIndex>=this.items.size()) this.selectedIndex=0;
		this.canvas.repaint();
	}

	private void paintMenu(Graphics g){
		if(this.open&&this.items.size()!=1){
			ShapeDrawer.drawTitleBar(g,this.anchorX,this.anchorY,barHeight,"Select","Cancel");
			// The origin moves to the top of the bar, so the panel drawn at negative y sits above
			// it; the translation is undone afterwards.
			g.translate(0,this.anchorY-PopupMenu.getBarHeight());
			g.setFont(StartupCanvas.boldSmallFont);
			this.paintItems(g);
			g.translate(0,-(this.anchorY-PopupMenu.getBarHeight()));
		}else{
			// A closed bar shows the single item's label, "Menu" for several items or no title
			// when empty, with the active command's label as the second label.
			title="Menu";
			bottomLabel=null;
			if(activeCommand!=null) bottomLabel=activeCommand.label;
			if(this.items.size()==1){
				title=((CommandButton)items.elementAt(0)).label;
			}else if(items.isEmpty()){
				title=null;
			}
			ShapeDrawer.drawTitleBar(g,this.anchorX,this.anchorY,barHeight,title,bottomLabel);
		}
	}

	private void paintItems(Graphics g){
		if(this.items.isEmpty()) return;
		// Every item is listed when they fit within maxVisibleRows; otherwise a window of
		// maxVisibleRows rows is shown.
		if(this.items.size()<=this.maxVisibleRows){
			paintPanel(g,this.selectedIndex,this.items.size(),this.items.size());
		}else if(this.items.size()>this.maxVisibleRows){
			paintPanel(g,this.selectedIndex,this.maxVisibleRows,this.items.size());
		}
	}

	public final void scroll(int keyCode){
		switch(keyCode){
			case -2:
				if(this.open) this.selectNext();
				break;
			case -1:
				if(this.open) this.selectPrevious();
				break;
		}
	}

	public final boolean handleKey(int keyCode){
		try{
			boolean closeMenu=false;
			boolean consumed=false;
			// '#' and '*' are handed straight to the listener
			switch(keyCode){
				case Canvas.KEY_POUND:
					listener.onAlert(11,keyCode);
					consumed=true;
					break;
				case Canvas.KEY_STAR:
					listener.onAlert(10,keyCode);
					consumed=true;
					break;
			}
			if(consumed) return true;
			switch(keyCode){
				case -1:
					if(this.open) this.selectPrevious();
					break;
				case -2:
					if(this.open) this.selectNext();
					break;
				case -3:
					this.listener.commandAction2(BaseScreen.SOFT_MIDDLE,this.canvas);
					break;
				case -4:
					this.listener.commandAction2(BaseScreen.SOFT_BACK,this.canvas);
					break;
				case -7:
					if((!open)||(items.size()==1)){
						if(activeCommand!=null) listener.commandAction2(activeCommand,canvas);
					}else{
						this.setOpen(false);
					}
					break;
				case -6:
					if(this.open){
						closeMenu=true;
					}else if(this.items.size()>1){
						this.setOpen(true);
						this.selectedIndex=0;
					}else if(this.items.size()==1){
						closeMenu=true;
						this.setOpen(false);
						this.selectedIndex=0;
					}
					break;
				case -5:
					if(this.open) closeMenu=true;
					break;
			}
			if(closeMenu&&this.selectedIndex>=0&&this.selectedIndex<this.items.size()){
				this.open=false;
				this.canvas.repaint();
				// Painting is forced before dispatch so the menu disappears before the listener's
				// screen change.
				this.canvas.serviceRepaints();
				this.listener.commandAction2((CommandButton)items.elementAt(selectedIndex),canvas);
				selectedIndex=0;
			}
			this.canvas.repaint();
			// True after a pick, otherwise whether the menu is still open.
			if(closeMenu){
				return true;
			}else{
				return this.open;
			}
		}catch(Exception ex){}
		return false;
	}

	private void paintItemRange(Graphics g,int startIndex,int endIndex,int startY,int selectedIndex){
		int y=startY;
		for(int i=startIndex;i<=endIndex;i++){
			CommandButton item=(CommandButton)this.items.elementAt(i);
			g.setColor((i==selectedIndex)?ColorThemes.fieldHighlight:ColorThemes.fieldTextColor);
			g.drawString(item.label,5,y,Graphics.TOP|Graphics.LEFT);
			y+=lineHeight;
		}
	}

	private void paintPanel(Graphics g,int selectedIndex,int visibleCount,int totalItems){
		g.setColor(ColorThemes.fieldBackColor);
		// With lineHeight 14 and 4 visible rows, the panel spans y -64 to 0 and the rows start at
		// topY -60.
		menuHeight=visibleCount*lineHeight+8;
		g.fillRect(0,-menuHeight,maxItemWidth+6,menuHeight);
		g.setColor(ColorThemes.fieldTextColor);
		g.drawLine(0,-menuHeight-1,maxItemWidth+6,-menuHeight-1);
		g.drawLine(maxItemWidth+6,-menuHeight-1,maxItemWidth+6,-1);
		menuRight=maxItemWidth+6;
		for(int y=-menuHeight+1;y<=-1;y++){
			g.drawImage(shadowImage,menuRight+1,y,0);
		}
		// If the selection falls within the first visibleCount rows, it is highlighted in place.
		// Visible 4 and selected 1 give an offset of -(2*14+4) = -32 and a pill at -47, matching
		// row 1 at -60+14. Otherwise the window scrolls so that the selected row is the bottom
		// one.
		itemsBelow=visibleCount-selectedIndex-1;
		scrollOffset=itemsBelow*lineHeight+4;
		scrollOffset=-scrollOffset;
		if(selectedIndex>=visibleCount){
			ShapeDrawer.fillPillAlt(g,2,-lineHeight-4-1,maxItemWidth,lineHeight+1);
		}else{
			ShapeDrawer.fillPillAlt(g,2,scrollOffset-lineHeight-1,maxItemWidth,lineHeight+1);
		}
		topY=-((visibleCount*lineHeight)+4);
		if(selectedIndex>=visibleCount){
			paintItemRange(g,selectedIndex-visibleCount+1,selectedIndex,topY,selectedIndex);
		}else{
			paintItemRange(g,0,visibleCount-1,topY,selectedIndex);
		}
		// A scroll band is drawn along the right edge, offset by the height of the rows hidden
		// above.
		ShapeDrawer.drawGradientBand(g,(maxItemWidth+6)-2,-menuHeight,visibleCount*lineHeight+8,
				(selectedIndex>=visibleCount)?(lineHeight*(selectedIndex-visibleCount+1))+4:0,
				totalItems*lineHeight+8,
				visibleCount*lineHeight+8);
	}

	public final void recalcWidth(){
		maxItemWidth=0;
		for(int i=0;i<this.items.size();i++){
			itemWidth=StartupCanvas.boldSmallFont.stringWidth(((CommandButton)items.elementAt(i)).label)+4;
			if(itemWidth>maxItemWidth) maxItemWidth=itemWidth;
		}
	}

	public final void setVisibleRows(int availableHeight){
		// Height 200 with lineHeight 14 gives 13 rows.
		maxVisibleRows=(availableHeight/lineHeight)-1;
	}
}
