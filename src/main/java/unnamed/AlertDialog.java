/*
 * Shows a single shared full-screen dialog with an icon, a title and a scrollable message over
 * whatever screen it interrupted. install must run once with the Display before any show method,
 * because it creates the instance and its text items. Each public show variant sets the soft keys
 * and the menu listener, then the private show records the background screen and, for plain
 * alerts, the screen that Ok returns to. It then lays out the content, resets scrolling and makes
 * the dialog current. All state lives in static fields, so each new call overwrites the state of
 * the previous alert.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AlertDialog extends BaseScreen implements FriendsEventListener
{
    private static final int padding = StartupCanvas.padding;
    /**
     * Screen width less padding on both sides and 4 more pixels; for example, a 240 px screen with
     * padding 5 gives 226.
     */
    private static final int contentWidth = StartupCanvas.screenWidth - padding * 2 - 4;
    /**
     * Set only by showConfirmDialog; commandAction2 sends yes and no results to it.
     */
    private static FriendsEventListener alertListener;
    
    public static AlertDialog instance;

    /**
     * Screen that Ok returns to; only non-dialog calls to show change it.
     */
    private static Displayable previousScreen = null;
    /**
     * Screen painted behind the dialog so that the dialog looks like an overlay.
     */
    private static Displayable backgroundScreen = null;
    /**
     * Used instead of WaitScreen as the return target, so Ok never lands back on a wait message.
     */
    public static Displayable defaultScreen = null;
    
    private static TextItem messageText = null;
    private static TextItem titleText = null;
    /**
     * Holds the icon; its width shifts the title and message column to the right in paint.
     */
    private static ImageComponent scrollWidget = null;
    
    /**
     * commandAction2 compares these buttons by identity, so callers must pass these exact
     * instances.
     */
    public final static CommandButton okCommand = new CommandButton( "Ok", 8, 0 );
    public static final CommandButton yesCommand = new CommandButton( "Yes", 8, 0 );
    public static final CommandButton noCommand = new CommandButton( "No", 2, 0 );
    
    private static Display display = null;
    /**
     * Returned to alertListener together with the button code so the listener can tell its dialogs
     * apart.
     */
    private static int callbackId = -1;
    
    /**
     * Height of the laid-out content, including three paddings; scrollDown uses it as the scroll
     * limit.
     */
    private static int contentHeight;
    
    /**
     * Visible content height, recomputed on each paint; scrollDown reads the value from the latest
     * paint.
     */
    private int viewHeight2;
    
    /**
     * Pixels scrolled; each show resets it to 0, and the scroll methods keep it between 0 and
     * contentHeight minus viewHeight2.
     */
    private static int scrollOffset = 0;
    
    
    /**
     * Creates the singleton and its text items. Text wraps 45 px narrower than the content, which
     * leaves the column that the icon is given in show.
     */
    public static void install( Display display )
    {
        AlertDialog.display = display;        
        instance = new AlertDialog();
        instance.setMenuStyle( instance );

        messageText = new TextItem( "", contentWidth - 45 - padding, 100, StartupCanvas.smallFont );
        titleText = new TextItem( "", contentWidth - 45 - padding, 100, StartupCanvas.boldFont );
        messageText.setTextColor( 0xFFFFFF );
        titleText.setTextColor( 0xFFFFFF );
        scrollWidget = new ImageComponent( null );
    }
    
    public static void showAlert( String body, Displayable returnScreen, int iconType )
    {
        // Non-dialog mode with the title fixed to "Alert"; Ok returns to returnScreen, or to the
        // current screen when returnScreen is null.
        instance.hideMenu();
        instance.setLeftKey( okCommand );
        instance.setMenuStyle( instance );
        show("Alert", body, returnScreen, false, iconType );
    }

    public static void showMessage( String title, String body, Displayable returnScreen, int iconType )
    {
        instance.hideMenu();
        instance.setLeftKey( okCommand );
        instance.setMenuStyle( instance );
        show( title, body, returnScreen, false, iconType);
    }
    
    /**
     * Passes the caller's listener to setMenuStyle where the other variants pass the dialog
     * itself. Dialog mode leaves previousScreen as an earlier alert set it.
     */
    public static void showAlertWithListener( FriendsEventListener listener, String title, String body, int iconType )
    {
        instance.hideMenu();
        instance.setLeftKey( okCommand );
        instance.setMenuStyle( listener );
        show( title, body, null, true, iconType );
    }
    
    /**
     * Registers Yes and No and stores the listener and id. commandAction2 then reports Yes as 2000
     * and No as 2001 with this id.
     */
    public static void showConfirmDialog( FriendsEventListener listener, String title, String body, int id, int iconType )
    {
        instance.hideMenu();
        instance.setLeftKey( yesCommand );
        instance.setLeftKey( noCommand );
        instance.setMenuStyle( instance );
        alertListener = listener;
        callbackId = id;
        show( title, body, null, true, iconType );
    }
    
    
    /**
     * The dialog flag decides whether the return target is updated; icon, text, height and scroll
     * are reset on every call.
     */
    private static void show( String title, String body, Displayable returnScreen, boolean dialog, int iconType )
    {
        // The background is captured only when the dialog is not already showing, so alerts shown
        // one after another keep the real screen underneath.
        if( !(display.getCurrent() instanceof AlertDialog) ){
            backgroundScreen = display.getCurrent();
        }
        
        if( !dialog  ) {
            if( returnScreen == null )
            {
                returnScreen = display.getCurrent();
            }
            
            // Never records the dialog itself as the place to return to; previousScreen then keeps
            // its earlier value.
            if( returnScreen != instance )
            {
                previousScreen = returnScreen;
            }
            
            if( previousScreen == WaitScreen.instance )
            {
                previousScreen = defaultScreen;
            }
        }
        
        // The width 45 matches the space reserved for the icon in install.
        scrollWidget.setImage( IconFactory.getImage( iconType ), 45, 102 );
        
        int iconHeight = scrollWidget.height;
        
        titleText.setText( title );
        messageText.setText( body );
        // For example, a title of 20 px, a message of 60 px, an icon of 40 px and padding of 5
        // give max(80, 40) + 15 = 95.
        contentHeight = Math.max( titleText.height + messageText.height, iconHeight ) + (padding * 3);
        scrollOffset = 0;

        display.setCurrent( instance );

        // Repaints only if the Display really switched; serviceRepaints then finishes any pending
        // paint before returning.
        if(display.getCurrent().equals(instance)){
            instance.repaint();
        }
        instance.serviceRepaints();
    }
    
    public final void keyPressed( int keyCode )
    {
        processKey( keyCode );
    }
    
    /**
     * Ok goes back to previousScreen; Yes and No do not change screens themselves and leave that
     * to the listener.
     */
    public final void commandAction2( CommandButton command, Displayable displayable )
    {
        if( command == okCommand )
        {
            display.setCurrent( previousScreen );
        }
        else if( command == yesCommand )
        {
            alertListener.onAlert( callbackId, 2000 );
        }
        else if( command == noCommand )
        {
            alertListener.onAlert( callbackId, 2001 );
        }
    }
    /**
     * Base key handling goes first; only keys it does not consume reach the scroll cases.
     */
    private void processKey( int keyCode )
    {
        boolean done = super.handleKey( keyCode );
        
        if( !done )
        {
            switch( keyCode )
            {
            case -1:
                scrollUp();
                break;
                
            case -2:
                scrollDown();
                break;
            }
        }
    }
    /**
     * Empty; implementing the interface lets the dialog pass itself to setMenuStyle.
     */
    public final void onAlert(int id, int button) {}
    
    /**
     * Paints the background first, then the content box anchored above the menu bar, then the menu
     * bar itself.
     */
    public final void paint( Graphics g )
    {
        setFullScreenMode( true );
        
		//Background
	    if (backgroundScreen instanceof ItemListScreen){
			((ItemListScreen)backgroundScreen).paint(g);
		} else if (backgroundScreen instanceof ItemListCanvas){
			((ItemListCanvas)backgroundScreen).paint(g);
		} else if (backgroundScreen instanceof MapScreen){
			((MapScreen)backgroundScreen).paint(g);
		} else if (backgroundScreen instanceof WaitScreen){
			((WaitScreen)backgroundScreen).paint(g);
		} else {
            // Screens of any other type get a plain drawn backdrop instead of their own paint.
            ShapeDrawer.drawScrollThumb( g, getScreenWidth(), getScreenHeight() + 2, 0, PopupMenu.headerHeight,
                                          ColorThemes.hintColor,
                                          ColorThemes.panelColor );
		}

	    
		// Saves the current translation in the inherited fields viewHeight and lastKey so it can
		// be restored before the menu is drawn.
		this.viewHeight = g.getTranslateX();
		this.lastKey = g.getTranslateY();
		
        //render item contents
        viewHeight2 = StartupCanvas.screenHeight - PopupMenu.getBarHeight() - padding * 2;
        // Anchors the box to the bottom of the view: with a view of 200, content of 95 and padding
        // of 5, the box starts at y = 200 - 95 + 5 = 110.
        g.translate( padding, viewHeight2 - Math.min( viewHeight2, contentHeight) + padding );
        g.setClip( 0, 0, contentWidth, viewHeight2 );
        // Content moves up by scrollOffset; the rounded rectangle is drawn at +scrollOffset so it
        // stays fixed on screen.
        g.translate( 0,  -scrollOffset );
       		
        g.setColor(0x5B5B5A);
		g.fillRoundRect(0,scrollOffset,contentWidth,viewHeight2, 10,10);  
        
        g.translate( 0, padding );
        
        // icon
        g.translate( 0, scrollOffset );
        // The translations around this call cancel the scroll, so the icon stays fixed while the
        // title and message move.
        scrollWidget.paint( g );
        g.translate( 0, -scrollOffset );
        
        // Adds scrollOffset to offset the scroll translation, so this down arrow sits at a fixed
        // spot near the bottom. It shows while content extends below the view.
        if( contentHeight > (viewHeight2 + scrollOffset) )
        {
            g.setColor( 0xFFFFFF );
            g.fillTriangle( padding, (viewHeight2 + scrollOffset ) - padding - 20, padding + 10, (viewHeight2 + scrollOffset ) - padding - 20, padding + 5, (viewHeight2 + scrollOffset ) - padding - 2 );
        }
        
        // The up arrow sits just above the down arrow and appears only after scrolling down.
        if( contentHeight > viewHeight2 && scrollOffset != 0 )
        {
            g.setColor( 0xFFFFFF );
            g.fillTriangle( padding, (viewHeight2 + scrollOffset ) - padding - 22, padding + 10, (viewHeight2 + scrollOffset ) - padding - 22, padding + 5, (viewHeight2 + scrollOffset ) - padding - 40 );
        }
        // Title and message start to the right of the icon.
        g.translate( scrollWidget.width, 0 );
        
        // title
        titleText.paint( g );
        
        // message
        g.translate( 0, titleText.height + padding );
        messageText.paint( g );
        
        // Translates by the difference back to the saved origin, then clips to the bar strip at
        // the bottom for the menu.
        g.translate(viewHeight - g.getTranslateX() , lastKey - g.getTranslateY());
        g.setClip( 0, StartupCanvas.screenHeight - PopupMenu.getBarHeight(), StartupCanvas.screenWidth, PopupMenu.getBarHeight() );
        menu.paint( g, StartupCanvas.screenWidth, StartupCanvas.screenHeight );
    }
    
    /**
     * Steps up 20 px and stops at 0; for example, an offset of 15 becomes 0.
     */
    private void scrollUp()
    {
        if( (scrollOffset - 20) >= 0 )
        {
            scrollOffset -= 20;
        }
        else
        {
            scrollOffset = 0;
        }
        
        repaint();
    }
    
    /**
     * Steps down 20 px, but stops so the content bottom meets the view bottom. With content 300,
     * view 200 and offset 90, the sum 310 exceeds 300, so delta 10 gives offset 100.
     */
    private void scrollDown()
    {
        if( (scrollOffset + viewHeight2 + 20) <= contentHeight )
        {
            scrollOffset += 20;
        }
        else
        {
            int delta = contentHeight - (scrollOffset + viewHeight2);
            
            // Content shorter than the view gives a negative delta, so the offset stays at the
            // top.
            if( delta < 0 )
            {
                scrollOffset = 0;
            }
            else
            {
                scrollOffset += delta;
            }
        }
        
        repaint();
    }
}
