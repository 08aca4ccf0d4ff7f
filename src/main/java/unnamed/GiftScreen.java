/*
 * Runs the gift screens: a category list, a gift shop list, received and purchased gift lists, a
 * gift details form and a message form, each built on first use and then cached. The show methods
 * that take a status record where Back should return, show a wait text and ask AppServices
 * settings for data; they display nothing themselves. showCategories, the three list methods and
 * showGiftDetail fill a screen from the JSON array or Gift they are handed and then display it.
 * showScreen routes every command by matching the displayable against the cached screens,
 * onSizeChanged handles dialog answers and onSelected handles the friend choice. Sending a gift
 * relies on shared fields set in order: showGiftDetail sets the selected gift, then the friend
 * selector fills the friend ids, then the message form sends.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class GiftScreen implements ScreenHost, DisplayCallback, SelectionListener {

    /**
     * Created together with its five action buttons in getGiftDetailsForm; setMode needs those
     * buttons to be non-null, which is why it fetches the form through the getter.
     */
    private Form2 giftDetailsForm;
    private TextButton sendGiftCommand, thankYouCommand, sendPurchaseCommand, acceptGiftCommand, rejectGiftCommand;
    private OptionList purchasedGiftList;
    private TextButton purchasedDetailsCommand;
    private OptionList receivedGiftList;
    private TextButton receivedDetailsCommand;
    private OptionList giftCategoryList;
    private TextButton showGiftsCommand, receivedGiftsCommand, purchasedGiftsCommand;
    private OptionList giftShopList;
    private TextButton shopDetailsCommand;
    private Form2 messageForm;
    private TextBlock2 messageField;
    public TextInputScreen messageEditor;
    private TextButton sendMessageCommand;
    /**
     * Mode last passed to setMode, -1 until then; judging by the buttons setMode adds, 100 is
     * send, 101 thank you, 102 buy from the shop and 103 accept or reject. handleBack and the 1014
     * dialog answer reuse it to rebuild the same view.
     */
    public int pendingAction = -1;
    public String recipientName = "";
    /**
     * senderName, giftNote and giftDate are read only by showGiftDetail, and only in modes 101 and
     * 103, to build the note and the "From ... at ..." line.
     */
    public String senderName = "";
    public String giftNote = "";
    public String giftDate = "";
    /**
     * Set by showGiftDetail and overwritten by the 2000 purchase answer; sendGift and handleBack
     * send this id.
     */
    public String selectedGiftId = "";
    /**
     * selectedGift and giftImage keep the last gift drawn, so the 1014 dialog answer can redraw
     * the form without a new request; giftImage also appears on the message form.
     */
    public Gift selectedGift = null;
    public Image giftImage = null;
    private FriendSelector friendSelector;
    /**
     * Last shop category requested, kept so handleBack can request the same shop list again.
     */
    private String categoryName = "";
    /**
     * Filled by onSelected; the message form sends only to element 0, so a friend must be chosen
     * before Send is pressed.
     */
    private String[] selectedFriendIds = null;

    public GiftScreen()
    {
    }

    /**
     * Builds the form once with all five action buttons; setMode later removes the ones the
     * current mode does not use. The listener is both registered through setListener and assigned
     * to the public field.
     */
    public Form2 getGiftDetailsForm() {
        if(giftDetailsForm == null) {
            giftDetailsForm = new Form2();
            giftDetailsForm.setTitle("Gift details");
            sendGiftCommand = new TextButton("Send gift", 2, 11);
            thankYouCommand = new TextButton("Say thank you", 2, 12);
            sendPurchaseCommand = new TextButton("Send gift", 2, 13);
            acceptGiftCommand = new TextButton("Accept gift", 2, 15);
            rejectGiftCommand = new TextButton("Reject gift",8, 16);
            giftDetailsForm.addCommand(sendGiftCommand);
            giftDetailsForm.addCommand(thankYouCommand);
            giftDetailsForm.addCommand(sendPurchaseCommand);
            giftDetailsForm.addCommand(acceptGiftCommand);
            giftDetailsForm.addCommand(rejectGiftCommand);
            giftDetailsForm.addCommand(SharedCommands.backButton);
            giftDetailsForm.addCommand(GridController.homeCommand);
            giftDetailsForm.setListener(this);
            giftDetailsForm.listener = this;
        }
        return giftDetailsForm;
    }

    /**
     * Builds the purchased list once with a details button plus the shared back and home buttons;
     * the other list getters follow the same pattern, and the clear methods null these fields so
     * the getter builds them again.
     */
    private OptionList getPurchasedGiftList()
    {
        if(purchasedGiftList == null)
        {
            purchasedGiftList = new OptionList();
            purchasedGiftList.setTitle("My purchased gifts");
            purchasedDetailsCommand = new TextButton("Gift details", 2, 11);
            purchasedGiftList.addCommand(purchasedDetailsCommand);
            purchasedGiftList.addCommand(SharedCommands.backButton);
            purchasedGiftList.addCommand(GridController.homeCommand);
            purchasedGiftList.setListener(this);
            purchasedGiftList.listener = this;
        }
        return purchasedGiftList;
    }

    private OptionList getReceivedGiftList()
    {
        if(receivedGiftList == null)
        {
            receivedGiftList = new OptionList();
            receivedGiftList.setTitle("My received gift");
            receivedDetailsCommand = new TextButton("Gift details", 2, 11);
            receivedGiftList.addCommand(receivedDetailsCommand);
            receivedGiftList.addCommand(SharedCommands.backButton);
            receivedGiftList.addCommand(GridController.homeCommand);
            receivedGiftList.setListener(this);
            receivedGiftList.listener = this;
        }
        return receivedGiftList;
    }

    public OptionList getGiftCategoryList()
    {
        if(giftCategoryList == null)
        {
            giftCategoryList = new OptionList();
            giftCategoryList.setTitle("Gift categories");
            showGiftsCommand = new TextButton("Show gifts", 2, 11);
            receivedGiftsCommand = new TextButton("Received gifts", 8, 12);
            purchasedGiftsCommand = new TextButton("My purchased gifts", 8, 13);
            giftCategoryList.addCommand(receivedGiftsCommand);
            giftCategoryList.addCommand(purchasedGiftsCommand);
            giftCategoryList.addCommand(showGiftsCommand);
            giftCategoryList.addCommand(SharedCommands.backButton);
            giftCategoryList.addCommand(GridController.homeCommand);
            giftCategoryList.setListener(this);
            giftCategoryList.listener = this;
        }
        return giftCategoryList;
    }

    private OptionList getGiftShopList()
    {
        if(giftShopList == null)
        {
            giftShopList = new OptionList();
            giftShopList.setTitle("Gift shop");
            shopDetailsCommand = new TextButton("Gift details", 2, 11);
            giftShopList.addCommand(shopDetailsCommand);
            giftShopList.addCommand(SharedCommands.backButton);
            giftShopList.addCommand(GridController.homeCommand);
            giftShopList.setListener(this);
            giftShopList.listener = this;
        }
        return giftShopList;
    }

    /**
     * Builds the message form once: an instruction block, plus a text editor limited to 320
     * characters whose text box is titled "Gift message".
     */
    private Form2 getMessageForm()
    {
        if(messageForm == null)
        {
            messageForm = new Form2();
            messageForm.setTitle("Message");
            messageField = new TextBlock2("Enter a message to go with the gift", messageForm.getContentWidth(), (short)100);
            messageEditor = new TextInputScreen(messageForm, messageForm.getContentWidth(), (short)100, "", 0);
            messageEditor.setMaxLength(320);
            messageEditor.textBox.setTitle("Gift message");
            sendMessageCommand = new TextButton("Send", 2, 11);
            messageForm.addCommand(sendMessageCommand);
            messageForm.addCommand(SharedCommands.backButton);
            messageForm.addCommand(GridController.homeCommand);
            messageForm.setListener(this);
            messageForm.listener = this;
        }

        return messageForm;
    }

    /**
     * Rebuilds the form's content each time it is shown, so the image matches the current
     * giftImage; the same editor instance is added again. The origin is stored as currentScreen
     * and later passed to sendGift.
     */
    private void showMessageForm(Displayable originScreen)
    {
        // Calling the getter here makes sure messageForm, messageField and messageEditor exist
        // before the lines below use the fields directly.
        getMessageForm().currentScreen = originScreen;
        messageForm.clear();
        messageForm.addSpace(5);
        messageForm.addLineBreak();
        messageForm.addItem(messageField);
        messageForm.addLineBreak();
        // A gap of a quarter of the label font height separates the instruction text from the
        // editor.
        messageForm.addSpace(Fonts.labelFont.getHeight() / 4);
        messageForm.addLineBreak();
        messageForm.addItem(messageEditor);
        messageForm.addLineBreak();
        messageForm.addSpace(10);
        messageForm.addLineBreak();
        // The image box is added only when showGiftDetail has set an image.
        if(giftImage != null)
        {
            messageForm.addItem(new ImageBox(giftImage, messageForm.getContentWidth(), (short)100, 1, true));
            messageForm.addLineBreak();
        }
        messageForm.addSpace(5);
        messageForm.addLineBreak();

        ScreenManager.getInstance().show(this, messageForm);
    }

    /**
     * The four request methods share one pattern: the origin is stored only when it is non-null,
     * so a refresh from handleBack with a null origin keeps the earlier Back target; the wait text
     * is shown only when status is non-empty.
     */
    private void showPurchasedGifts(String status, Displayable originScreen)
    {
        if(originScreen != null)
        {
            getPurchasedGiftList().currentScreen = originScreen;
        }
        if(status != null && !status.equals("")){
            StatusBar.showWait(status);
        }
        // The request is keyed on the username held in deviceInfo.locationSettings, and the origin
        // screen goes with it.
        AppServices.getInstance().settings.requestPurchasedGifts(AppServices.getInstance().deviceInfo.locationSettings.username, originScreen);
    }

    private void showReceivedGifts(String status, Displayable originScreen)
    {
        if(originScreen != null)
        {
            getReceivedGiftList().currentScreen = originScreen;
        }
        if(status != null && !status.equals("")){
            StatusBar.showWait(status);
        }
        AppServices.getInstance().settings.requestReceivedGifts(AppServices.getInstance().deviceInfo.locationSettings.username, originScreen);
    }

    public void showGiftCategories(String status, Displayable originScreen)
    {
        if(originScreen != null)
        {
            getGiftCategoryList().currentScreen = originScreen;
        }
        if(status != null && !status.equals("")){
            StatusBar.showWait(status);
        }
        AppServices.getInstance().settings.requestGiftCategories(originScreen);
    }

    /**
     * The category is saved before the request so handleBack can repeat it; the thank-you path
     * passes "" here, which replaces the saved category.
     */
    private void showGiftShop(String status, Displayable originScreen, String category)
    {
        categoryName = category;
        if(originScreen != null)
        {
            getGiftShopList().currentScreen = originScreen;
        }
        if(status != null && !status.equals("")){
            StatusBar.showWait(status);
        }
        AppServices.getInstance().settings.requestAvailableGifts(originScreen, category);
    }

    /**
     * Removes every command and adds back only the action buttons for this mode, followed by back
     * and home; any mode other than 100 to 103 leaves only back and home. The mode is also saved
     * in pendingAction.
     */
    public void setMode(int mode)
    {
        pendingAction = mode;
        Form2 giftDetailsForm = getGiftDetailsForm();
        giftDetailsForm.clearCommands();

        if(mode == 100)
        {
            giftDetailsForm.addCommand(sendGiftCommand);
        }else if (mode == 101)
        {
            giftDetailsForm.addCommand(thankYouCommand);
        }else if(mode == 103)
        {
            giftDetailsForm.addCommand(acceptGiftCommand);
            giftDetailsForm.addCommand(rejectGiftCommand);
        }else if(mode == 102)
        {
            giftDetailsForm.addCommand(sendPurchaseCommand);
        }
        giftDetailsForm.addCommand(SharedCommands.backButton);
        giftDetailsForm.addCommand(GridController.homeCommand);
    }

    /**
     * Stores the origin and switches the form's buttons with setMode before requesting details by
     * gift id; this method does not draw the content, which is the job of showGiftDetail.
     */
    public void showGiftDetails(String status, String giftId, Displayable originScreen, int mode)
    {
        if(originScreen != null)
        {
            getGiftDetailsForm().currentScreen = originScreen;
        }

        setMode(mode);

        if(status != null && !status.equals("")){
            StatusBar.showWait(status);
        }
        AppServices.getInstance().settings.requestGiftDetails(giftId, originScreen);
    }

    /**
     * Lists the categories after a leading "All" row whose data object has an empty CATEGORY_NAME.
     * Each row keeps its JSON object, so a selection in showScreen can read CATEGORY_NAME from it;
     * image stays null, so no row has an icon.
     */
    public void showCategories(JsonArray np) throws JsonException
    {
        getGiftCategoryList().clear();
        Image image = null;

        JsonObject json = new JsonObject("{\"CATEGORY_NAME\":\"\"}");

        giftCategoryList.addImageTextAt(image, "All", json, false, 4);

        for(int i = 0; i < np.size(); i++)
        {
            json = np.getObject(i);
            giftCategoryList.addImageTextAt(image, json.getString("CATEGORY_NAME"), json, false, 4);
        }

        ScreenManager.getInstance().show(this, giftCategoryList);
    }

    /**
     * Fills the purchased list and skips entries whose IS_USED is true. images is indexed by
     * position in np, not by list row, so when it is non-null it needs at least np.size() entries;
     * for example, if entry 0 is used, images[1] goes to the first row.
     */
    public void showPurchasedGiftList(Image[] images, JsonArray np) throws JsonException
    {
        getPurchasedGiftList().clear();
        JsonObject json;

        for(int i = 0; i < np.size(); i++)
        {
            json = np.getObject(i);

            if(json.getBoolean("IS_USED"))
            {
                continue;
            }
            String[] lines = new String[2];
            lines[0] = json.getString("GIFT_NAME");
            // Only the text before the first space of PURCHASE_DATE is shown, through firstToken.
            lines[1] = "Purchased: " + firstToken(json.getString("PURCHASE_DATE"));

            purchasedGiftList.addMultiLine(images == null ? null : images[i], lines, json);
        }
        ScreenManager.getInstance().show(this, purchasedGiftList);
    }

    /**
     * Each received row has three lines: the gift name, the first token of SENT_DATE and the
     * sender's nick name; images is indexed the same way as np.
     */
    public void showReceivedGiftList(Image[] images, JsonArray np) throws JsonException
    {
        getReceivedGiftList().clear();
        JsonObject json;
        for(int i = 0; i < np.size(); i++)
        {
            json = np.getObject(i);
            String[] lines = new String[3];

            lines[0] = json.getString("GIFT_NAME");
            lines[1] = "Sent date: " + firstToken(json.getString("SENT_DATE"));
            lines[2] = "Sent by: " + json.getString("SENDER_NICK_NAME");

            receivedGiftList.addMultiLine(images == null ? null : images[i], lines, json);
        }

        ScreenManager.getInstance().show(this, receivedGiftList);
    }

    /**
     * Each shop row shows the name, PRICE after "Price: R" and REMAINING_QUANTITY. The row's JSON
     * object is what confirmSend and the 2000 dialog answer later read GIFT_NAME, PRICE and
     * ID_GIFT from.
     */
    public void showShopGiftList(Image[] images, JsonArray np) throws JsonException
    {
        getGiftShopList().clear();
        JsonObject json;
        for(int i = 0; i < np.size(); i++)
        {
            json = np.getObject(i);

            String[] lines = new String[3];

            lines[0] = json.getString("GIFT_NAME");

            lines[1] = "Price: R" + json.getString("PRICE");

            lines[2] = "Quantity left: " +  json.getString("REMAINING_QUANTITY");

            giftShopList.addMultiLine(images == null ? null : images[i], lines, json);
        }

        ScreenManager.getInstance().show(this, giftShopList);
    }

    /**
     * Stores the gift, its id and its image as the current selection, then lays out a header card
     * and a rounded card holding the image, name, description and a section that depends on the
     * mode. Modes 103 and 101 show the note and the sender line, mode 100 shows only the price,
     * and any other mode (such as 102) shows the price, stock and expiry.
     */
    public void showGiftDetail(Image image, Gift gift, int mode) throws JsonException
    {
        getGiftDetailsForm().clear();

        selectedGiftId = gift.giftId;
        selectedGift = gift;
        giftImage = image;

        Form2 giftForm = getGiftDetailsForm();
        giftForm.clear();
        TextBlock2 info;

        // The header reads "Buy gift" only in the shop purchase mode 102.
        if(mode == 102)
        {
            info = new TextBlock2("Buy gift");
        }else {
            info = new TextBlock2("Your gift");
        }
        info.setColor(ColorTheme.transparentColor);
        CompositeItem infoCard = new CompositeItem(info, null,
                new Spacer(3, 5), giftForm.getContentWidth());
        infoCard.setStyle(ColorTheme.footerColor);

        giftForm.addSpace(5);
        giftForm.addLineBreak();
        giftForm.addItem(infoCard);
        giftForm.addLineBreak();

        // The gift content goes into an ItemFlow so that its total height can size the background
        // shape once all items are added.
        ItemFlow list = new ItemFlow(giftForm);

        CompositeLayer clayer = new CompositeLayer();
        // cbg starts at the view height but is resized further down to the flow's content height.
        RoundedRectShape cbg = new RoundedRectShape(giftForm.getContentWidth(), giftForm.getViewHeight(), ColorTheme.cardColor);

        list.addSpace(5);
        list.addNewline();
        list.addItem(new ImageBox(image, giftForm.getContentWidth(), (short)100, 1));
        list.addNewline();
        list.addSpace(5);
        list.addNewline();
        list.addItem(new TextBlock2(gift.name, giftForm.getContentWidth(),
                (short)100, 1, Fonts.plainFont, ColorTheme.transparentColor));
        list.addNewline();
        list.addSpace(5);
        list.addNewline();
        list.addIndent(3);
        list.addItem(new TextBlock2(gift.description, giftForm.getContentWidth(),
                (short)100, 1, Fonts.menuFont, ColorTheme.transparentColor));
        list.addNewline();
        list.addSpace(5);
        list.addNewline();
        list.addIndent(3);

        if(mode == 103 || mode == 101){
            list.addItem(new TextBlock2("With the following note",
                    giftForm.getContentWidth(), (short)100, 1, Fonts.menuFont,
                    ColorTheme.transparentColor));
            list.addNewline();
            list.addIndent(3);
            list.addItem(new TextBlock2(giftNote, giftForm.getContentWidth(),
                    (short)100, 4, Fonts.labelFont, ColorTheme.transparentColor));
            list.addNewline();
            list.addSpace(5);
            list.addNewline();
            list.addIndent(3);
            // mw starts as the content width minus the "From " label width plus 2, then loses the
            // sender's width; each block's share is its width times 100 divided by the content
            // width. Example: content width 200 and "From " 28 wide give a 30 px label (15), a 50
            // px sender (25) and 120 px for the date (60).
            int mw = (giftForm.getContentWidth()) - (Fonts.labelFont.stringWidth("From ")+2);
            list.addItem(new TextBlock2("From ", Fonts.labelFont.stringWidth("From ")+2,
                    (short)(((Fonts.labelFont.stringWidth("From ")+2) * 100) / giftForm.getContentWidth()), 4,
                    Fonts.labelFont, ColorTheme.transparentColor));
            list.addItem(new TextBlock2(senderName, Fonts.menuFont.stringWidth(senderName),
                    (short)((Fonts.menuFont.stringWidth(senderName) * 100) / giftForm.getContentWidth()),
                    4, Fonts.menuFont, ColorTheme.transparentColor));
            mw = mw - Fonts.menuFont.stringWidth(senderName);
            // Only the first space-separated token of giftDate is shown.
            list.addItem(new TextBlock2(" at " + firstToken(giftDate), mw,
                    (short)((mw * 100) / giftForm.getContentWidth()), 4, Fonts.labelFont,
                    ColorTheme.transparentColor));
            list.addNewline();
            list.addSpace(5);
            list.addNewline();
        }else if(mode != 100){
            list.addItem(new TextBlock2("Price: R" + gift.price,
                    giftForm.getContentWidth(), (short)100, 4, Fonts.menuFont,
                    ColorTheme.transparentColor));
            list.addNewline();
            list.addSpace(5);
            list.addNewline();
            list.addIndent(3);
            // "are" is used only when more than one remain, so both 1 and 0 read "is". The block
            // width is the content width minus 6.
            list.addItem(new TextBlock2("There " + (gift.remainingQuantity > 1? "are " : "is ") + gift.remainingQuantity +
                    " of this gift remaining and it expires on " + formatDate(gift.expiryDate), giftForm.getContentWidth() - 6,
                    (short)100, 4, Fonts.labelFont, ColorTheme.transparentColor));
            list.addNewline();
            list.addSpace(5);
            list.addNewline();
        }else{
            list.addItem(new TextBlock2("Price: R" + gift.price,
                    giftForm.getContentWidth(), (short)100, 4, Fonts.menuFont,
                    ColorTheme.transparentColor));
        }

        // The background is sized after the flow is complete so it matches the content's height;
        // the layer puts cbg first and the list second.
        cbg.setHeight(list.getContentHeight());
        cbg.setWidth(giftForm.getContentWidth());
        cbg.color = ColorTheme.footerColor;
        cbg.setArc(5,5);
        cbg.setCornerFlags(true,true,true,true);

        clayer.setFirst(cbg);
        clayer.setSecond(list);
        giftForm.addLineBreak();
        giftForm.addItem(clayer);
        giftForm.addLineBreak();
        giftForm.addSpace(5);

        ScreenManager.getInstance().show(this, giftForm);
    }

    /**
     * Returns the text before the first space, or "" for null or empty input; for example,
     * "yyyy-mm-dd hh:mm" gives "yyyy-mm-dd".
     */
    public static String firstToken(String date)
    {
        if(date == null || date.equals(""))
        {
            return "";
        }

        String[] dd = TextUtil.split(date, " ");
        return dd[0];
    }

    /**
     * Takes the part before the first space as year-month-day and rearranges it as day, month
     * name, year, using the parsed month number as the index into TextUtil.monthNames. For
     * example, "yyyy-mm-dd hh:mm" becomes "dd <monthNames[mm]> yyyy". Unlike firstToken it has no
     * null or format checks, so the input must contain two '-' separators and a numeric month.
     */
    private static String formatDate(String date)
    {
        String[] dd = TextUtil.split(date, " ");
        String mf = "";
        String[] parts = TextUtil.split(dd[0], "-");
        mf += parts[2] + " ";
        mf += TextUtil.monthNames[Integer.parseInt(parts[1])] + " ";
        mf += parts[0];

        return mf;
    }

    /**
     * Creates a new selector over the chat manager each time, with this class as its listener and
     * originScreen as the screen to return to; onSelected tests its response against the same 1005
     * passed as the last argument here.
     */
    public void showFriendSelector(Displayable originScreen)
    {
        friendSelector = new FriendSelector(AppServices.getInstance().deviceInfo.chatManager, this);
        friendSelector.getList().setTitle("Select friend");
        friendSelector.setDisplayable(originScreen);
        friendSelector.setFilters(null, null, null, 4);

        friendSelector.show(0,
                1, false, true, 1005);
    }

    /**
     * Requests data again for whichever cached screen is passed in, reusing that screen's stored
     * selection (selectedGiftId and pendingAction, or categoryName); a screen that matches none of
     * them does nothing. Called from the 1013 dialog answer.
     */
    private void handleBack(Displayable screen, Displayable originScreen)
    {
        if(screen == giftDetailsForm)
        {
            showGiftDetails("Fetching gift details...", selectedGiftId, originScreen, pendingAction);
        }else if(screen == purchasedGiftList)
        {
            showPurchasedGifts("Fetching your purchased gift list...", originScreen);
        }else if(screen == receivedGiftList)
        {
            showReceivedGifts("Fetching your received gift list...", originScreen);
        }else if(screen == giftCategoryList)
        {
            showGiftCategories("Fetching gift category list...", originScreen);
        }else if(screen == giftShopList)
        {
            showGiftShop("Fetching available gift list...", originScreen, categoryName);
        }
        return;
    }

    /**
     * Dispatches first on which cached screen the displayable is, then on the command. Back shows
     * the screen recorded in that screen's currentScreen through GridController.getScreenOwner,
     * home calls resetHome, and any pair that does not match does nothing.
     */
    public void showScreen(TextButton command, Displayable displayable) {
        if(displayable == giftDetailsForm)
        {
            if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(giftDetailsForm.currentScreen), giftDetailsForm.currentScreen);
                return;
            }else if (command == GridController.homeCommand) {
                AppServices.getInstance().deviceInfo.resetHome();
                return;
            }else if(command == sendGiftCommand)
            {
                showFriendSelector(giftDetailsForm);
                return;
            }else if(command == thankYouCommand)
            {
                showGiftShop("Fetching available gift list...", giftDetailsForm, "");
                return;
            }else if(command == acceptGiftCommand)
            {
                StatusBar.showWait("Accepting gift...");
                // Accept and reject make the same respondToGift call and differ only in the
                // boolean; the group passed is the chat tab's blipGroup.
                AppServices.getInstance().settings.respondToGift(GridController.instance.tabsScreen.chat.blipGroup,
                        true, "", giftDetailsForm);
                return;
            }else if(command == rejectGiftCommand)
            {
                StatusBar.showWait("Rejecting gift...");
                AppServices.getInstance().settings.respondToGift(GridController.instance.tabsScreen.chat.blipGroup,
                        false, "", giftDetailsForm);
                return;
            }else if(command == sendPurchaseCommand)
            {
                // A purchase asks for confirmation first, through confirmSend.
                confirmSend();
                return;
            }
        }else if(displayable == purchasedGiftList)
        {
            if (command == BaseCanvas.selectCommand || command == purchasedDetailsCommand || command == BaseCanvas.fireCommand) {
                // The size check keeps getSelectedIndex from running on an empty list; an empty
                // list shows an alert instead.
                if (purchasedGiftList.size() > 0) {
                    try {
                        // Each row's data is its JSON object, so ID_GIFT is read from it; a
                        // JsonException is printed and no request is made.
                        JsonObject itemData = (JsonObject) purchasedGiftList.getItemData(purchasedGiftList.getSelectedIndex());
                        // Purchased gifts open in mode 100, received gifts in 101 and shop gifts
                        // in 102.
                        showGiftDetails("Fetching gift details...",
                                itemData.getString("ID_GIFT"), displayable, 100);
                    } catch (JsonException je) {
                        je.printStackTrace();
                    }
                    return;
                } else {
                    AlertBox.show("No gift to view detail.", purchasedGiftList, 4);
                }
                return;
            }else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(purchasedGiftList.currentScreen), purchasedGiftList.currentScreen);
                return;
            } else if (command == GridController.homeCommand) {
                AppServices.getInstance().deviceInfo.resetHome();
                return;
            }

        }else if(displayable == receivedGiftList)
        {
            if(command == receivedDetailsCommand || command == BaseCanvas.selectCommand || command == BaseCanvas.fireCommand) {
                if (receivedGiftList.size() == 0) {
                    AlertBox.show("No gift to view detail.", receivedGiftList, 4);
                    return;
                }
                try {
                    JsonObject itemData = (JsonObject) receivedGiftList.getItemData(receivedGiftList.getSelectedIndex());
                    showGiftDetails("Fetching gift details...",
                            itemData.getString("ID_GIFT"), displayable, 101);
                }catch (JsonException je)
                {
                    je.printStackTrace();
                }
                return;
            }else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(receivedGiftList.currentScreen), receivedGiftList.currentScreen);
                return;
            } else if (command == GridController.homeCommand) {
                AppServices.getInstance().deviceInfo.resetHome();
                return;
            }

        }else if(displayable == giftShopList)
        {
            if (command == shopDetailsCommand || command == BaseCanvas.selectCommand || command == BaseCanvas.fireCommand) {
                if (giftShopList.size() == 0) {
                    AlertBox.show("No gift to view detail.", giftShopList, 4);
                    return;
                }
                try {
                    JsonObject itemData = (JsonObject) giftShopList.getItemData(giftShopList.getSelectedIndex());
                    showGiftDetails("Fetching gift details...",
                            itemData.getString("ID_GIFT"), displayable, 102);
                }catch (JsonException je)
                {
                    je.printStackTrace();
                }
                return;
            }else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(giftShopList.currentScreen), giftShopList.currentScreen);
                return;
            }else if (command == GridController.homeCommand) {
                AppServices.getInstance().deviceInfo.resetHome();
                return;
            }

        }else if (displayable == giftCategoryList) {
            if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(giftCategoryList.currentScreen), giftCategoryList.currentScreen);
                return;
            } else if(command == GridController.homeCommand) {
                AppServices.getInstance().deviceInfo.resetHome();
                return;
            }else if(command == showGiftsCommand || command == BaseCanvas.selectCommand || command == BaseCanvas.fireCommand){
                try {
                    JsonObject itemData = (JsonObject) giftCategoryList.getItemData(giftCategoryList.getSelectedIndex());
                    showGiftShop("Fetching available gift list...", giftCategoryList, itemData.getString("CATEGORY_NAME"));
                } catch (JsonException je) {
                    je.printStackTrace();
                }
                return;
            }else if(command == receivedGiftsCommand)
            {
                showReceivedGifts("Fetching your received gift list...", displayable);
                return;
            }else if(command == purchasedGiftsCommand)
            {
                showPurchasedGifts("Fetching your purchased gift list...", displayable);
                return;
            }
        }else if (displayable == messageForm) {
            if (command == sendMessageCommand) {
                // The note is the editor's label text with surrounding whitespace trimmed.
                String note = messageEditor.getLabel().trim();
                // A note containing any of ~ | & ? , \ / or a newline is refused and the editor is
                // emptied, so nothing is sent until the note is free of these characters.
                if (note.indexOf('~') != -1 || note.indexOf('|') != -1 || note.indexOf('&') != -1 || note.indexOf('?') != -1 || note.indexOf(',') != -1 ||  note.indexOf('\\') != -1 || note.indexOf('/') != -1 || note.indexOf('\n') != -1) {
                    AlertBox.show("Message should not contain \"~|&?,\\\n\" character", getMessageForm(), 4);
                    messageEditor.setText("");
                    return;
                }
                StatusBar.showWait("Sending the gift...");
                // Sends to the first selected friend only, from the user's username, passing the
                // message form's origin screen.
                AppServices.getInstance().settings.sendGift(selectedGiftId, AppServices.getInstance().deviceInfo.locationSettings.username,
                        selectedFriendIds[0], note, messageForm.currentScreen);
            } else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                // Back from the message form goes to the friend list rather than to currentScreen,
                // so friendSelector must already have been created.
                ScreenManager.getInstance().show(GridController.getScreenOwner(friendSelector.getList()), friendSelector.getList());
                return;
            } else if (command == GridController.homeCommand) {
                AppServices.getInstance().deviceInfo.resetHome();
                return;
            }
        }
    }

    /**
     * Reads the shop list's selected row, not selectedGift, to word the price question, and sets
     * the alert's return screen to the details form's origin; 2000 is the id onSizeChanged matches
     * for the answer.
     */
    private void confirmSend() {
        try {
            JsonObject itemData = (JsonObject) giftShopList.getItemData(giftShopList.getSelectedIndex());
            AlertBox.instance.currentScreen = giftDetailsForm.currentScreen;
            AlertBox.showYesNo(this, "Info", "You are sending " + itemData.getString("GIFT_NAME") +
                    " at a price of R" + itemData.getString("PRICE") + ". Continue?", 2000, 6);
        } catch (JsonException je) {
            je.printStackTrace();
        }
    }

    /**
     * Handles dialog answers keyed by id and item. For id 2000, item 2001 shows the details form
     * again and item 2000 buys the selected shop gift. For id 1013 or 1014 only item 2002 acts:
     * 1013 refreshes the details form's origin through handleBack and 1014 redraws the last gift.
     * Id 10 is passed to the chat manager.
     */
    public void onSizeChanged(int id, int item) {
        if(id == 2000)
        {
            if(item == 2001)
            {
                ScreenManager.getInstance().show(this, giftDetailsForm);
                return;
            }else if(item == 2000)
            {
                try {
                    JsonObject itemData = (JsonObject) giftShopList.getItemData(giftShopList.getSelectedIndex());
                    // The gift id is read again from the shop row and overwrites selectedGiftId
                    // before buyGift, which gets the alert's stored screen as its origin.
                    selectedGiftId = itemData.getString("ID_GIFT");
                    StatusBar.showWait("Sending purchase request...");
                    AppServices.getInstance().settings.buyGift(selectedGiftId, AppServices.getInstance().deviceInfo.locationSettings.username,
                            AlertBox.instance.currentScreen);
                }catch (JsonException je)
                {
                    je.printStackTrace();
                }
                return;
            }
        }else if(id == 1013){
            if(item == 2002)
            {
                // The origin's own origin is passed on only when it is a BaseCanvas; otherwise
                // handleBack gets null and the list keeps its earlier Back target.
                Displayable originScreen = null;
                if(giftDetailsForm.currentScreen instanceof BaseCanvas){
                    originScreen = ((BaseCanvas)giftDetailsForm.currentScreen).currentScreen;
                }
                handleBack(giftDetailsForm.currentScreen, originScreen);
                return;
            }
        }else if(id == 1014){
            if(item == 2002)
            {
                try {
                    // The redraw uses the stored image, gift and mode, so showGiftDetail must have
                    // run before; a JsonException ends the handler.
                    showGiftDetail(giftImage, selectedGift, pendingAction);
                } catch (JsonException e) {
                    return;
                }
            }
        }else if(id == 10)
        {
            AppServices.getInstance().deviceInfo.chatManager.handleKey(id);
        }
    }

    /**
     * The clear methods drop a cached screen and its buttons so the next getter call builds them
     * again.
     */
    private void clearGiftDetails()
    {
        sendGiftCommand = null;
        thankYouCommand = null;
        sendPurchaseCommand = null;
        acceptGiftCommand = null;
        rejectGiftCommand = null;
        giftDetailsForm = null;
    }

    private void clearPurchasedGifts()
    {
        purchasedDetailsCommand = null;
        purchasedGiftList = null;
    }

    private void clearReceivedGifts()
    {
        receivedDetailsCommand = null;
        receivedGiftList = null;
    }

    private void clearCategories()
    {
        showGiftsCommand = null;
        giftCategoryList = null;
    }

    /**
     * When one of the cached screens is passed in, its fields are nulled through the matching
     * clear method; any other displayable is ignored.
     */
    public void displayed(Displayable displayable) {
        if(displayable == giftDetailsForm)
        {
            clearGiftDetails();
        }else if(displayable == purchasedGiftList)
        {
            clearPurchasedGifts();
        }else if(displayable == receivedGiftList)
        {
            clearReceivedGifts();
        }else if(displayable == giftCategoryList)
        {
            clearCategories();
        }
    }

    /**
     * Stores the chosen ids first, whatever the mode. Mode 1 returns to the selector's screen;
     * mode 2 only shows the gift basket alert, and only when response is 1005; any other mode with
     * response 1005 opens the message form with the selector's screen as its origin.
     */
    public void onSelected(int mode, String[] selected, int response) {
        selectedFriendIds = selected;
        if(mode == 1)
        {
            ScreenManager.getInstance().show(GridController.getScreenOwner(friendSelector.getDisplayable()), friendSelector.getDisplayable());
            return;
        }else if(mode == 2)
        {
            if(response == 1005)
            {
                AlertBox.show("Your gift is in your gift basket (go to my purchased gift page to send the gift to a friend later)", friendSelector.getDisplayable(), 6);
            }
            return;
        }else {
            if (response == 1005) {
                // The wait text is set before the form is shown; the gift itself is sent later,
                // from showScreen when Send is pressed on the message form.
                StatusBar.showWait("Sending the gift...");
                showMessageForm(friendSelector.getDisplayable());
            }
        }
    }
}
