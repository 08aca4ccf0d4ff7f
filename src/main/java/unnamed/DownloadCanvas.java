package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
*Shows the download progress and lets the user cancel the download.
*/
public final class DownloadCanvas extends ListRenderer
{
	private int progress=0;
	private MainCanvas downloader;
	private boolean downloading=false;

	/**
	*Constructor
	*Initialises the instance variables.
	*/
	public DownloadCanvas(MainCanvas app,Display display)
	{
		downloader=app;
	}

	/**
	*This is called when key pressed in this Canvas.
	*/
	public final void setIndex(int keyCode)
	{
		// Key -7 cancels the download.
		if(keyCode==-7)
		{
			downloader.clearScreen();
			ScreenHelper.showMessage("Cancelling download...");
		}
	}

	/**
	*This paints the downloading progress bar
	*/
	public final void paintItem(Graphics 	graphics,int itemProgress,int width)
	{
		ShapeDrawer.drawScrollThumb(graphics,itemProgress,width,0,PopupMenu.barHeight,ColorThemes.hintColor,ColorThemes.panelColor);
		ShapeDrawer.drawTitleBar(graphics,itemProgress,width,PopupMenu.barHeight,null,"Back");

		// The progress text and bar are drawn only while downloading is true.
		if(downloading)
		{
			graphics.setColor(ColorThemes.titleColor);
			graphics.setFont(StartupCanvas.boldSmallFont);
			graphics.drawString("Downloading... "+progress+" %",itemProgress/8,width/4-(IconFactory.iconSize+12)-StartupCanvas.boldSmallFont.getHeight(),Graphics.TOP|Graphics.LEFT);
			ShapeDrawer.drawScrollBar(graphics,itemProgress/8,width/4,3*itemProgress/4,IconFactory.iconSize+12,progress);
		}
	}
}
