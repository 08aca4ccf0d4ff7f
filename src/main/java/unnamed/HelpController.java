/*
 * Builds a help form whose content depends on a numeric command code, then returns to the calling
 * screen when the user goes back. handleCommand creates one Form2 on demand, together with its
 * back command and the shared heading and contact text. It then clears the form, records the
 * parent screen on the BaseCanvas and dispatches to one topic builder. Each builder appends a
 * shortcut table through addKeyHelp, sometimes a list of menu options, separators from addSpacer
 * and the contact text, and only then asks ScreenManager to show the form. showScreen and
 * displayed both drop the form, so the next handleCommand builds it again from scratch.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Acts both as the ScreenHost that receives the form's commands and as its DisplayCallback.
 */
public final class HelpController implements ScreenHost, DisplayCallback {

    /**
     * The help form is null until the first handleCommand, and null again after back or a matching
     * displayed callback; a null value makes handleCommand build a new form.
     */
    private Form2 screen = null;

    public static TextButton helpItem = new TextButton("Help", 8, 45);
    public static TextButton helpLink= new TextButton("Help", 2, 20);

    /**
     * Heading placed above the first shortcut table in every topic; it is created together with
     * the form and reused by every builder.
     */
    private TextBlock2 shortcutText;
    /**
     * Closing paragraph that every topic appends last, just before the form is shown.
     */
    private TextBlock2 contactText;

    public HelpController(GridController controller) {
        super();
    }

    /**
     * Fills the form for the given command on every call; parentScreen is stored on the canvas
     * before dispatch so that showScreen can later return to it.
     */
    public final void handleCommand(int command, Displayable parentScreen) {
        // The heading, back command and listeners are set only when the form is created; clear()
        // below removes items but these settings stay.
        if (screen == null) {
            screen = new Form2();
            // Both blocks wrap to the form's content width as read at creation time, so they keep
            // that width for as long as the form lives.
            shortcutText = new TextBlock2("Shortcut keys will give you a better option of navigation", screen.getContentWidth(), (short) 100);
            contactText = new TextBlock2("For more assistance contact us at: "+"support@app.example, or visit "+"http://help.example/FAQ", screen.getContentWidth(), (short) 100);
            screen.setHeading("Help");
            screen.addCommand(SharedCommands.backButton);
            screen.setListener(this);
            ((BaseCanvas) screen).listener = this;
        }
        // The same form is reused across topics, so the items of the previous topic must be
        // removed before new ones are appended.
        screen.clear();
        ((BaseCanvas) screen).currentScreen = parentScreen;

        // A code that matches no case leaves the form cleared with its parent set, but nothing
        // calls show, so the screen does not change.
        switch(command) {
            case 5007:
                buildChatroomHelp();
                break;       
            case 5008:
                buildSearchHelp();
                break;
            case 5009:
                buildCreateRoomHelp();
                break;
            case 5005:
                buildProfileHelp();
                break;
            case 5004:
                buildGenericHelp();
                break;
            case 5003:
                buildNavigationHelp();
                break;
            case 5001:
                buildPreferencesHelp();
                break;
            case 5002:
                buildFriendsHelp();
                break;
        }
    }

    /**
     * Chatroom topic: a three-key table, an "In Chatroom" heading in menu font, the option list
     * and then the contact text; unlike the create-room, search and profile topics it adds no
     * "Select home->" line.
     */
    private void buildChatroomHelp() {

        String[] shortcuts = {" *", "Left", "Right" };
        String[] shortcutsDescriptions = { " go to home page", " go to back page", " go to next open chat tab"};



        addKeyHelp( shortcutText, shortcuts, shortcutsDescriptions);

        addSpacer(5);

        screen.addItem(new TextBlock2("In Chatroom", screen.getContentWidth(), (short) 100, 1,
                Fonts.menuFont));

        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        
        buildChatroomOptions();

        addSpacer(5);

        screen.addItem(contactText);
        screen.addLineBreak();

        // Each builder calls show only after every item has been appended.
        ScreenManager.getInstance().show(this, screen);
    }
    /**
     * Each entry follows one pattern: a title block in menu font, a line break, addGap(4, -1), a
     * description block, then addSpace(3) and a break before the next entry; the last entry ends
     * after its description.
     */
    private void buildChatroomOptions() {
        screen.addItem(new TextBlock2("Select from the following list: ", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Leave room", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
            screen.addLineBreak();
            screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To leave this chatroom.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(3);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("View members", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To view the members of this chatroom.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(3);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Close chat", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To close a chat.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(3);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Find friends", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To add new friends to your contact list.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(3);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Add to conference.", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To add friends into the chatroom.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(3);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Rename Conference", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To rename the topic of the chatroom.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(3);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Chat settings", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To change your chat notifications. You can choose sound, vibration or pop-up alerts.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();

        

    }


    /**
     * Create-room topic: a two-key table (star and Left), a "Select home->Chatroom" hint, two
     * options and the contact text.
     */
    private void buildCreateRoomHelp() {

        String[] shortcuts = {" *", "Left" };
        String[] shortcutsDescriptions = { " go to home page", " go to back page"};



        addKeyHelp( shortcutText, shortcuts, shortcutsDescriptions);

        addSpacer(5);

        // This block uses the single-argument constructor, unlike the option texts, which pass the
        // content width explicitly.
        TextBlock2 help = new TextBlock2("Select home->Chatroom");
        screen.addItem(help);

        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        buildCreateRoomOptions();

        addSpacer(5);

        screen.addItem(contactText);
        screen.addLineBreak();

        ScreenManager.getInstance().show(this, screen);
    }
    /**
     * Two entries built with the same title, gap and description pattern as the chatroom options;
     * the first description states the rule of at least 2 online friends.
     */
    private void buildCreateRoomOptions() {
        screen.addItem(new TextBlock2("Select from the following list: ", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Create chatroom", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To create a new chatroom. You must select at least 2 online friends.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(3);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("View chatrooms", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("Shows available rooms.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();

    }   

    /**
     * Search topic: the five-key list table, a "Select home->Search contents" hint, three search
     * options and the contact text.
     */
    private void buildSearchHelp() {

        String[] shortcuts = {" *", " 2,b,B", " 8,t,T", "3,d,D", "Left" };
        String[] shortcutsDescriptions = { " go to home page", " go to top of the list", " go to end of the list", " delete element from list", " go to back page"};



        addKeyHelp( shortcutText, shortcuts, shortcutsDescriptions);

        addSpacer(5);

        TextBlock2 help = new TextBlock2("Select home->Search contents");
        screen.addItem(help);

        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        buildSearchOptions();

        addSpacer(5);

        screen.addItem(contactText);
        screen.addLineBreak();

        ScreenManager.getInstance().show(this, screen);
    }
    /**
     * Entries here are separated by addSpace(5) rather than the addSpace(3) used in the chatroom
     * and create-room lists.
     */
    private void buildSearchOptions() {
        screen.addItem(new TextBlock2("Select from the following list: ", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Search", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To search the content from a list of available groups and blips.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Advanced blip search", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To search blips with advanced options. Enter keyword, select blip type and group, then click menu and select search. You can also select most recent or most popular blips", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Advanced group search", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To search groups using more advanced options. Enter keyword and then click menu and select search. You can also search group by most recent, most popular or most blips.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
    }

    /**
     * Fallback topic: the same five-key list table as search, followed directly by the contact
     * text, with no option section.
     */
    private void buildGenericHelp() {

        String[] shortcuts = {" *", " 2,b,B", " 8,t,T", "3,d,D", "Left" };
        String[] shortcutsDescriptions = { " go to home page", " go to top of the list", " go to end of the list", " delete element from list", " go to back page"};



        addKeyHelp( shortcutText, shortcuts, shortcutsDescriptions);
        
        addSpacer(5);

        screen.addItem(contactText);
        screen.addLineBreak();

        ScreenManager.getInstance().show(this, screen);
    }

    /**
     * Profile topic: a two-key table, a "Select home->My profile" hint, five profile options and
     * the contact text.
     */
    private void buildProfileHelp() {

        String[] shortcuts = {" *", "Left" };
        String[] shortcutsDescriptions = { " go to home page", " go to back page"};



        addKeyHelp( shortcutText, shortcuts, shortcutsDescriptions);

        addSpacer(5);

        TextBlock2 help = new TextBlock2("Select home->My profile");
        screen.addItem(help);

        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        buildProfileOptions();

        addSpacer(5);

        screen.addItem(contactText);
        screen.addLineBreak();

        ScreenManager.getInstance().show(this, screen);
    }
    /**
     * The first entry is followed by addSpace(3) and the later entries by addSpace(5), so the
     * spacing between entries is not uniform.
     */
    private void buildProfileOptions() {
        screen.addItem(new TextBlock2("Select from the following list: ", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Edit profile", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
            screen.addLineBreak();
            screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To edit your profile, change your name, hometown, e-mail address and other informations.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(3);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("Edit pictures", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To edit your pictures. ", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("My Blips", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To see a list of your blips.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("My groups", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To see a list of your groups. Here you'll see list of your groups. You can get all sorts of details on your groups here.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();

        screen.addItem(new TextBlock2("How to drop your blips", screen.getContentWidth(), (short) 100,
                4, Fonts.menuFont));
        screen.addLineBreak();
        screen.addGap(4, (short) -1);
        screen.addItem(new TextBlock2("To see the procedure of dropping blips, and also how to drop blips without being logged in.", screen.getContentWidth(), (short) 100));
        screen.addLineBreak();

    }

    /**
     * Friends topic: two shortcut tables. The general list keys (shortcuts2) come first under the
     * shared heading, then the seven friend-page keys under their own heading.
     */
    private void buildFriendsHelp() {

        String[] shortcuts = {" 1,w,W", " 7,s,S", " 2,b,B", " 8,t,T", "3,d,D", " *", "Right" };
        String[] shortcutsDescriptions = { " page up", " page down", " go to top of the list", " go to end of the list", " remove friend", " go to home page", " go to the chat window for the selected friend"};


        String[] shortcuts2 = {" *", " 2,b,B", " 8,t,T", "3,d,D", "Left" };
        String[] shortcutsDescriptions2 = { " go to home page", " go to top of the list", " go to end of the list", " delete element from list", " go to back page"};

        // shortcuts2 is used before shortcuts, so the general table appears above the
        // friend-specific one even though it is declared second.
        addKeyHelp( shortcutText, shortcuts2, shortcutsDescriptions2);

        addSpacer(5);

        // This heading uses the system font and is created fresh on each call, unlike the shared
        // shortcutText.
        addKeyHelp( new TextBlock2("In Friends page", screen.getContentWidth(), (short) 100,
                1, Fonts.systemFont), shortcuts, shortcutsDescriptions);

        addSpacer(5);

        screen.addItem(contactText);
        screen.addLineBreak();

        ScreenManager.getInstance().show(this, screen);
    }
    

    /**
     * Preferences topic: the common list keys plus "Right" for opening the selected preference,
     * giving six pairs, then the contact text.
     */
    private void buildPreferencesHelp() {
        String[] shortcuts = {" *", " 2,b,B", " 8,t,T", "3,d,D",  "Left", "Right" };
        String[] shortcutsDescriptions = { " go to home page", " go to top of the list", " go to end of the list", " delete element from list", " go to back page", " go to the selected preference page"};

        addKeyHelp( shortcutText, shortcuts, shortcutsDescriptions);

        addSpacer(5);

        screen.addItem(contactText);
        screen.addLineBreak();

        ScreenManager.getInstance().show(this, screen);
    }

    /**
     * Navigation topic: fifteen key/description pairs, from the arrow keys through zoom and home,
     * then the contact text.
     */
    private void buildNavigationHelp() {
        String[] shortcuts = {"Left", "Right", "Up", "Down", " W /  2", " A /  4", " D /  6", " S /  8", " 1", " 3", " 7", " 9", " Z /  5", " X /  0", " *" };
        String[] shortcutsDescriptions = { " navigate to left", " navigate to right", " navigate to up", " navigate to down", " large scale navigate to up", " large scale navigate to left", " large scale navigate to right", " large scale navigate to down", " large scale navigate to up and left", " large scale navigate to up and right", " large scale navigate to down and left", " large scale navigate to down and right", " zoom in", " zoom out", " go to home page"};

        addKeyHelp( shortcutText, shortcuts, shortcutsDescriptions);

        addSpacer(5);

        screen.addItem(contactText);
        screen.addLineBreak();

        ScreenManager.getInstance().show(this, screen);
    }

    /**
     * Appends a heading and a two-column table. keys[i] is paired with descriptions[i] by
     * position, so every caller passes two arrays of equal length; the keys are drawn in menu font
     * and the descriptions in label font.
     */
    private void addKeyHelp(TextBlock2 text, String[] shortcutText, String[] shortcutText2) {
        screen.addItem(text);
        screen.addLineBreak();
        screen.addSpace(5);
        screen.addLineBreak();
        screen.addTable(shortcutText, Fonts.menuFont, shortcutText2, Fonts.labelFont);
        screen.addLineBreak();
    }

    /**
     * Draws a symmetric separator: for addSpacer(5) the form gets space 5, break, image, break,
     * space 5, break, so the image sits between equal gaps.
     */
    private void addSpacer(int space) {
        screen.addSpace(space);
        screen.addLineBreak();
        screen.addImage(ImageUtil.getImage(24));
        screen.addLineBreak();
        screen.addSpace(space);
        screen.addLineBreak();
    }

    /**
     * Back handling: both the back command and the left-key command return to the screen stored in
     * handleCommand, using GridController.getScreenOwner to find its host; any other command is
     * ignored.
     */
    public final void showScreen(TextButton command, Displayable parent) {
        if (command == SharedCommands.backButton || command == BaseCanvas.leftKeyCommand) {
            ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas)
                (screen)).currentScreen), (
                    (BaseCanvas) (screen)).currentScreen);

            // The form is dropped after showing the parent screen, so the next handleCommand
            // creates a fresh Form2 and recreates both text blocks.
            screen = null;
        }
    }

    /**
     * Drops the form and both shared text blocks; the next handleCommand sees a null screen and
     * rebuilds all three.
     */
    private void clearScreens() {
        shortcutText = null;
        contactText = null;
        screen = null;
    }

    /**
     * Ignored; the text blocks keep the width they were given when they were created.
     */
    public final void onSizeChanged(int useNormal, int flags ){
    }

    /**
     * Runs clearScreens only when the displayed screen is this help form; callbacks for any other
     * displayable leave the state unchanged.
     */
    public final void displayed(Displayable s) {
        if (s == screen) {
            clearScreens();
        }
    }
}
