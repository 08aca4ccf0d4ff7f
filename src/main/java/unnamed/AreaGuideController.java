/*
 * Drives the area guide screens: it asks the commercial blip server for nearby categories, blip
 * lists, blip details, media and category logos, and the NetworkTask replies to these requests
 * return to onResponse, which routes them by operation id to the method that builds the next
 * screen. Screens are created lazily by getter methods, register this controller as command and
 * display listener, and are dropped again by the release methods when displayed reports them. The
 * categoryTree built from a category reply is shared by the browse lists, the search drop-downs
 * and the settings form. blipDetails carries one blip through a chain of requests: details, then
 * image or text, then logo, then the details form. showScreen dispatches commands by comparing the
 * owning screen, while onItemChanged handles the search cascade and the call, mail and web
 * buttons.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * A controller for the following tasks:
 * 1- Browsing Area Guide items
 * 2- Searching Area Guide items
 * 3- Opening Area Guide with direct access
 * 4- Area Guide display on map.
 */

public final class AreaGuideController implements ResponseListener, DisplayCallback, ScreenHost, ItemListener, ItemFactory {
    /**
     * Host application object. It supplies the location used in every server URL, the chat screen
     * that shows blips on the map, the home reset, URL opening and the servlet URL used for mail.
     */
    private GridController app;


    /**
     * Area Guide location details
     */

    private Form2 detailsForm;

    // Categories option list
    private OptionList categoryList;

    // View on map command
    private TextButton viewOnMapCommand;

    // Area Guide details
    private BlipInfo blipDetails;

    // Web Link
    private BlipButton visitWebLink;

    // Call link
    private BlipButton callLink;

    // Email link
    private BlipButton emailLink;

    // Map item
    private MapView2 mapItem;


    // Half height
    private int halfHeight = Fonts.labelFont.getHeight() / 2;

    // Padding
    private int padding = 5;

    // Boolean to determine whether or not to show chat blips on map
    private boolean userBlipsOnMap = true;

    // Select command
    private TextButton selectCommand;

    // Help command
    private TextButton helpCommand;

    // Subcategory select command
    private TextButton subCategorySelectCommand;

    // Subcategory option list
    private OptionList subCategoryList;

    // Brand option list
    private OptionList brandList;

    // Brand select command
    private TextButton brandSelectCommand;

    // Help form
    private Form2 helpForm;

    // Blip list
    private PagedResultView blipList;

    // Categories tree
    private TreeMenu categoryTree;

    // Map settings form
    private Form2 settingsForm;

    // Save command
    private TextButton saveCommand;

    // Settings help command
    private TextButton settingsHelpCommand;

    // Search radius field
    private TextInputScreen radiusField;

    // Blips number to display per page
    private TextInputScreen blipsPerPageField;

    // Show user blips check box
    private ToggleTextItem showUserBlipsCheckbox;

    // Map settings help form
    private Form2 settingsHelpForm;

    // Map search form
    private Form2 searchForm;

    // Map search button
    private TextButton searchCommand;

    // Map category choice
    private SelectionDialog categoryChoice;

    // Subcategory choice
    private SelectionDialog subCategoryChoice;

    // Brand choice
    private SelectionDialog brandChoice;

    // Compose mail form
    private Form2 composeMailForm;

    // Send mail command button
    private TextButton sendMailCommand;

    // Message field
    private TextInputScreen messageField;

    // Enquiry subject
    private TextBlock2 enquiryText;

    /**
     * AreaGuide constructor.
     */

    public AreaGuideController(GridController app) {
        // Only the host reference is stored. Each screen is built on first use by its getter, so
        // no server request is made until one of the public load or search methods is called.
        this.app = app;
    }

    /**
     * Builds the blip category screen
     *
     * @return Current blip category options.
     */
    private OptionList getCategoryList() {
        // Builds the top-level list once and caches it; buildCategoryTree clears and refills it on
        // each browse reply. Both listener assignments point at this controller, so the list's
        // commands reach showScreen and its display events reach displayed. Because displayed
        // releases this list, the next call builds it afresh.
        if (categoryList == null) {
            categoryList = new OptionList();

            // Set the categories title
            categoryList.setTitle("Area guide");

            // Create help command
            helpCommand = new TextButton("Help", 8, 13);

            // Create select command
            selectCommand = new TextButton("Select", 2, 12);

            // Add select command
            categoryList.addCommand(selectCommand);

            // Add help command
            categoryList.addCommand(helpCommand);

            // Add home command to browse categories
            categoryList.addCommand(GridController.homeCommand);

            // Add back command
            categoryList.addCommand(SharedCommands.backButton);

            ((BaseCanvas) categoryList).listener = this;

            // Add command listener
            categoryList.setListener(this);

        }

        return categoryList;
    }

    /**
     * Builds the blip subcategory screen
     *
     * @return Current blip subcategory options.
     */
    private OptionList getSubCategoryList() {
        // Second level of the browse path, shown only when a chosen category has children in
        // categoryTree. Unlike the first level it has no help command, and showScreen overwrites
        // its title with the chosen category's text before each display.
        if (subCategoryList == null) {
            subCategoryList = new OptionList();

            // Set the subcategories title
            subCategoryList.setTitle("Area guide level 2");

            // Create select subcategory command
            subCategorySelectCommand = new TextButton("Select", 2, 12);

            // Add select subcategory command
            subCategoryList.addCommand(subCategorySelectCommand);

            // Add home command to browse categories
            subCategoryList.addCommand(GridController.homeCommand);

            // Add back command
            subCategoryList.addCommand(SharedCommands.backButton);

            ((BaseCanvas) subCategoryList).listener = this;

            // Add command listener
            subCategoryList.setListener(this);

        }

        return subCategoryList;
    }

    /**
     * Builds the blip brand screen
     *
     * @return Current blip brand options.
     */
    private OptionList getBrandList() {
        // Third level, filled with the brands under a chosen subcategory. showScreen sets its
        // title to the subcategory list's title and the chosen subcategory's text, joined by a
        // hyphen.
        if (brandList == null) {
            brandList = new OptionList();

            // Set the brands title
            brandList.setTitle("Area guide level 3");

            // Create select brand command
            brandSelectCommand = new TextButton("Select", 2, 12);

            // Add select brand command
            brandList.addCommand(brandSelectCommand);

            // Add home command to browse categories
            brandList.addCommand(GridController.homeCommand);

            // Add back command
            brandList.addCommand(SharedCommands.backButton);

            // Set displayable listener
            ((BaseCanvas) brandList).listener = this;

            // Add command listener
            brandList.setListener(this);

        }

        return brandList;
    }

    /**
     * Builds the Area Guide detail screen
     *
     * @return Current Area Guide details
     */
    private Form2 getDetailsForm() {
        // The details form exists before any blip data arrives, because openBlipFromJson calls
        // this getter first. That lets createMapItem and the image, text and logo reply handlers
        // pass detailsForm as their owner. Title and commands persist across blips;
        // buildDetailsForm clears only the items.
        if (detailsForm == null) {
            detailsForm = new Form2();

            // Set Area Guide title
            detailsForm.setTitle("Area guide");

           // Add home command to browse categories
            detailsForm.addCommand(GridController.homeCommand);

            // Add back command
            detailsForm.addCommand(SharedCommands.backButton);

            // Create view on map command
            viewOnMapCommand = new TextButton("View on map", 2, 12);

            // viewOnMapCommand is created together with the form, so the identity check in
            // showScreen matches only the command that belongs to the current form instance.
            detailsForm.addCommand(viewOnMapCommand);

            // Set the command listener
            ((BaseCanvas) detailsForm).listener = this;

            detailsForm.setListener(this);

            ((BaseCanvas) detailsForm).menu = this;
        }

        return detailsForm;
    }

    /**
     * Builds the area guide help form
     *
     * @return Current help form
     */
    private Form2 getHelpForm() {
        // Static help text, built once and kept until displayed releases it. showScreen sets its
        // currentScreen before showing it, so back returns to the category list.
        if (helpForm == null) {
            helpForm = new Form2();

            // Set title
            helpForm.setTitle("Area guide help");

            TextBlock2 info = new TextBlock2("Here you see different categories list of area guide. If you select any category then you will see the sub categories list under this category. After selecting a subcategroy you will get a list of brands.", helpForm.getContentWidth(), (short) 100);

            helpForm.addItem(info);

            // Add home command to browse categories
            helpForm.addCommand(GridController.homeCommand);

            // Add back button
            helpForm.addCommand(SharedCommands.backButton);

            // Set command listener
            helpForm.setListener(this);

            // Set displayable listener
            ((BaseCanvas) helpForm).listener = this;
        }

        return helpForm;
    }

    /**
     * Builds Area Guide details form.
     */

    private void buildDetailsForm() {
        // Clear form
        getDetailsForm().clear();

        // Display blip subject
        detailsForm.addItem(new MessageBubble(blipDetails.categoryName, Fonts.bodyFont, blipDetails.blipName, Fonts.labelFont, detailsForm.getContentWidth(), "", blipDetails.image, null));

        // The layout below repeats one pattern: an indent gap of twice the padding, a text block
        // narrowed by the same amount, then a line break, a spacer and another line break between
        // sections. The method reads blipDetails throughout, so it must only run after the details
        // chain has filled it.
        detailsForm.addLineBreak();

        // halfHeight is half the label font height in integer division, so doubling it gives the
        // font height rounded down to an even number. A 15 pixel font gives 7, and therefore 14
        // pixels of space.
        detailsForm.addSpace(halfHeight * 2);

        detailsForm.addLineBreak();

        // The icon is the downloaded blip image. The image reply handler sets it to null when
        // decoding fails, and in that case the image block and its spacing are left out.
        if (blipDetails.icon != null) {
            detailsForm.addItem(new ImageBox(blipDetails.icon, detailsForm.getContentWidth(), (short) 100, 1));

            detailsForm.addLineBreak();

            detailsForm.addSpace(halfHeight * 2);

            detailsForm.addLineBreak();
        }

        // For text blips the body is blipSize, which the text reply handler overwrites with the
        // downloaded text. Every other type shows description instead.
        if(blipDetails.type.equalsIgnoreCase("text")) {

            TextBlock2 mainText = new TextBlock2(blipDetails.blipSize, detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.bodyFont);

            detailsForm.addGap(padding * 2, (short) -100);

            detailsForm.addItem(mainText);
        }
        else {
            TextBlock2 mainText = new TextBlock2(blipDetails.description, detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.bodyFont);

            detailsForm.addGap(padding * 2, (short) -100);

            detailsForm.addItem(mainText);
        }

        detailsForm.addLineBreak();

      detailsForm.addGap(padding * 2, (short) -100);

        detailsForm.addLineBreak();

        detailsForm.addSpace(halfHeight * 2);

        detailsForm.addLineBreak();

        // Address title
        TextBlock2 addressTitle = new TextBlock2("Address", detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.plainFont);

        detailsForm.addGap(padding * 2, (short) -100);

        detailsForm.addItem(addressTitle);

        detailsForm.addLineBreak();

        detailsForm.addGap(padding * 2, (short) -100);

        TextBlock2 address = new TextBlock2(TextUtil.newlinesToBreaks(blipDetails.contactAddress), detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.bodyFont);

        detailsForm.addItem(address);

        detailsForm.addLineBreak();

        detailsForm.addSpace(halfHeight * 2);

        detailsForm.addLineBreak();

        // Contact details title
        TextBlock2 contactTitle = new TextBlock2("Contact Details", detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.plainFont);

        detailsForm.addGap(padding * 2, (short) -100);

        detailsForm.addItem(contactTitle);

        detailsForm.addLineBreak();

        detailsForm.addGap(padding * 2, (short) -100);

        // The address variable is reused for each contact line. These labelled lines are added
        // unconditionally, unlike the buttons further down, which check their values first.
        address = new TextBlock2(blipDetails.contactName, detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.bodyFont);

        detailsForm.addItem(address);

        detailsForm.addLineBreak();

        detailsForm.addGap(padding * 2, (short) -100);

        address = new TextBlock2("Tel: " + blipDetails.contactTelephoneNumber, detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.bodyFont);

        detailsForm.addItem(address);

        detailsForm.addLineBreak();

        detailsForm.addGap(padding * 2, (short) -100);

        address = new TextBlock2("Fax: " + blipDetails.contactFaxNumber, detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.bodyFont);

        detailsForm.addItem(address);

        detailsForm.addLineBreak();

        detailsForm.addGap(padding * 2, (short) -100);

        address = new TextBlock2("Email: " + blipDetails.contactEmail, detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.bodyFont);

        detailsForm.addItem(address);

        detailsForm.addLineBreak();

        detailsForm.addGap(padding * 2, (short) -100);

        address = new TextBlock2("Web: " + blipDetails.webLink, detailsForm.getContentWidth() - padding * 2, (short) 100, 4, Fonts.bodyFont);

        detailsForm.addItem(address);

        detailsForm.addLineBreak();

        detailsForm.addSpace(halfHeight * 3);

        detailsForm.addLineBreak();

        //if the call lable is diferrent to NULL
        if (blipDetails.contactTelephoneNumber != null && !blipDetails.contactTelephoneNumber.equals("") && !blipDetails.contactTelephoneNumber.equalsIgnoreCase("NULL")) {
            // Display Call link
            callLink = new BlipButton("Call " +  blipDetails.contactTelephoneNumber, (short) (100 - ((padding * 2 * 100) / detailsForm.getContentWidth())));

            // The button's share is 100 minus the padding as a percentage of the content width, in
            // integer arithmetic. With a content width of 200 and padding 5, 10 * 100 / 200 is 5,
            // so the share is 95. setWidth then fixes the pixel width to the content width less
            // twice the padding.
            callLink.setWidth(detailsForm.getContentWidth() - (padding * 2));

            // Reached only when the telephone number is non-null, non-empty and not the word NULL
            // in any letter case. The email and web buttons below use the same three checks on
            // their own fields.
            detailsForm.addGap(padding, (short) -100);

            detailsForm.addItem(callLink);

            detailsForm.addLineBreak();

            detailsForm.addSpace(halfHeight);
        }

         //if the email lable is diferrent to NULL
        if (blipDetails.contactEmail != null && !blipDetails.contactEmail.equals("") && !blipDetails.contactEmail.equalsIgnoreCase("NULL")) {
            // Display e-mail link
            emailLink = new BlipButton("Send email", (short) (100 - ((padding * 2 * 100) / detailsForm.getContentWidth())));

            detailsForm.addGap(padding, (short) -100);

            emailLink.setWidth(detailsForm.getContentWidth() - (padding * 2));

            detailsForm.addItem(emailLink);

            detailsForm.addLineBreak();

            detailsForm.addSpace(halfHeight);
        }

        //if the web link is diferrent to NULL
        if (blipDetails.webLink != null && !blipDetails.webLink.equals("") && !blipDetails.webLink.equalsIgnoreCase("NULL")) {
            // Display web link
            visitWebLink = new BlipButton("Visit web site", (short) 100);

            // The web button gets a share of 100 rather than the computed share used by the call
            // and email buttons. Its pixel width is then set to the same value as theirs.
            detailsForm.addGap(padding, (short) -100);

            visitWebLink.setWidth(detailsForm.getContentWidth() - (padding * 2));

            detailsForm.addItem(visitWebLink);

            detailsForm.addLineBreak();

            detailsForm.addSpace(halfHeight);
        }

        // mapItem is created by the logo reply handler just before this method runs, so the map is
        // placed after the buttons.
        if (mapItem != null) {
            detailsForm.addGap(padding, (short) -100);

            detailsForm.addItem(mapItem);

            detailsForm.addLineBreak();

            detailsForm.addSpace(halfHeight);
        }

        // The form's currentScreen, set in openBlipFromJson, is the screen that back returns to
        // from here.
        ScreenManager.getInstance().show(this, detailsForm);
    }

    /**
     * Aborts with an alert on owner when the server setting holds the text NULL in any case.
     * Otherwise it builds a query from the host's current longitude and latitude, the saved or
     * default radius and the chosen category ids, leaves filterType empty and asks for JSON.
     */
    private void requestNearbyBlips(String categoryIds, Displayable owner) {
        if(GridController.getSetting("COMMERCIAL_BLIP_SERVER").equalsIgnoreCase("NULL")){

            AlertBox.showWithTitle("Error", "Please check server settings", owner, 4);

            return;
        }

        String url = GridController.getSetting("COMMERCIAL_BLIP_SERVER") + "NearByBlipsOfCategories?";

        url += "longitude=" + app.locationSettings.longitude;

        url += "&latitude=" + app.locationSettings.latitude;

        url += "&radius=" + getSearchRadius();

        url += "&categoryIds=" + categoryIds;

        url += "&filterType=";

        url += "&responseType=json";

        // Dropping the old view forces getBlipList to construct a new paged view bound to this
        // URL. An existing view is returned unchanged and would keep its earlier URL.
        blipList = null;

        // The new view was given this controller as listener and item factory, together with the
        // ids 1001 and 1004; createItems builds rows only for 1004. A chosen row reaches
        // showScreen with the view as owner.
        getBlipList(url, owner).showNextPage();
    }

    private PagedResultView getBlipList(String url, Displayable owner) {
        if(blipList == null){
            // The row height is the larger of the list icon's height and the menu font height. For
            // example, an icon of 20 against a font of 16 gives 20, so rows fit whichever is
            // taller.
            int maxItemHeight = ImageUtil.getImage(22).getHeight() > Fonts.menuFont.getHeight() ? ImageUtil.getImage(22).getHeight() : Fonts.menuFont.getHeight();

            blipList = new PagedResultView(url, "Area guide", maxItemHeight, owner, this, this, 1001, 1004);

            blipList.requestUrl = "Searching for blips";

            ((BaseCanvas) blipList).listener = this;
        }

        // showTitle is cleared and the home command added on every call. Because
        // requestNearbyBlips always nulls blipList first, each view receives the home command
        // once.
        blipList.showTitle = false;

        blipList.addCommand(GridController.homeCommand);

        return blipList;
    }
    private void downloadCategoryLogo(String mainCategIds, int operationId, Displayable owner) {

        // Both callers pass only the last id of the blip's comma-separated category path, and both
        // pass 1006 as the operation id, so the reply lands in the logo branch of onResponse.
        String url = GridController.getSetting("COMMERCIAL_BLIP_SERVER") + "GetImages?imageOf=categoryLogo";

        url += "&Ids=" + mainCategIds;

        NetworkTask downloadImageTask = new NetworkTask(this, owner, url, operationId, 102);

        StatusBar.showWaitWithCallback("Downloading logo", downloadImageTask);

        // showAlert is cleared before submit, the same as for the image download.
        downloadImageTask.showAlert = false;

        // Send download request of logo
        downloadImageTask.submit();
    }
    /**
     * Creates a map item for the Area Guide details form.
     *
     * @param latitude   Map blip latitude
     * @param longitude  Map blip longitude
     * @param viewWidth  Width of map view
     * @param viewHeight Heigh of map view
     */

    private void createMapItem(double latitude, double longitude, int viewWidth, int viewHeight) {
        // The map receives blipDetails.image, so the logo has to be stored before this call for it
        // to be passed to the map. The logo handler passes the same value for width and height.
        mapItem = new MapView2(app, detailsForm, viewWidth, viewHeight, latitude, longitude, blipDetails.image, 6);
    }

    /**
     * Request for blip details
     */

    public final void loadBlipDetails(String blipKey, Displayable owner) {

        // Public entry for direct access and for rows chosen in the blip list. It uses the same
        // NULL server check as the other requests, and clears blipDetails before the request so
        // that fields from an earlier blip are not kept. The reply returns to onResponse as
        // operation 1002.
        if(GridController.getSetting("COMMERCIAL_BLIP_SERVER").equalsIgnoreCase("NULL")){

            AlertBox.showWithTitle("Error", "Please check server settings", owner, 4);

            return;
        }

        blipDetails = null;

        String url = GridController.getSetting("COMMERCIAL_BLIP_SERVER") + "ViewBlipDetails?";

        url += "metaId=" + blipKey + "&responseType=json";

        NetworkTask task = new NetworkTask(this, owner, url, 1002, 102);

        StatusBar.showWaitWithCallback("Downloading area guide details", task);

        // Send the request
        task.submit();
    }

    private void openBlipFromJson(JsonObject blipJson, Displayable owner) {
        // Parses the first data object into a fresh BlipInfo and starts the media download that
        // its type calls for. Image and video go to downloadBlipImage, and text goes to
        // downloadBlipText. Any other type, or an exception while loading, ends the chain here,
        // and the details form is not shown.
        blipDetails = new BlipInfo();

        ((BaseCanvas) getDetailsForm()).currentScreen = owner;

        // Extract guide information
        try {
            blipDetails.load(blipJson);

            if (blipDetails.type.equalsIgnoreCase("Image")) {
                downloadBlipImage(blipDetails, owner);
            }

            else if (blipDetails.type.equalsIgnoreCase("Text")) {
                downloadBlipText(blipDetails, owner);
            }

            else if (blipDetails.type.equalsIgnoreCase("Video")) {
                downloadBlipImage(blipDetails, owner);
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Downloads geo-blip image.
     *
     * @param blipInfo   Blip information object.
     * @param blipSource Blip source screen
     */

    private void downloadBlipImage(BlipInfo blipInfo, Displayable blipSource) {

        // Get blip media base url.
        String mediaBaseUrl = GridController.getSetting("COMMERCIAL_BLIPS_DOWNLOAD_BASE_URL") + GridController.getSetting("COMMERCIAL_BLIPS_RELATIVE_DOWNLOAD_URL");

        String blipImageUrl;

        // Generate blip download url
        if (blipInfo.type.equalsIgnoreCase("video"))
            blipImageUrl = mediaBaseUrl + "image/" + blipInfo.metaId + "." + GridController.getSetting("EXTENSION_OF_THUMBNAIL");

        else
            blipImageUrl = mediaBaseUrl + blipInfo.type + "/" + blipInfo.blipDownloadUrl;

        // A video uses a thumbnail from the image folder, named by metaId plus the configured
        // thumbnail extension. Any other type uses its own download path under a folder named
        // after its type: type Image with path a.jpg gives the base plus Image/a.jpg. Both cases
        // reply as operation 1003.
        NetworkTask blipDownloadTask = new NetworkTask(this, blipSource, blipImageUrl, 1003, 105);

        // Don't display alert
        blipDownloadTask.showAlert = false;

        StatusBar.showWaitWithCallback("Downloading area guide image...", blipDownloadTask);

        // Request image
        blipDownloadTask.submit();
    }

    /**
     * Downloads geo-blip text.
     *
     * @param blipInfo   Blip information object.
     * @param blipSource Blip source screen
     */

    private void downloadBlipText(BlipInfo blipInfo, Displayable blipSource) {

        // Get blip media base url.
        String mediaBaseUrl = GridController.getSetting("COMMERCIAL_BLIPS_DOWNLOAD_BASE_URL") + GridController.getSetting("COMMERCIAL_BLIPS_RELATIVE_DOWNLOAD_URL");

        // Generate blip text download url
        String blipDownloadUrl = mediaBaseUrl + blipInfo.type + "/" + blipInfo.blipDownloadUrl;

        // Create a network task to download blip text
        NetworkTask blipDownloadTask = new NetworkTask(this, blipSource, blipDownloadUrl, 1013, 105);

        // Request text
        blipDownloadTask.submit();
    }

    /**
     * Requests the nearby area guide categories
     */

    private void loadCategories(int operationId, Displayable owner) {
        // Shared by browse, settings and search. The same NearByBlipCategories query is sent each
        // time, and only the operation id passed in (1014, 1007 or 1011) decides which builder
        // onResponse calls. The index window is fixed at 0 to 100, and the radius comes from
        // getSearchRadius, so a saved radius affects every later category query.
        if(GridController.getSetting("COMMERCIAL_BLIP_SERVER").equalsIgnoreCase("NULL")){

            AlertBox.showWithTitle("Error", "Please check server settings", owner, 4);

            return;
        }

        String url = GridController.getSetting("COMMERCIAL_BLIP_SERVER") + "NearByBlipCategories?";
        url += "longitude=" + app.locationSettings.longitude;

        url += "&latitude=" + app.locationSettings.latitude;

        url += "&radius=" + getSearchRadius();

        url += "&startIndex=" + "0";

        url += "&endIndex=" + "100";

        // Add response type
        url += "&responseType=json";

        NetworkTask task = new NetworkTask(this, owner, url, operationId, 102);

        StatusBar.showWaitWithCallback("Retrieving area guide...", task);

        // Send the request
        task.submit();
    }

    public final void loadMapBlips(Displayable owner, boolean includeUserBlip) {
        // The flag decides whether leaf selections open the chat screen's bubble or a nearby blip
        // list. It stays set until the next call, so it also governs later selections made from
        // the same lists.
        userBlipsOnMap = includeUserBlip;

        loadCategories(1014, owner);
    }


    public final void loadSettings(Displayable owner) {
        // Categories are fetched first so that the settings form can offer the tree of selectable
        // categories.
        loadCategories(1007, owner);
    }

    /**
     * Builds the map settings form.
     *
     * @return The current map settings form.
     */
    private Form2 getSettingsForm() {
        // Built once with save, help, home and back commands; buildSettingsForm clears and refills
        // its items on each settings reply.
        if (settingsForm == null) {
            settingsForm = new Form2();

            // Set up the title
            settingsForm.setTitle("Settings");

            // Create save command
            saveCommand = new TextButton("Save", 2, 11);

            // Create help command
            settingsHelpCommand = new TextButton("Help", 8, 12);

            // Add save command
            settingsForm.addCommand(saveCommand);

            // Add help command
            settingsForm.addCommand(settingsHelpCommand);

            // Add home command to browse categories
            settingsForm.addCommand(GridController.homeCommand);

            // Add back button
            settingsForm.addCommand(SharedCommands.backButton);

            // Set command listener
            settingsForm.setListener(this);

            // Set displayable listener
            ((BaseCanvas) settingsForm).listener = this;
        }

        return settingsForm;
    }

    /**
     * Builds the map help form
     *
     * @return Current help form
     */
    private Form2 getSettingsHelpForm() {
        // Four static paragraphs separated by spacer lines, built once and kept until displayed
        // releases the form.
        if (settingsHelpForm == null) {
            settingsHelpForm = new Form2();

            // Set title
            settingsHelpForm.setTitle("Help");

            TextBlock2 info = new TextBlock2("Number of blip per page is the number of blip you want to see in the area guide page", settingsHelpForm.getContentWidth(), (short) 100);

            settingsHelpForm.addItem(info);

            settingsHelpForm.addLineBreak();

            settingsHelpForm.addSpace(10);

            settingsHelpForm.addLineBreak();

            info = new TextBlock2("Show user blip on map choice indicates whether you want to see blips other than the area guide blips on map. If checked then blips other than area guide will be shown on map, otherwise other blips will not be shown on map", settingsHelpForm.getContentWidth(), (short) 100);

            settingsHelpForm.addItem(info);

            settingsHelpForm.addLineBreak();

            settingsHelpForm.addSpace(10);

            settingsHelpForm.addLineBreak();

            info = new TextBlock2("Radious indicates the area in which the area guide blip will be searched", settingsHelpForm.getContentWidth(), (short) 100);

            settingsHelpForm.addItem(info);

            settingsHelpForm.addLineBreak();

            settingsHelpForm.addSpace(10);

            settingsHelpForm.addLineBreak();

            info = new TextBlock2("Area guide tree selection helps you to select which category's area guide blips you want to see on map", settingsHelpForm.getContentWidth(), (short) 100);

            settingsHelpForm.addItem(info);

            settingsHelpForm.addLineBreak();

            settingsHelpForm.addSpace(10);

            // Add home command to browse categories
            settingsHelpForm.addCommand(GridController.homeCommand);

            // Add back button
            settingsHelpForm.addCommand(SharedCommands.backButton);

            // Set command listener
            settingsHelpForm.setListener(this);

            // Set displayable listener
            ((BaseCanvas) settingsHelpForm).listener = this;
        }

        return settingsHelpForm;
    }

    private void buildSettingsForm(JsonArray categoryArray, Displayable owner) {
       // Rebuilds the settings items on each call, fills them from memoryCache, and appends a
       // category tree when categories exist. The whole body sits in one try block with an empty
       // catch, so any exception stops the build before ScreenManager shows the form.
       try {
           ((BaseCanvas) getSettingsForm()).currentScreen = owner;

           settingsForm.clear();

           // Get saved search radius
           String savedRadius = GridController.memoryCache.load("RADIUS");

           // Place holder for number of blips per page
           blipsPerPageField = new TextInputScreen(settingsForm, settingsForm.getContentWidth(), (short) 100, "Number of blip per page:", 2);

           settingsForm.addItem(blipsPerPageField);

           settingsForm.addLineBreak();

           settingsForm.addSpace(Fonts.padding);

           settingsForm.addLineBreak();

           // Check box to indicate whether to show user blips
           showUserBlipsCheckbox = new ToggleTextItem("Show user blips on map", settingsForm.getContentWidth());

           settingsForm.addItem(showUserBlipsCheckbox);

           settingsForm.addLineBreak();

           settingsForm.addSpace(Fonts.padding);

           settingsForm.addLineBreak();

           // Place holder for search radius
           radiusField = new TextInputScreen(settingsForm, settingsForm.getContentWidth(), (short) 100, "Radius(KM):", 2);

           settingsForm.addItem(radiusField);

           settingsForm.addLineBreak();

           settingsForm.addSpace(Fonts.padding);

           settingsForm.addLineBreak();

           // With no saved radius the field shows 100, the same default that getSearchRadius
           // returns, so an unsaved setting and the value used in queries agree.
           if (savedRadius == null) {
               // Set default search radius
               radiusField.setText("100");
           }
           else {
               radiusField.setText(savedRadius);
           }

           // Check if there is any saved blip number
           String savedNo = GridController.memoryCache.load("blipNo");

           // The blips-per-page field stays empty when nothing is saved, and saveSettings refuses
           // to save while it is empty.
           if (savedNo != null) {
               blipsPerPageField.setText(savedNo);
           }

           // Check if there is any saved check box state
           String savedRadio = GridController.memoryCache.load("USER_BLIP");

           // A missing USER_BLIP value counts as checked, so the box starts ticked until a save
           // stores 0.
           if (savedRadio == null || savedRadio.equalsIgnoreCase("1")) {
               showUserBlipsCheckbox.checked = true;
           }
           else {
               showUserBlipsCheckbox.checked = false;
           }

           // Check if there is any saved category path
           String savedCategories = GridController.memoryCache.load("BAND_PATH_ID");

           if (categoryArray.length() > 0) {

               // This tree replaces the shared categoryTree, so saveSettings later reads its
               // checked values.
               categoryTree = new TreeMenu(settingsForm.getContentWidth(), (short) 100, "Area guide", 1000);

               // Add category branches
               for (int i = 0; i < categoryArray.length(); i++) {
                   // Get each category parent child relationship
                   String categoryPath = categoryArray.getObject(i).getString("CATEGORY_TO_BRAND_PATH");

                   // Get each category id and description
                   String categoryIds = categoryArray.getObject(i).getString("CATEGORY_ID");

                   String[] idArray = TextUtil.split(categoryIds, ",");

                   // CATEGORY_ID holds a comma-separated path, and only its last id is used as the
                   // tree value: 3,7,12 gives 12.
                   String categoryId = idArray[idArray.length - 1];

                   // With no saved selection, every category starts checked.
                   if (savedCategories == null) {
                       // Add branch
                       categoryTree.addPath(categoryPath, categoryId, true);
                   }
                   else {
                       // Saved ids are stored space-separated with a trailing space, so padding
                       // both sides makes the match exact. A saved value of 12 15 becomes " 12 15
                       // ", which contains " 15 " but not " 1 ", so id 1 is not checked by
                       // accident.
                       if ((" " + savedCategories).indexOf(" " + categoryId + " ") > -1) {
                           categoryTree.addPath(categoryPath, categoryId, true);
                       }
                       else {
                           categoryTree.addPath(categoryPath, categoryId, false);
                       }
                   }
               }

               // Add tree to settings form
               settingsForm.addItem(categoryTree);
           }

           // Push form to screen
           ScreenManager.getInstance().show(this, settingsForm);

       }
       catch(Exception ex){

       }
    }

    /**
     * memoryCache.save takes the value first and the key second, matching the keys read back in
     * buildSettingsForm and getSearchRadius.
     */
    private void saveSettings() {
        // The blips-per-page text must be non-empty before anything is written. On failure the
        // alert is shown over the settings form, which stays open.
        if (blipsPerPageField.getLabel().equalsIgnoreCase("")) {
            AlertBox.showWithTitle("Error", "You must insert the number of blips you want to see on the map", settingsForm, 4);

            return;
        }

        // check if we can save to RMS
        if (DeviceCapabilities.hasRecordStore()) {
            // Save blip number on memory cache
            GridController.memoryCache.save(blipsPerPageField.getLabel(), "blipNo");

            // Save check box state on memory cache
            if (showUserBlipsCheckbox.checked)
                GridController.memoryCache.save("1", "USER_BLIP");
            else
                GridController.memoryCache.save("0", "USER_BLIP");

            // Save search radius
            GridController.memoryCache.save(radiusField.getLabel(), "RADIUS");

            // Category selection is saved only when a tree exists. Each checked id from getValues
            // is followed by a space, so 12 and 15 become 12 15 with a trailing space, and that
            // trailing space lets buildSettingsForm match the last id. An empty selection is saved
            // as 0.
            if (categoryTree != null) {
                Object[] selectedCategories = categoryTree.getValues();

                String selectedSubcategories = "";

                if (selectedCategories.length == 0)
                    selectedSubcategories = "0";
                else {
                    for (int i = 0; i < selectedCategories.length; i++) {
                        String singleCategory = (String) selectedCategories[i];

                        selectedSubcategories += singleCategory + " ";
                    }
                }

                // Save selected categories
                GridController.memoryCache.save(selectedSubcategories, "BAND_PATH_ID");

                // When the settings were opened from the chat screen, that screen reloads its blip
                // settings and refreshes, so the new selection takes effect at once.
                if (((BaseCanvas) settingsForm).currentScreen == app.getChatScreen()) {
                    app.getChatScreen().loadBlipSettings();

                    app.getChatScreen().refreshBlips();
                }
            }

            // The confirmation is shown over the screen the settings were opened from, not over
            // the form.
            AlertBox.showWithTitle("Info", "Map settings has been successfully saved", ((BaseCanvas) settingsForm).currentScreen, 6);
        }
        else {
            AlertBox.showWithTitle("Info", "Your device does not support memory access by Maplink", ((BaseCanvas) settingsForm).currentScreen, 6);
        }
    }

    /**
     * Builds a tree from the category reply with nothing checked and uses it only as a lookup; it
     * is never added to a screen. getSelection with null returns the top level as a flat array of
     * string pairs, and each pair becomes one list row. showScreen later passes that row's data
     * back to getSelection to find its children.
     */
    private void buildCategoryTree(JsonArray categoryArray, Displayable owner) {
        getCategoryList().clear();

        ((BaseCanvas) categoryList).currentScreen = owner;

        try {
            categoryTree = new TreeMenu(getCategoryList().getItemWidth(), (short) 100, "Category path", 1000);

            // Add category branches
            for (int i = 0; i < categoryArray.length(); i++) {
                // Get each category parent child relationship
                String categoryPath = categoryArray.getObject(i).getString("CATEGORY_TO_BRAND_PATH");

                // Get each category id and description
                String categoryId = categoryArray.getObject(i).getString("CATEGORY_ID");

                // Add branch
                categoryTree.addPath(categoryPath, categoryId, false);
            }

            // Get branch selection
            String[] selectedCategories = categoryTree.getSelection((String) null);

            // Pairs are read as elements 2i and 2i+1, so six strings give three rows, and an odd
            // trailing string would be ignored.
            for (int i = 0; i < selectedCategories.length / 2; i++) {
                // Add selected category
                categoryList.addImageText(null, selectedCategories[i * 2], selectedCategories[i * 2 + 1], false);
            }

            // The list is shown only after it is filled. An exception while reading the JSON is
            // swallowed, and the previous screen stays in place.
            ScreenManager.getInstance().show(this, categoryList);

        }
        catch(Exception ex){

        }
    }

    public static String getSearchRadius(){
        // Static, so the category reply handlers can quote the radius in their alert text. It
        // returns the saved string as stored, without checking that it is a number, or 100 when
        // nothing is saved.
        String savedRadius = GridController.memoryCache.load("RADIUS");

        if (savedRadius == null) {
            // Set default search radius
            savedRadius = "100";
        }

        return savedRadius;
    }

    /**
     * Builds the area guide search form.
     *
     * @return Current search form.
     */
    private Form2 getSearchForm() {
        // Built once with search, home and back commands; buildSearchForm clears its items and
        // adds fresh drop-downs on every search reply.
        if (searchForm == null) {
            searchForm = new Form2();

            // Set up the title
            searchForm.setTitle("Search area guide");

            // Create search command
            searchCommand = new TextButton("Search", 2, 11);

            searchForm.addLineBreak();

            // Add search command
            searchForm.addCommand(searchCommand);

            // Add home command to browse categories
            searchForm.addCommand(GridController.homeCommand);

            // Add back command
            searchForm.addCommand(SharedCommands.backButton);

            // Set command listener
            searchForm.setListener(this);

            // Set displayable menu
            ((BaseCanvas) searchForm).menu = this;

            // Set displayable listener
            ((BaseCanvas) searchForm).listener = this;
        }

        return searchForm;
    }

    public final void searchAreaGuide(Displayable owner) {
        // Category data is fetched first. The search form appears only after the 1011 reply, and
        // only if that reply lists at least one category.
        loadCategories(1011, owner);
    }

    private void buildSearchForm(JsonArray categoryArray, Displayable owner) {
        ((BaseCanvas) getSearchForm()).currentScreen = owner;

        // Clear form
        searchForm.clear();

        // Creates new drop-downs and a fresh lookup tree on each call, fills the category
        // drop-down with the top level, and adds the subcategory and brand drop-downs unfocused.
        // onItemChanged focuses and fills them as the higher levels are chosen.
        try{
            // Initialise tree
            categoryTree = new TreeMenu(searchForm.getContentWidth(), (short) 100, "Area guide", 1000);

            // Initialise drop down.
            categoryChoice = new SelectionDialog(searchForm, searchForm.getContentWidth(), "Category", 3);

            // Initialise subcategory drop down
            subCategoryChoice = new SelectionDialog(searchForm, searchForm.getContentWidth(), "Sub category", 3);

            // Initialise brand drop down
            brandChoice = new SelectionDialog(searchForm, searchForm.getContentWidth(), "Brand", 3);

            // Add category branches
            for (int i = 0; i < categoryArray.length(); i++) {
                // Get each category parent child relationship
                String categoryPath = categoryArray.getObject(i).getString("CATEGORY_TO_BRAND_PATH");

                // Get each category id and description
                String categoryId = categoryArray.getObject(i).getString("CATEGORY_ID");

                // Add branch
                categoryTree.addPath(categoryPath, categoryId, false);
            }

            // Get branch selection
            String[] selectedCategories = categoryTree.getSelection((String) null);

            // Same pair layout as the browse list: element 2i and element 2i+1 of the selection go
            // into one drop-down entry.
            for (int i = 0; i < selectedCategories.length / 2; i++) {
                // Add selected category
                categoryChoice.addItem(selectedCategories[i * 2], selectedCategories[i * 2 + 1]);
            }

            // Place holder for category choice
            TextBlock2 categoryLabel = new TextBlock2("Category:", searchForm.getContentWidth(), (short) 100);

            searchForm.addItem(categoryLabel);

            searchForm.addLineBreak();

            searchForm.addItem((LayoutItem) categoryChoice);

            searchForm.addLineBreak();

            searchForm.addSpace(5);

            // Place holder for subcategory choice
            TextBlock2 subCategoryLabel = new TextBlock2("Subcategory:", searchForm.getContentWidth(), (short) 100);

            searchForm.addItem(subCategoryLabel);

            searchForm.addLineBreak();

            searchForm.addItem((LayoutItem) subCategoryChoice);

            // Disable subcategory drop down
            subCategoryChoice.setFocused(false);

            searchForm.addLineBreak();

            searchForm.addSpace(5);

            // Place holder for brand choice
            TextBlock2 brandLabel = new TextBlock2("Brand:", searchForm.getContentWidth(), (short) 100);

            searchForm.addItem(brandLabel);

            searchForm.addLineBreak();

            searchForm.addItem((LayoutItem) brandChoice);

            // Disable brand choice
            brandChoice.setFocused(false);

            searchForm.addLineBreak();

            // Push form to screen
            ScreenManager.getInstance().show(this, searchForm);


        }
        catch(Exception ex){

        }
    }

    /**
     * Single entry for the replies to the requests made here, dispatched on operation id, with
     * each branch starting the next step of its flow. The checks are ordered, so a response code
     * of 1002 is tested first for every operation; it only re-shows the owner screen and skips all
     * parsing.
     */
    public final void onResponse(Displayable owner, byte[] responseBytes, int operationId, int responseCode, Object object) {
        if (responseCode == 1002) {

            ScreenManager.getInstance().show(GridController.getScreenOwner(owner), owner);
        }
        else if (operationId == 1002) {
            // Details reply: status must equal SUCCESS ignoring case, and only the first element
            // of data is used. A malformed JSON body is caught and ignored, so no screen changes.
            String blipJsonString = new String(responseBytes);

            JsonObject blipJson;

            // Get Area Guide subject details
            try {
                blipJson = new JsonObject(blipJsonString);

                // Get status
                String infoStatus = blipJson.getString("status");

                if (!infoStatus.equalsIgnoreCase("SUCCESS")) {
                    AlertBox.show("Could not retrieve area guide details", owner, 4);

                    return;
                }

                JsonArray blipArray = blipJson.getArray("data");

                openBlipFromJson(blipArray.getObject(0), owner);
            }
            catch (JsonException e) {

            }
        }
        else if (operationId == 1003) {
            // Image reply: an undecodable body leaves icon null and shows an alert, but the chain
            // still goes on to the logo download, so the details form appears without the image.
            try {
                // Generate image from blip image byte array
                blipDetails.icon = Image.createImage(responseBytes, 0, responseBytes.length);
            }

            catch (Exception e) {
                blipDetails.icon = null;

                AlertBox.show("Blip image is not available", detailsForm, 4);
            }

            // The logo is requested for the last id of the comma-separated category path, so
            // 3,7,12 requests 12. The reply returns as 1006 with detailsForm as owner.
            String[] temp = TextUtil.split(blipDetails.categoryId, ",");

            downloadCategoryLogo(temp[temp.length - 1], 1006, detailsForm);
        }
        else if (operationId == 1013) {
            // Text reply: the body becomes blipSize, which buildDetailsForm shows for text blips,
            // and the same logo step follows.
            String text = new String(responseBytes);

            blipDetails.blipSize = text;

            String[] temp = TextUtil.split(blipDetails.categoryId, ",");

            downloadCategoryLogo(temp[temp.length - 1], 1006, detailsForm);
        }
        else if (operationId == 1007) {
            // Convert response to string
            String settingsJsonString = new String(responseBytes);

            JsonObject categoryJson;

            // Get Area Guide subject details
            try {
                // Unlike the search and browse replies, an empty category list still opens the
                // settings form, only without the tree.
                categoryJson = new JsonObject(settingsJsonString);

                // Get status
                String infoStatus = categoryJson.getString("status");

                if (!infoStatus.equalsIgnoreCase("SUCCESS")) {
                    AlertBox.show("Could not retrieve area guide details", owner, 4);

                    return;
                }

                // Get category array
                JsonArray categoryArray = categoryJson.getArray("data");

                buildSettingsForm(categoryArray, owner);
            }
            catch (JsonException e) {
                e.printStackTrace();
            }
        }
        else if (operationId == 1011) {
            // Convert response to string
            String guideJsonString = new String(responseBytes);

            JsonObject guideJson;

            // Get Area Guide subject details
            try {
                // Same status check as the other category replies; the length of the data array
                // then decides between the search form and the radius alert.
                guideJson = new JsonObject(guideJsonString);

                // Get status
                String infoStatus = guideJson.getString("status");

                if (!infoStatus.equalsIgnoreCase("SUCCESS")) {
                    AlertBox.show("Could not retrieve area guide details", owner, 4);

                    return;
                }

                // Get category array
                JsonArray categoryArray = guideJson.getArray("data");

                if (categoryArray.length() > 0)
                    buildSearchForm(categoryArray, owner);
                else {
                    // With no categories, the search always alerts and names the current radius.
                    AlertBox.show("There are no blips in the area guide in a radius of " + getSearchRadius() + " km from you. Go to map settings to increase your search radius", owner, 4);
                }

            }
            catch (JsonException e) {

            }
        }
        else if (operationId == 1014) {
            // Convert response to string
            String guideJsonString = new String(responseBytes);

            JsonObject guideJson;

            // Get Area Guide subject details
            try {
                // Browse reply: a non-empty array builds the category list, and an empty one gives
                // the same radius alert as search.
                guideJson = new JsonObject(guideJsonString);

                // Get status
                String infoStatus = guideJson.getString("status");

                if (!infoStatus.equalsIgnoreCase("SUCCESS")) {
                    AlertBox.show("Could not retrieve area guide details", owner, 4);

                    return;
                }

                // Get category array
                JsonArray categoryArray = guideJson.getArray("data");

                if (categoryArray.length() > 0)
                    buildCategoryTree(categoryArray, owner);
                else {
                    AlertBox.show("There are no blips in the area guide in a radius of " + getSearchRadius() + " km from you. Go to map settings to increase your search radius", owner, 4);
                }
            }
            catch (JsonException e) {

            }
        }
        else if (operationId == 1006) {
            // Logo reply: a body starting with ERROR counts as no logo and leaves
            // blipDetails.image unchanged; otherwise the first decoded image replaces it. Decoding
            // errors are swallowed, and in every case the map item and the details form are built
            // next.
            try {
                String imageNotFound = new String(responseBytes);

                if (!imageNotFound.startsWith("ERROR")) {
                    Image blipLogo[] = NetworkTask.decodeImages(responseBytes, null);

                    blipDetails.image = blipLogo[0];
                }
            }
            catch (Exception e1) {

            }

            // The map view is a square whose side is the content width less twice the padding, for
            // example 240 - 10 = 230 pixels.
            createMapItem(blipDetails.latitude, blipDetails.longitude, (detailsForm.getContentWidth() - (padding * 2)), (detailsForm.getContentWidth() - (padding * 2)));

            buildDetailsForm();
        }
        else if (operationId == 1021) {
            String message = new String(responseBytes);

            String messageParts[] = TextUtil.split(message, "|");

            // The mail reply is plain text split on |. A first part of ERROR shows the second part
            // as the alert text, and anything else counts as sent.
            if (messageParts[0].equalsIgnoreCase("ERROR"))
                AlertBox.showWithTitle("ERROR", messageParts[1], owner, 4);
            else {
                AlertBox.show("Message sent to " + blipDetails.contactEmail, owner, 6);
            }
        }
    }

    private Form2 getComposeMailForm() {
        // Built once with send, home and back commands; buildComposeMailForm clears and refills
        // its items on each use.
        if (composeMailForm == null) {
            composeMailForm = new Form2();

            // Set up the title
            composeMailForm.setTitle("Compose mail");

            // Create send mail command
            sendMailCommand = new TextButton("Send mail", 2, 11);

            // Add send mail command
            composeMailForm.addCommand(sendMailCommand);

            // Add home command to browse categories
            composeMailForm.addCommand(GridController.homeCommand);

            // Add back button
            composeMailForm.addCommand(SharedCommands.backButton);

            // Set command listener
            composeMailForm.setListener(this);

            // Set displayable listener
            ((BaseCanvas) composeMailForm).listener = this;
        }

        return composeMailForm;
    }

    /**
     * Opened from the email button with detailsForm as owner, so back and the send reply return to
     * the details screen. The subject block is kept in enquiryText because sendMail reads its text
     * as the mail subject.
     */
    private void buildComposeMailForm(Displayable owner) {
        // Set Area Guide compose mail form displayable
        ((BaseCanvas) getComposeMailForm()).currentScreen = owner;

        // Clear compose mail form
        composeMailForm.clear();

        // Add top spacing
        composeMailForm.addSpace(Fonts.padding);

        // Get item width percentage
        int itemMaxHeight = ((composeMailForm.getContentWidth() - Fonts.padding * 2) * 100) / composeMailForm.getContentWidth();

        // Indent area guide title
        composeMailForm.addGap(Fonts.padding, (short) -100);

        // Display blip subject
        enquiryText = new TextBlock2("Blip enquiry from Maplink: " + blipDetails.blipName, composeMailForm.getContentWidth(), (short) itemMaxHeight, 4, Fonts.bodyFont);

        composeMailForm.addItem(enquiryText);

        composeMailForm.addLineBreak();

        composeMailForm.addSpace(Fonts.padding);

        composeMailForm.addLineBreak();

        composeMailForm.addGap(Fonts.padding, (short) -100);

        // itemMaxHeight is the content width less two paddings, as a percentage of the content
        // width. With a width of 240 and padding 4, 232 * 100 / 240 gives 96. It is passed in the
        // same position where other items pass 100.
        messageField = new TextInputScreen(composeMailForm, composeMailForm.getContentWidth() - Fonts.padding * 2, (short) itemMaxHeight, "Message", 0);

        composeMailForm.addItem(messageField);

        ScreenManager.getInstance().show(this, composeMailForm);
    }

    private void sendMail(Displayable owner) {
        // Builds the mail request as one URL. The subject is the enquiry text, and the body is the
        // typed message followed by the user's display name, username, email and location, each
        // separated by <br>. The reply returns as operation 1021 to the compose form's previous
        // screen.
        String url = app.servletUrl + "sendEmail?senderAddress=support@mail.example";

        url += "&receiverAddress=" + blipDetails.contactEmail;

        url += "&ccAddress=support@mail.example";

        url += "&subject=" + enquiryText.text;

        url += "&body=" + messageField.getLabel() + "<br>";

        url += app.locationSettings.displayName + "<br>";

        url += app.locationSettings.username + "<br>";

        url += app.locationSettings.userEmail + "<br>";

        url += app.locationSettings.location;

        NetworkTask task = new NetworkTask(this, owner, url, 1021, 102);

        // Send request
        task.submit();

        // The wait bar is shown after submit and without a linked task, unlike the other requests
        // here.
        StatusBar.showWait("Sending mail...");
    }

    /**
     * Release methods drop references so that the next getter rebuilds the screen. categoryTree is
     * shared with the settings and search flows, so clearing it here also clears their lookup
     * until a later category reply rebuilds it.
     */
    private void releaseCategoryResources() {
        // Release area guide category tree
        categoryTree = null;

        // Release area guide category list
        categoryList = null;
    }

    /**
     * Clears blipDetails together with the form and its buttons; mapItem is left set and is
     * replaced when the next logo reply arrives.
     */
    private void releaseDetailsResources() {
        emailLink = null;

        callLink = null;

        visitWebLink = null;

        viewOnMapCommand = null;

        blipDetails = null;

        detailsForm = null;
    }

    private void releaseSettingsResources() {
        categoryTree = null;

        saveCommand = null;

        settingsHelpCommand = null;

        radiusField = null;

        blipsPerPageField = null;

        showUserBlipsCheckbox = null;

        settingsForm = null;
    }

    private void releaseSearchResources() {
        categoryChoice = null;

        subCategoryChoice = null;

        brandChoice = null;

        searchCommand = null;

        searchForm = null;
    }

    private void releaseSettingsHelpForm() {
        settingsHelpForm = null;
    }

    private void releaseHelpForm() {
        helpCommand = null;

        helpForm = null;
    }

    private void releaseComposeMailResources() {
        sendMailCommand = null;

        messageField = null;

        enquiryText = null;

        composeMailForm = null;
    }

    public final void displayed(Displayable displayable) {
        // Compares the reported screen by identity with each owned screen and runs the matching
        // release. The blip list and the subcategory and brand lists have no branch, so they stay
        // cached.
        if (displayable == categoryList) {

            releaseCategoryResources();
        }
        else if (displayable == detailsForm) {

            releaseDetailsResources();
        }
        else if (displayable == settingsForm) {

            releaseSettingsResources();
        }
        else if (displayable == searchForm) {

            releaseSearchResources();
        }
        else if (displayable == settingsHelpForm) {

            releaseSettingsHelpForm();
        }
        else if (displayable == helpForm) {

            releaseHelpForm();
        }
        else if (displayable == composeMailForm) {

            releaseComposeMailResources();
        }
    }

    public final void showScreen(TextButton command, Displayable owner) {
        // Routes every command first by which owned screen raised it, then by command identity. On
        // the category levels, select asks categoryTree for the children of the chosen row's data.
        // If there are any, the next level is shown; otherwise the row is a leaf, and either a
        // nearby blip list is requested or the chat screen opens with a bubble for it, depending
        // on userBlipsOnMap.
        if (owner == categoryList) {
            if (command == GridController.homeCommand) {
                app.resetHome();
            }
            else if (command == OptionList.selectCommand || command == selectCommand) {
                // Get branch selection
                String[] subCatgories = categoryTree.getSelection((String) categoryList.getItemData(categoryList.getSelectedIndex()));

                // An empty array from getSelection means the chosen category has no children.
                if (subCatgories.length != 0) {
                    // Clear subcategory list
                    getSubCategoryList().clear();

                    // Subcategory currentScreen
                    ((BaseCanvas) subCategoryList).currentScreen = owner;

                    // Set subcategory screen title
                    subCategoryList.setTitle(categoryList.getItemText(categoryList.getSelectedIndex()));

                    for (int i = 0; i < subCatgories.length / 2; i++) {
                        // Add selected category
                        subCategoryList.addImageText(null, subCatgories[i * 2], subCatgories[i * 2 + 1], false);
                    }

                    ScreenManager.getInstance().show(this, subCategoryList);
                }
                else {
                    // Show the blip list unless the blips are shown on the map
                    if (!userBlipsOnMap) {
                        requestNearbyBlips((String) categoryList.getItemData(categoryList.getSelectedIndex()), owner);
                    }

                    else {
                        ScreenManager.getInstance().show(app.getChatScreen(), app.getChatScreen());

                        app.getChatScreen().showBubble((String) categoryList.getItemData(categoryList.getSelectedIndex()));
                    }
                }
            }
            else if (command == helpCommand) {
                ((BaseCanvas) getHelpForm()).currentScreen = owner;

                ScreenManager.getInstance().show(this, helpForm);
            }
            else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                // Back from the top level returns to the screen that started browsing, shown
                // through the host that GridController reports for it.
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) categoryList).currentScreen), ((BaseCanvas) categoryList).currentScreen);
            }
        }
        else if (owner == subCategoryList) {
            if (command == GridController.homeCommand) {
                app.resetHome();
            }
            else if (command == OptionList.selectCommand || command == subCategorySelectCommand) {
                // Get branch selection
                String[] brands = categoryTree.getSelection((String) subCategoryList.getItemData(subCategoryList.getSelectedIndex()));

                if (brands.length != 0) {
                    // Clear previous brands
                    getBrandList().clear();

                    // Set brand list current screen
                    ((BaseCanvas) brandList).currentScreen = owner;

                    // Set brand title
                    brandList.setTitle(((BaseCanvas) subCategoryList).title + "-" + subCategoryList.getItemText(subCategoryList.getSelectedIndex()));

                    for (int i = 0; i < brands.length / 2; i++) {
                        // Add selected category
                        brandList.addImageText(null, brands[i * 2], brands[i * 2 + 1], false);
                    }

                    // Display brand
                    ScreenManager.getInstance().show(this, brandList);
                }
                else {
                    // Show the blip list unless the blips are shown on the map
                    if (!userBlipsOnMap) {
                        requestNearbyBlips((String) subCategoryList.getItemData(subCategoryList.getSelectedIndex()), owner);
                    }

                    else {
                        ScreenManager.getInstance().show(app.getChatScreen(), app.getChatScreen());

                        app.getChatScreen().showBubble((String) subCategoryList.getItemData(subCategoryList.getSelectedIndex()));
                    }
                }
            }

            else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                // Back from a lower level goes one level up by showing the cached list directly.
                ScreenManager.getInstance().show(this, categoryList);
            }
        }
        else if (owner == brandList) {
            if (command == GridController.homeCommand) {
                app.resetHome();
            }
            else if (command == OptionList.selectCommand || command == brandSelectCommand) {
                // Show the blip list unless the blips are shown on the map
                if (!userBlipsOnMap) {
                    requestNearbyBlips((String) brandList.getItemData(brandList.getSelectedIndex()), owner);
                }

                else {
                    ScreenManager.getInstance().show(app.getChatScreen(), app.getChatScreen());

                    app.getChatScreen().showBubble((String) brandList.getItemData(brandList.getSelectedIndex()));
                }
            }
            else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(this, subCategoryList);
            }
        }
        else if (owner == blipList) {
            if (command == PagedResultView.selectCommand) {
                // Load selected blip
                loadBlipDetails((String) blipList.getItemData(blipList.getSelectedIndex()), owner);
            }
            else if (command == GridController.homeCommand) {
                app.resetHome();
            }
        }
        else if (owner == detailsForm) {
            if (command == GridController.homeCommand) {
                app.resetHome();
            }
            else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) detailsForm).currentScreen), ((BaseCanvas) detailsForm).currentScreen);
            }
            else if (command == viewOnMapCommand) {
                // metaId must be a decimal integer string, or parseInt throws
                // NumberFormatException. The map item takes longitude before latitude and uses the
                // logo as its icon.
                MapItem mapBlip = new MapItem(Integer.parseInt(blipDetails.metaId), blipDetails.longitude, blipDetails.latitude, blipDetails.type);

                mapBlip.icon = blipDetails.image;

                app.getChatScreen().showUserOnMap(mapBlip, owner);
            }
        }
        else if (owner == settingsForm) {
            // On this form and on the compose form, only the shared back button is matched, not
            // BaseCanvas.backCommand.
            if (command == SharedCommands.backButton) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) settingsForm).currentScreen), ((BaseCanvas) settingsForm).currentScreen);
            }
            else if (command == GridController.homeCommand) {
                app.resetHome();
            }
            else if (command == saveCommand) {
                saveSettings();
            }
            else if (command == settingsHelpCommand) {
                ((BaseCanvas) getSettingsHelpForm()).currentScreen = owner;

                ScreenManager.getInstance().show(this, settingsHelpForm);
            }
        }
        else if (owner == searchForm) {
            if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) searchForm).currentScreen), ((BaseCanvas) searchForm).currentScreen);
            }
            else if (command == GridController.homeCommand) {
                app.resetHome();
            }
            else if (command == searchCommand) {
                // The deepest non-empty drop-down is used. With a category and subcategory chosen
                // but no brand, the subcategory's selected object is searched. The blip list is
                // owned by searchForm, so it returns there.
                if (brandChoice.getLabel() == null || brandChoice.getLabel().equals("")) {
                    if (subCategoryChoice.getLabel() == null || subCategoryChoice.getLabel().equals("")) {
                        if (categoryChoice.getLabel() == null || categoryChoice.getLabel().equals(""))
                            AlertBox.showWithTitle("ERROR", "Please select category", owner, 4);
                        else
                            requestNearbyBlips((String) categoryChoice.getSelectedObject(), searchForm);
                    }
                    else {
                        requestNearbyBlips((String) subCategoryChoice.getSelectedObject(), searchForm);
                    }
                }
                else
                    requestNearbyBlips((String) brandChoice.getSelectedObject(), searchForm);
            }
        }
        else if (owner == settingsHelpForm) {
            if (command == GridController.homeCommand) {
                app.resetHome();
            }
            else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) settingsHelpForm).currentScreen), ((BaseCanvas) settingsHelpForm).currentScreen);
            }
        }
        else if (owner == helpForm) {
            if (command == GridController.homeCommand) {
                app.resetHome();
            }
            else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) helpForm).currentScreen), ((BaseCanvas) helpForm).currentScreen);
            }
        }
        else if (owner == composeMailForm) {
            if (command == this.sendMailCommand) {
                // The mail request is owned by the compose form's previous screen, so its reply
                // alert appears over the details form.
                sendMail(((BaseCanvas) composeMailForm).currentScreen);
            }
            else if (command == GridController.homeCommand) {
                app.resetHome();
            }
            else if (command == SharedCommands.backButton) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) composeMailForm).currentScreen), ((BaseCanvas) composeMailForm).currentScreen);
            }
        }
    }

    /**
     * The call is handed on to the chat manager's FriendController.
     */
    public final void onSizeChanged(int width, int height) {
        // Passes the new size straight to the chat manager's canvas; this controller keeps no size
        // state of its own.
        app.chatManager.canvas.onSizeChanged(width, height);
    }

    public final LayoutItem[] createItems(String[] itemArray, int operationId, int itemWidth) {
        // Item factory for the paged blip list: only operation 1004 builds rows, from a JSON array
        // held in the first string. Each row gets an icon chosen by TYPE (Image, text, or anything
        // else), the blip name and the META_ID. A parse error or any other operation id gives an
        // empty array.
        if (operationId == 1004) {
            try {
                JsonArray blipArray = new JsonArray(itemArray[0]);

                LayoutItem[] guideItems = new LayoutItem[blipArray.length()];

                Image blipImage = null;

                for (int i = 0; i < blipArray.length(); i++) {
                    JsonObject singleBlip = blipArray.getObject(i);

                    if (singleBlip.getString("TYPE").equalsIgnoreCase("Image"))
                        blipImage = ImageUtil.getImage(22);
                    else if (singleBlip.getString("TYPE").equalsIgnoreCase("text"))
                        blipImage = ImageUtil.getImage(21);
                    else
                        blipImage = ImageUtil.getImage(23);

                    guideItems[i] = new FlowPanel(singleBlip.getString("BLIP_NAME"), singleBlip.getString("META_ID"), blipImage, itemWidth, (short)100);
                }

                return guideItems;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return new LayoutItem[0];
        }

        return new LayoutItem[0];
    }

    public final void onItemChanged(LayoutItem selectedItem) {
        // Handles both the search cascade and the details buttons. Choosing a category focuses the
        // subcategory drop-down and refills it from the tree, and clears and unfocuses brand.
        // Choosing a subcategory refills brand, and leaves it unfocused when there are no brands.
        if (selectedItem == categoryChoice) {
            subCategoryChoice.setFocused(true);

            subCategoryChoice.clearItems();

            subCategoryChoice.setMessage("");

            brandChoice.clearItems();

            brandChoice.setMessage("");

            brandChoice.setFocused(false);

            // Get branch selection
            String[] subCategories = categoryTree.getSelection((String) categoryChoice.getSelectedObject());

            for (int i = 0; i < subCategories.length / 2; i++) {
                // Add selected category
                subCategoryChoice.addItem(subCategories[i * 2], subCategories[i * 2 + 1]);
            }
        }
        else if (selectedItem == subCategoryChoice) {
            brandChoice.setFocused(true);

            brandChoice.clearItems();

            brandChoice.setMessage("");

            // Get branch selection
            String[] brands = categoryTree.getSelection((String) subCategoryChoice.getSelectedObject());

            if (brands.length != 0) {
                for (int i = 0; i < brands.length / 2; i++) {
                    // Add selected category
                    brandChoice.addItem(brands[i * 2], brands[i * 2 + 1]);
                }
            }
            else
                brandChoice.setFocused(false);
        }
        else if (selectedItem == visitWebLink) {
            // Opens the web link through the host's helper, with detailsForm as owner.
            GridController.openOrFallback(detailsForm, blipDetails.webLink);
        }

        else if (selectedItem == emailLink) {
            // The email button leads to the compose form, which sends through the servlet rather
            // than a device mail client.
            buildComposeMailForm(detailsForm);
        }

        else if (selectedItem == callLink) {
            try {
                // The tel: URL is handed to the platform. Handsets without that support throw
                // ConnectionNotFoundException, and the user gets an alert over the details form.
                app.openUrl("tel:" + blipDetails.contactTelephoneNumber);
            }
            catch (ConnectionNotFoundException ex) {
                AlertBox.showWithTitle("Error", "Sorry, your handset does not support this feature please type ", detailsForm, 4);
            }
        }
    }
}
