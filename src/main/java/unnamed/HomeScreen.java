/*
 * Builds and maintains a home dashboard on one lazily created Form2. The dashboard has a header, a
 * status card, profile and edit buttons, a menu of shortcut buttons with a list of entries from
 * the advert reply, a map, and a weather card. computeLayout picks a wide two-column layout or a
 * narrow stacked one, and every section builder reads that choice. Weather and advert requests go
 * out as NetworkTasks tagged with their own request codes. onResponse parses the replies into
 * shared fields and rebuilds the whole form under this object's lock. Button presses and menu
 * commands come back through onItemChanged and showScreen, which route them to the session and
 * other screens.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Acts as the form's item listener, menu host, network response listener and dialog callback. The
 * request codes 90 and 100 are how onResponse tells weather replies from advert replies. avatarUrl
 * stays empty until a weather reply succeeds, and only then is the weather icon loaded. A
 * successful weather reply needs more than nine parts and "SUCCESS" first: part 1 becomes
 * avatarUrl, and the text joins the location with parts 9, 3 and 2. friendNames, friendItems and
 * friendCount come only from advert replies. For example, "2|3|A|u1|x|B|u2|y" yields names A and
 * B, with button data u1 and u2.
 */
public final class HomeScreen implements ScreenHost, ItemListener, ResponseListener, DisplayCallback { public Form2 form; public GridController app; public TextButton friendsCommand; private  TextButton editProfileCommand = new  TextButton("Edit profile", (short)2, (short)12); public  SubMenu mapItem = new  SubMenu("Map", 20); public  TextButton findMeCommand = new  TextButton("Find me on map", (short)8, (short)10); public  TextButton updateLocationCommand = new  TextButton("Update my location", (short)8, (short)11); public  TextButton searchLocationCommand = new  TextButton("Search location", (short)8, (short)13); private  boolean narrowLayout = false; private  BlipButton giftShopItem; private  MapView2 mapView; public int padding; private  CompositeLayer statusRow; private  ItemFlow statusLayout; public ImageBox avatarImage; private  RoundedRectShape statusBox; public  TextBlock2 statusText; public  TextBlock2 addressText; private  CompositeLayer infoRow; private  RoundedRectShape infoBox; private  ItemFlow infoLayout; public ImageBox addressImage; private  CompositeLayer actionRow; private  RoundedRectShape actionBox; private  ItemFlow actionLayout; private  BlipButton viewMapItem; public  TextBlock2 friendNameText; private  ItemFlow profileLayout; private  RoundedRectShape profileBox; private  CompositeLayer profileRow; private  BlipButton changeStatusItem; private  BlipButton changeMoodItem; private  BlipButton editMyProfileItem; private  ItemFlow avatarLayout; private  RoundedRectShape avatarBox; private  CompositeLayer avatarRow; private  ItemFlow editLayout; private  RoundedRectShape editBox; private  CompositeLayer editRow; private  ItemFlow menuLayout; private  RoundedRectShape menuBox; private  CompositeLayer menuRow; private  BlipButton onlineFriendsItem; private  BlipButton onlineUsersItem; private  BlipButton blogItem; private  BlipButton areaGuideItem; private  BlipButton dropBlipItem; private  BlipButton latestPicturesItem; public int itemWidth; private static int gap = 3; private  CompositeLayer moodRow; private  RoundedRectShape moodBox; private  ItemFlow moodLayout; private int weatherRequestCode = 90; private String avatarUrl = ""; private String weatherText = "Weather information loading..."; private int advertRequestCode = 100; public String[] friendNames; public BlipButton friendItems[]; private int friendCount = 0; public  boolean friendsLoaded = false;

    /**
     * Creates only the view-map button and the three edit buttons here. Their final widths are set
     * later by computeLayout and buildActionRow. padding is half the label font height, so a
     * 14-pixel font gives 7. Every spacing, indent and corner arc in the builders is derived from
     * that value. The form itself is not created until getForm is first called.
     */
    public HomeScreen(GridController app) { viewMapItem = new  BlipButton("View Map", (short)-100); changeStatusItem = new BlipButton("Change Status", (short)50); changeMoodItem = new BlipButton("Change Mood", (short)50); editMyProfileItem = new BlipButton("Edit My Profile", (short)50); this.app = app; padding = Fonts.labelFont.getHeight() / 2; }

    /**
     * Equals the form width minus one padding and is refreshed on every getForm call.
     * buildStatusBlock and buildInfoRow read it to size their text, so getForm must run before
     * they do.
     */
    private int contentWidth;

    /**
     * Calling getForm first guarantees that the form field is non-null before the later lines use
     * it directly. computeLayout must run before the builders, because each one branches on
     * narrowLayout and the edit buttons need itemWidth. Sections are added top to bottom: header,
     * status, profile, menu with the advert list, map, then weather. The map view is reused across
     * rebuilds. The method is synchronized so that onResponse cannot swap the advert arrays while
     * buildMoodList loops over them. It ends by refreshing the online-friends label.
     */
    private synchronized void buildForm() { getForm().clear(); computeLayout(); addHeader(); getForm().addItem(buildStatusBlock(app.locationSettings.getStatusText(), app.locationSettings.statusMessage, app.locationSettings.location)); form.addLineBreak(); form.addItem(buildProfileSection()); form.addLineBreak(); form.addItem(buildMenuLayout()); form.addLineBreak(); if (mapView == null) { mapView = new  MapView2(app, form, form.getWidth(), form.getHeight() / 2, app.locationSettings.latitude, app.locationSettings.longitude, app.locationSettings.image, (byte) 6); } form.addItem(mapView); form.addLineBreak(); form.addItem(buildActionRow()); form.addLineBreak(); form.addSpace(2 * padding); form.addLineBreak(); form.repaint(); updateOnlineCount(); }

    /**
     * Creates the form and its commands only on the first call, and later calls just recompute
     * contentWidth. Menu button widths are given as a percentage that leaves two paddings free.
     * With width 240 and padding 7 that is 100 - 1400/240 = 100 - 5 = 95. computeLayout has just
     * run, so a narrow screen gets the shorter "Friends" label. The map submenu gets its three
     * commands before it is added. This screen registers itself as the form's listener, menu and
     * canvas listener, so all presses come back here.
     */
    public final Form2 getForm() { if (form == null) { form = new Form2(); computeLayout(); mapView = new  MapView2(app, form, form.getWidth(), form.getHeight() / 2, app.locationSettings.latitude, app.locationSettings.longitude, app.locationSettings.image, (byte) 6); form.showFooter = true; form.setTitle("Home"); onlineFriendsItem = new BlipButton("Online Friends (0)", (short)(100 - (padding * 2 * 100) / form.getWidth())); onlineUsersItem = new BlipButton("Online Users", (short)(100 - (padding * 2 * 100) / form.getWidth())); blogItem = new BlipButton("My Mobile Blog", (short)(100 - (padding * 2 * 100) / form.getWidth())); areaGuideItem = new BlipButton("Area guide", (short)(100 - (padding * 2 * 100) / form.getWidth())); dropBlipItem = new BlipButton("Drop a Blip", (short)(100 - (padding * 2 * 100) / form.getWidth())); latestPicturesItem = new BlipButton("Latest Pictures", (short)(100 - (padding * 2 * 100) / form.getWidth())); giftShopItem = new BlipButton("Gift Shop", (short)(100 - (padding * 2 * 100) / form.getWidth())); if (narrowLayout) { friendsCommand = new  TextButton("Friends", (short)2, (short)10); } else { friendsCommand = new  TextButton("My friends", (short)2, (short)10); } form.addCommand(app.session.newsCommand); form.addCommand(app.session.myProfileGroup); form.addCommand(app.session.settingsGroup); form.addCommand(app.session.blipsGroup); mapItem.addItem(findMeCommand); mapItem.addItem(updateLocationCommand); mapItem.addItem(searchLocationCommand); form.addCommand(mapItem); form.addCommand(app.session.viewMyProfileCommand); form.addCommand(app.session.searchGroup); form.addCommand(app.session.exitCommand); form.addCommand(friendsCommand); AlertBox.defaultScreen = form; form.setListener(this); ((BaseCanvas) form).menu = this; ((BaseCanvas) form).listener = this; } contentWidth = form.getWidth() - padding; return form; }

    /**
     * Builds a full-width row with the fixed "DASHBOARD" text, image 8 and a 3 by 5 spacer,
     * followed by a line break.
     */
    private void addHeader() { TextBlock2 textBlock = new TextBlock2("DASHBOARD"); textBlock.setColor(ColorTheme.bodyTextColor); CompositeItem header = new CompositeItem(textBlock, new ImageBox(ImageUtil.getImage(8)), new  Spacer(3, 5), form.getWidth()); form.addItem(header); form.addLineBreak(); }

    /**
     * A null statusText2 leaves out the status line and keeps the old statusText field. moodCode
     * must not be null, because equalsIgnoreCase is called on it. "NM" adds no suffix; any other
     * code adds "feeling" plus the capitalized code, giving for example "Name, near City feeling
     * Happy". In the wide layout the address text is narrowed by the mood image width plus one
     * padding so both fit on one line. The narrow layout puts the image on its own line instead.
     * The background box takes the content height and rounds only its top corners.
     */
    private CompositeLayer buildStatusBlock(String statusText2, String moodCode, String cityName) { statusLayout = new ItemFlow(form); statusRow = new CompositeLayer(); statusBox = new  RoundedRectShape(); if (statusText2 != null) { statusText = new TextBlock2(statusText2, contentWidth, (short)100, (byte) 4, Fonts.menuFont); statusText.setColor(ColorTheme.bodyTextColor); } Image moodImg = GridController.getBootstrap().imageFor(moodCode); String statusMsg; if (moodCode.equalsIgnoreCase("NM")) { statusMsg = ""; } else { statusMsg = new StringBuffer().append("feeling ").append(TextUtil.capitalizeWords(moodCode)).toString(); } String addressText2 = new StringBuffer().append(app.locationSettings.displayName).append(", near ").append(cityName).append(" ").append(statusMsg).toString(); int statusWidth = 0; if (moodImg != null) { statusWidth = moodImg.getWidth() + padding; } if (narrowLayout) { addressText = new TextBlock2(addressText2, contentWidth, (byte) 4, Fonts.labelFont); } else { addressText = new TextBlock2(addressText2, contentWidth - statusWidth, (byte) 4, Fonts.labelFont); } addressText.setColor(ColorTheme.bodyTextColor); statusLayout.addSpace(padding); if (statusText2 != null) { statusLayout.addIndent(padding / 2); statusLayout.addItem(statusText); statusLayout.addNewline(); } if (moodImg != null) { avatarImage = new ImageBox(moodImg, moodImg.getWidth() + (padding / 2), (short)-100, (byte) 8); statusLayout.addItem(avatarImage); if (narrowLayout) { statusLayout.addNewline(); } } statusLayout.addIndent(padding / 2); statusLayout.addItem(addressText); statusLayout.addNewline(); statusLayout.addSpace(padding); statusLayout.addNewline(); statusBox.setHeight(statusLayout.getContentHeight()); statusBox.setWidth(form.getWidth()); statusBox.setCornerFlags(true, true, false, false); statusBox.color = ColorTheme.cardColor; statusBox.setArc(padding * 2, padding * 2); statusRow.setFirst(statusBox); statusRow.setSecond(statusLayout); return statusRow; }

    /**
     * When an image is present, the text width shrinks by the image width plus one padding.
     * addressImage is created once and then updated with setImage on later rebuilds. The box is
     * sized to the content and rounds only its bottom corners, matching the status card's rounded
     * top. Its color field is overwritten after construction, so the value given to the
     * constructor is not the one drawn.
     */
    private CompositeLayer buildInfoRow(Image img, String info) { infoLayout = new ItemFlow(form); infoRow = new CompositeLayer(); infoBox = new  RoundedRectShape(form.getWidth(), form.getHeight(), ColorTheme.cardColor); TextBlock2 avatarText = new TextBlock2(info, contentWidth - (img != null ? img.getWidth() + padding : 0), img != null ? 4 : 1, Fonts.labelFont); avatarText.setColor(0); infoLayout.addSpace(padding); infoLayout.addIndent(padding / 2); if (img != null) { if (addressImage == null) { addressImage = new ImageBox(img, img.getWidth() + (padding / 2), (short)-100, (byte) 1); } else { addressImage.setImage(img, img.getWidth() + (padding / 2), (byte) 1); } infoLayout.addItem(addressImage); infoLayout.addIndent(padding / 2); } infoLayout.addItem(avatarText); infoLayout.addNewline(); infoLayout.addSpace(padding); infoBox.setHeight(infoLayout.getContentHeight()); infoBox.setWidth(form.getWidth()); infoBox.setCornerFlags(false, false, true, true); infoBox.color = 16777215; infoBox.setArc(padding * 2, padding * 2); infoRow.setFirst(infoBox); infoRow.setSecond(infoLayout); return infoRow; }

    /**
     * The view-map button is as wide as the layout minus four paddings and is indented by two.
     * This leaves two paddings free on each side, so the button sits centered. The weather icon is
     * fetched only when avatarUrl is non-empty, which means only after a successful weather reply.
     * Before that the info row shows just the text. The weather card is nested inside this row,
     * and the outer box height is taken after everything is added.
     */
    private CompositeLayer buildActionRow() { actionLayout = new ItemFlow(form); actionRow = new CompositeLayer(); actionBox = new  RoundedRectShape(form.getWidth(), form.getHeight(), ColorTheme.cardColor); actionLayout.setWidth(form.getWidth()); viewMapItem.setWidth(actionLayout.getWidth2() - padding * 4); viewMapItem.state = 1002; actionLayout.addSpace(padding); actionLayout.addNewline(); actionLayout.addIndent(padding * 2); actionLayout.addItem(viewMapItem); actionLayout.addNewline(); actionLayout.addSpace(padding); actionLayout.addNewline(); Image img = null; if (!avatarUrl.equals("")) { img = ImageUtil.loadWeatherIcon(avatarUrl); } actionLayout.addItem(buildInfoRow(img, weatherText)); actionLayout.addNewline(); actionLayout.addSpace(padding); actionBox.setHeight(actionLayout.getContentHeight()); actionBox.setWidth(form.getWidth()); actionBox.setCornerFlags(false, false, true, true); actionBox.color = 16777215; actionBox.setArc(padding * 2, padding * 2); actionRow.setFirst(actionBox); actionRow.setSecond(actionLayout); return actionRow; }

    /**
     * Places the avatar row and the edit buttons side by side in the wide layout. In the narrow
     * layout a newline between them stacks the edit buttons below the avatar. The box height is
     * taken after both are added, so it covers the taller column or the two stacked blocks.
     */
    private CompositeLayer buildProfileSection() { profileLayout = new ItemFlow(form); profileRow = new CompositeLayer(); profileBox = new  RoundedRectShape(form.getWidth(), form.getHeight(), ColorTheme.cardColor); profileLayout.addItem(buildAvatarRow()); if (narrowLayout) { profileLayout.addNewline(); } profileLayout.addItem(buildEditSection()); profileBox.setHeight(profileLayout.getContentHeight()); profileBox.setWidth(form.getWidth()); profileBox.color = ColorTheme.cardColor; profileRow.setFirst(profileBox); profileRow.setSecond(profileLayout); return profileRow; }

    /**
     * In the wide layout the avatar takes half the width and is centered vertically against the
     * edit buttons. When it is shorter, half the height difference is added above it. For example,
     * an edit section 120 high and an image 80 high give 20 of space. buildEditSection returns its
     * cached row, so calling it twice here builds nothing new. In the narrow layout the avatar
     * spans the full width.
     */
    private CompositeLayer buildAvatarRow() { avatarRow = new CompositeLayer(); if (!narrowLayout) { avatarBox = new  RoundedRectShape(form.getWidth() / 2, form.getHeight(), ColorTheme.cardColor); avatarLayout = new ItemFlow(form); if (app.locationSettings.image.getHeight() < buildEditSection().getContentHeight()) { avatarLayout.addSpace((buildEditSection().getContentHeight() - app.locationSettings.image.getHeight()) / 2); } avatarLayout.addItem(new ImageBox(app.locationSettings.image, form.getWidth() / 2, (short)50, (byte) 1, true)); avatarBox.setHeight(avatarLayout.getContentHeight()); } else { avatarBox = new  RoundedRectShape(form.getWidth(), form.getHeight(), ColorTheme.cardColor); avatarLayout = new ItemFlow(form); avatarLayout.addItem(new ImageBox(app.locationSettings.image, form.getWidth(), (short)100, (byte) 1, true)); avatarBox.setHeight(avatarLayout.getContentHeight()); } if (!narrowLayout) { avatarBox.setWidth(form.getWidth() / 2); } else { avatarBox.setWidth(form.getWidth()); } avatarBox.color = ColorTheme.cardColor; avatarRow.setFirst(avatarBox); avatarRow.setSecond(avatarLayout); return avatarRow; }

    /**
     * Built once and cached in editRow. Only reset clears that cache, so a change between the wide
     * and narrow layouts reaches this section after a reset. Each of the three buttons follows a
     * padding gap and a one-padding indent, and the box height is taken from the finished content.
     */
    private CompositeLayer buildEditSection() { if (editRow == null) { editRow = new CompositeLayer(); if (narrowLayout) { editBox = new  RoundedRectShape(form.getWidth(), form.getHeight(), ColorTheme.cardColor); editLayout = new ItemFlow(form); editBox.setWidth(form.getWidth()); } else { editBox = new  RoundedRectShape(form.getWidth() / 2, form.getHeight(), ColorTheme.cardColor); editLayout = new ItemFlow(form); editBox.setWidth(form.getWidth() / 2); } editLayout.addSpace(padding); editLayout.addNewline(); editLayout.addIndent(padding); editLayout.addItem(changeStatusItem); editLayout.addNewline(); editLayout.addSpace(padding); editLayout.addNewline(); editLayout.addIndent(padding); editLayout.addItem(changeMoodItem); editLayout.addNewline(); editLayout.addSpace(padding); editLayout.addNewline(); editLayout.addIndent(padding); editLayout.addItem(editMyProfileItem); editLayout.addNewline(); editLayout.addSpace(padding); editBox.setHeight(editLayout.getContentHeight()); editRow.setFirst(editBox); editRow.setSecond(editLayout); } return editRow; }

    /**
     * Loops over friendCount entries. onResponse replaces friendNames, friendItems and friendCount
     * together under this object's lock, which buildForm also holds, so both arrays always hold at
     * least friendCount entries. In the wide layout each name leaves room for its button and three
     * paddings. In the narrow layout the button goes on its own line.
     */
    private CompositeLayer buildMoodList() { moodLayout = new ItemFlow(form); moodRow = new CompositeLayer(); moodBox = new  RoundedRectShape(form.getWidth(), form.getHeight(), 16777215); moodLayout.setWidth(form.getWidth()); RoundedRectShape headerRect = new  RoundedRectShape(moodLayout.getWidth2(), Fonts.labelFont.getHeight() / 2, 16777215); headerRect.setCornerFlags(true, true, false, false); headerRect.setArc(padding * 2, padding * 2); moodLayout.addItem(headerRect); moodLayout.addNewline(); int i = 0; while (i < friendCount) { if (i != 0) { moodLayout.addNewline(); } moodLayout.addSpace(padding); moodLayout.addNewline(); if (narrowLayout) { friendNameText = new TextBlock2(friendNames[i], moodLayout.getWidth2() - 2 * padding, 4, Fonts.labelFont); } else { friendNameText = new TextBlock2(friendNames[i], moodLayout.getWidth2() - 3 * padding - friendItems[i].getWidth2(), 4, Fonts.labelFont); } friendNameText.setColor(0); moodLayout.addIndent(padding); moodLayout.addItem(friendNameText); if (narrowLayout) { moodLayout.addNewline(); } moodLayout.addIndent(padding); friendItems[i].state = 1002; moodLayout.addItem(friendItems[i]); moodLayout.addNewline(); moodLayout.addSpace(padding); i++; } moodBox.setHeight(moodLayout.getContentHeight()); moodBox.setWidth(form.getWidth()); moodBox.setCornerFlags(true, true, false, false); moodBox.color = 16777215; moodBox.setArc(padding * 2, padding * 2); moodRow.setFirst(moodBox); moodRow.setSecond(moodLayout); return moodRow; }

    /**
     * The row, box and layout objects are reused across builds, and the layout is cleared first so
     * items are not added twice. All seven buttons get the form width minus two paddings. The wide
     * layout adds extra blank lines and padding between buttons; the narrow one keeps only a
     * single padding gap. Buttons are added in this order: online friends, online users, blog,
     * area guide, gift shop, drop blip, latest pictures. The advert list comes last, so the box
     * height is measured after it is in place.
     */
    private CompositeLayer buildMenuLayout() { if (menuRow == null) { menuRow = new CompositeLayer(); } if (menuBox == null) { menuBox = new  RoundedRectShape(form.getWidth(), form.getHeight(), ColorTheme.cardColor); } if (menuLayout == null) { menuLayout = new ItemFlow(form); } menuBox.setWidth(form.getWidth()); menuLayout.clear(); onlineFriendsItem.setWidth(form.getWidth() - padding * 2); onlineUsersItem.setWidth(form.getWidth() - padding * 2); blogItem.setWidth(form.getWidth() - padding * 2); areaGuideItem.setWidth(form.getWidth() - padding * 2); dropBlipItem.setWidth(form.getWidth() - padding * 2); latestPicturesItem.setWidth(form.getWidth() - padding * 2); giftShopItem.setWidth(form.getWidth() - padding * 2); if (!narrowLayout) { menuLayout.addSpace(padding); menuLayout.addNewline(); menuLayout.addNewline(); menuLayout.addSpace(padding); } menuLayout.addNewline(); menuLayout.addIndent(padding); menuLayout.addItem(onlineFriendsItem); menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); if (!narrowLayout) { menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); } menuLayout.addIndent(padding); menuLayout.addItem(onlineUsersItem); menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); if (!narrowLayout) { menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); } menuLayout.addIndent(padding); menuLayout.addItem(blogItem); menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); if (!narrowLayout) { menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); } menuLayout.addIndent(padding); menuLayout.addItem(areaGuideItem); menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); if (!narrowLayout) { menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); } menuLayout.addIndent(padding); menuLayout.addItem(giftShopItem); menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); if (!narrowLayout) { menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); } menuLayout.addIndent(padding); menuLayout.addItem(dropBlipItem); menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); if (!narrowLayout) { menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); } menuLayout.addIndent(padding); menuLayout.addItem(latestPicturesItem); menuLayout.addNewline(); menuLayout.addSpace(padding); menuLayout.addNewline(); menuLayout.addItem(buildMoodList()); menuBox.setHeight(menuLayout.getContentHeight()); menuBox.setWidth(form.getWidth()); menuRow.setFirst(menuBox); menuRow.setSecond(menuLayout); return menuRow; }

    /**
     * itemWidth starts as the widest of the three edit labels, then is raised to at least half the
     * form width minus two paddings. With width 240 and padding 7 that floor is 106. Labels up to
     * 106 wide stay in the wide layout unless the avatar image is wider than 120. A 110-wide label
     * becomes 124, and 124 + 14 > 120, so the layout turns narrow with itemWidth 240 - 14 = 226.
     * The form must already exist when this runs.
     */
    private void computeLayout() { itemWidth = Math.max(editMyProfileItem.labelWidth(), changeStatusItem.labelWidth()); itemWidth = Math.max(itemWidth, changeMoodItem.labelWidth()); narrowLayout = false; if (itemWidth < form.getWidth() / 2 - 2 * padding) { itemWidth = form.getWidth() / 2 - 2 * padding; } if (itemWidth + 2 * padding > form.getWidth() / 2 || app.locationSettings.image.getWidth() > form.getWidth() / 2) { narrowLayout = true; itemWidth = form.getWidth() - 2 * padding; } changeMoodItem.setWidth(itemWidth); changeMoodItem.state = 1003; changeStatusItem.setWidth(itemWidth); changeStatusItem.state = 1003; editMyProfileItem.setWidth(itemWidth); editMyProfileItem.state = 1003; }

    /**
     * Clearing statusText and the cached edit section makes the next build recreate them for the
     * current layout. Nothing is rebuilt before the form exists.
     */
    public final synchronized void reset() { statusText = null; editRow = null; if (form != null) { buildForm(); } }

    /**
     * refreshView builds the form on the first call, so requestAdvert already receives a non-null
     * form as its owner.
     */
    public final void show() { refreshView(); requestAdvert(form); ScreenManager.getInstance().show(this, getForm()); }

    /**
     * Does nothing before the form exists. The count comes from chatManager.countAvailable(true).
     * The width is copied from the online-users button after the label changes, so the two buttons
     * stay the same width.
     */
    public final synchronized void updateOnlineCount() { if (form != null) { onlineFriendsItem.setLabel("Online Friends (" + app.chatManager.countAvailable(true) + ")"); onlineFriendsItem.setWidth(onlineUsersItem.getWidth2()); form.repaint(); } }

    /**
     * Rebuilds at once with the current advert list. The advert reply triggers another rebuild
     * when it arrives.
     */
    public final synchronized void refreshAdvert() { requestAdvert(form); rebuildIfShown(); }

    /**
     * Gives the existing map the current location image, then rebuilds so the status and avatar
     * cards pick up the new location settings.
     */
    public final synchronized void refreshLocation() { if (mapView != null) { mapView.setOverlayImage(app.locationSettings.image); } rebuildIfShown(); }

    /**
     * Moves the map to the current coordinates and sends fresh weather and advert requests. There
     * is no rebuild here, because each reply rebuilds the form when it arrives.
     */
    public final synchronized void refreshAll() { if (mapView != null) { mapView.reload(app.locationSettings.latitude, app.locationSettings.longitude); } requestWeather(form); requestAdvert(form); }

    /**
     * Builds the whole form on first use; after that only the online-friends label is refreshed.
     */
    private  void refreshView() { if (form == null) { buildForm(); return; } updateOnlineCount(); }

    /**
     * Rebuilds only once the form has been created, so replies that arrive earlier just update the
     * fields for the first build.
     */
    private synchronized void rebuildIfShown() { if (form != null) { buildForm(); } }

    /**
     * Builds the forecast URL from servletUrl with the longitude and then the latitude, using
     * Double.toString. The task carries weatherRequestCode so that onResponse can recognize the
     * reply. Its alert flag is turned off.
     */
    private synchronized void requestWeather(Displayable owner) { String s = app.servletUrl.concat("weatherForecast?longitude=").concat(Double.toString(app.locationSettings.longitude)).concat("&latitude=").concat(Double.toString(app.locationSettings.latitude)); NetworkTask task = new  NetworkTask(this, owner, s, weatherRequestCode, 102); task.showAlert = false; task.submit(); }

    /**
     * The gender and agegroup parameters are appended only when those settings are non-null. The
     * location is sent as sp{lat,lon}; for example, 51.5 and -0.12 give
     * "&location=sp{51.5,-0.12}". The username and the device platform follow. The task carries
     * advertRequestCode so that onResponse parses the reply as an advert list.
     */
    private synchronized void requestAdvert(Displayable owner) { String s = GridController.getSetting("MARBIL_TEXT_ADVERT").concat(app.locationSettings.gender == null ? "" : "&gender=".concat(app.locationSettings.gender)).concat(app.locationSettings.age == null ? "" : "&agegroup=".concat(app.locationSettings.age)).concat("&location=sp{").concat(Double.toString(app.locationSettings.latitude)).concat(",").concat(Double.toString(app.locationSettings.longitude)).concat("}&clientRef=").concat(app.locationSettings.username).concat("&clientUserAgent=").concat(DeviceCapabilities.getPlatform()); NetworkTask task = new  NetworkTask(this, owner, s, advertRequestCode, 102); task.showAlert = false; task.submit(); }

    /**
     * Acts only on commands from this form. Commands owned by this screen are matched first. Then
     * each session handler gets a turn, and the first one returning true ends the search. The
     * splash is shown once, on the first friends press after it was marked shown; closing blocks a
     * repeat. Opening Settings offers Cancel auto login when the stored property is "yes" and
     * removes it otherwise.
     */
    public final void showScreen(TextButton command, Displayable displayable) { if (displayable == form) { if (command == app.session.exitCommand) { AlertBox.showYesNo(this, "Exit", "Are you sure you want to leave The Grid?", 10004, (byte)4); return; } if (command == friendsCommand) { if (!app.closing && app.splashImageShown) { app.closing = true; app.showSplash(); app.startSplashTimer(); return; } if (friendsLoaded) { ScreenManager.getInstance().show(app.session, app.session.getFriendsMenu()); return; } AlertBox.show("Friends are not loaded yet, please wait for a while and try again", form, (byte)6); return; } if (command == app.session.newsCommand) { app.getTabsScreen().chat.showPendingScreen(displayable, this); return; } if (command == app.session.setStatusCommand) { app.menuBuilder.showStatusForm(displayable); return; } if (command == app.session.onlineUsersCommand) { BaseCanvas canvasUI = (BaseCanvas)app.session.getOnlineUsersList(); canvasUI.currentScreen = displayable; app.chatManager.controller.fetchGridUsers(app.chatManager.offset, app.chatManager.offset + app.chatManager.pageSize - 1, "online", form); return; } if (command == editProfileCommand) { app.menuBuilder.openProfile(app.locationSettings.username, app.locationSettings.displayName, displayable); return; } if (app.session.handleStatusCommand(command, displayable)) { return; } if (app.session.handleSettingsCommand(command, displayable)) { return; } if (handleLocationCommand(command, displayable)) { return; } if (app.session.handleSearchCommand(command, displayable)) { return; } if (app.session.handleBlipsCommand(command, displayable)) { return; } if (app.session.handleProfileCommand(command, displayable)) { return; } if (command == app.session.findFriendsCommand) { app.session.showFindFriends(displayable); return; } if (command == app.session.settingsGroup && DeviceCapabilities.hasRecordStore()) { if (GridController.memoryCache.load("autoLogin") != null && GridController.memoryCache.load("autoLogin").equalsIgnoreCase("yes")) { app.session.settingsGroup.addItem(app.session.cancelAutoLoginCommand); return; } app.session.settingsGroup.removeItem(app.session.cancelAutoLoginCommand); } } }

    /**
     * Returns true only for the three map submenu commands, after opening the matching screen with
     * the given displayable as its owner. showScreen checks it before the session's handlers, and
     * the view-map button also uses it.
     */
    private boolean handleLocationCommand(TextButton command, Displayable displayable) { boolean flag = false; if (command == findMeCommand) { app.getChatScreen().showMapFor(displayable); flag = true; } else if (command == updateLocationCommand) { app.getSettingsView().requestReload(displayable); flag = true; } else if (command == searchLocationCommand) { app.getMapView().open(displayable, 1008); flag = true; } return flag; }

    /**
     * Used here as the exit dialog callback: 10004 is the code passed to showYesNo in showScreen.
     * A second value of 2000 exits the app, 2001 shows the home screen again, and all other pairs
     * are ignored.
     */
    public final void onSizeChanged(int sizeX, int sizeY) { if (sizeX == 10004) { if (sizeY == 2000) { app.exitApp(); return; } if (sizeY == 2001) { show(); return; } } }

    /**
     * Most buttons are turned into commands and passed to showScreen with the form as the
     * displayable, so its form check passes. Change mood, area guide and gift shop go straight to
     * their handlers. The view-map button reuses the find-me route. Any other item is compared
     * with each advert button, and the first match opens that button's stored data string.
     */
    public final void onItemChanged(LayoutItem item) { if (item == changeStatusItem) { showScreen(app.session.setStatusCommand, form); return; } if (item == changeMoodItem) { app.session.handleProfileCommand(app.session.setMyMoodCommand, form); return; } if (item == editMyProfileItem) { showScreen(editProfileCommand, form); return; } if (item == onlineFriendsItem) { showScreen(friendsCommand, form); return; } if (item == onlineUsersItem) { showScreen(app.session.onlineUsersCommand, form); return; } if (item == blogItem) { showScreen(app.session.myBlipsCommand, form); return; } if (item == areaGuideItem) { app.getContactsScreen().loadMapBlips(form, false); return; } if (item == giftShopItem) { AppServices.getInstance().store.showGiftCategories("Fetching gift category list...", form); return; } if (item == dropBlipItem) { showScreen(app.session.dropBlipCommand, form); return; } if (item == latestPicturesItem) { showScreen(app.session.latestPicturesCommand, form); return; } if (item == viewMapItem) { handleLocationCommand(findMeCommand, form); return; } int i = 0; while (i < friendCount) { if (item == friendItems[i]) { GridController.openOrFallback(form, (String)friendItems[i].data); return; } i++; } }

    // Responses are "|"-separated; advert replies start with the entry count and the field count per entry
    public final synchronized void onResponse(Displayable context, byte[] infos, int count_of_question, int question_index, Object parameter) { String result = new String(infos); String[] infoParts = TextUtil.split(result, "|"); if (count_of_question == weatherRequestCode) { if (infoParts.length > 9 && infoParts[0].equals("SUCCESS")) { avatarUrl = infoParts[1]; weatherText = app.locationSettings.location.concat(" today. ").concat(infoParts[9]).concat(" ").concat(infoParts[3]).concat(",").concat(infoParts[2]); } else { weatherText = app.locationSettings.location.concat(" today. Weather information is unavailable now."); } rebuildIfShown(); return; } if (count_of_question == advertRequestCode && result.length() > 0 && Character.isDigit(result.charAt(0))) { if (infoParts.length < 2) { return; } int entries; int fieldCount; try { entries = Integer.parseInt(infoParts[0]); fieldCount = Integer.parseInt(infoParts[1]); } catch (NumberFormatException e) { return; } if (entries < 0 || (entries > 0 && (fieldCount < 2 || 3L + (long)(entries - 1) * fieldCount >= infoParts.length))) { return; } String[] names = new String[entries]; BlipButton[] items = new BlipButton[entries]; for (int i = 0; i < entries; i++) { names[i] = infoParts[2 + (i * fieldCount)]; items[i] = new BlipButton("More Info", (short)100); items[i].data = infoParts[3 + (i * fieldCount)]; } friendNames = names; friendItems = items; friendCount = entries; rebuildIfShown(); } }

    /**
     * Intentionally empty: showing the form needs no extra work, because show and refreshView have
     * already prepared it.
     */
    public final void displayed(Displayable screen) { } }
