package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * This class is responsible for controlling all blip related actions on the client.
 * 
 * It performs the following operations.
 * <ol>
 * <li>Displaying all blips in {@link FlowPanel} format.
 * <li>Add comment on blip.
 * <li>Edit blip attributes.
 * <li>Show comments on blip.
 * <li>Delete blip.
 * <li>Rate a blip.
 * <li>Download a blip text or url .
 * <li>Forward blip to contacts.
 * <li>show author information.
 * <li>Add author as friend
 * <li>View author profile.
 * <li>Report a blip as abused
 * <li>Report a comment as abused.
 * <li>View blip details
 * </ol>
 * 
 * In case of all blips, it will initialize the {@link PagedResultView} (which is first displayable) . After selecting 
 * a blip it leads to the {@link Form2} details form which has option to view comments, rate blip, view blip,
 * show on map, show profile of the blip's author, add author as friend, delete the blip (for own ones).
 * 
 * @see PagedResultView
 * @see FlowPanel
 * @see Form2
 */
public final class BlipController implements ItemFactory, ScreenHost, CommandListener, ResponseListener,
				DisplayCallback, SelectionListener, ItemListener
{

	/**
	 * Boolean to distinguish if viewing user's blips or all blips.
	 */
	public static boolean           showingMyBlips  = false;
	/**
	 * Static and shared by every instance; showMyBlips and showRecentBlips reset it.
	 */
	public static boolean           searchResults   = false;

	private TextButton         dropBlipCommand         = new TextButton("Drop blip", Command.ITEM, 10);
	private TextButton         viewProfileCommand;
	private TextButton         detailsCommand;
	public TextButton          deleteBlipCommand;
	private TextButton         rateCommand;
	private TextButton         reportAbuseCommand;
	private TextButton         commentsCommand;
	private TextButton         viewBlipCommand;
	private TextButton         forwardCommand;
	private TextButton         editBlipCommand;

	/**
	 * Command for showing how to drop a blip.
	 */
	public TextButton          howToCommand            = new TextButton("How to drop blip", Command.ITEM,
					19);
	private TextButton         addFriendCommand;
	private TextButton         mapCommand;
	private TextButton         goToUrlCommand;
	private TextButton         downloadCommand;
	private TextButton         downloadUrlCommand;
	private TextButton         submitRatingCommand;
	private TextButton         writeCommentCommand;

	private Form2               downloadUrlScreen;
	private Form2               detailsScreen;
	private Form2               commentsScreen;
	private Form2               textScreen;
	private Form2               howToScreen;

	private Command              postCommand;

	private TextButton         submitAbuseCommand;

	/**
	 * Pending delete, kept until the confirmation dialog is answered.
	 */
	private Displayable          deleteCaller;

	private String               baseUrl;
	private String               downloadUrl;
	private String               deleteId;

	private OptionList                ratingScreen;

	private TextBox              commentBox;

	private PagedResultView                   blipList;

	private Form2               abuseScreen;

	private double                rating;

	/**
	 * The blip object which is shared among all controller.
	 */
	public Blip              blip;

	private TextInputScreen         abuseField;

	private GridController    engine;

	private ImageViewer           imageViewer;

	private Image                thumbnail;

	// memory taken by the thumbnail image
	private long               thumbnailSize           = 0L;

	private BlipUploader                dropBlipWizard         = null;

	private FriendSelector              contactPicker;

	/**
	 * Request id of comment abuse reports, matched in onResponse.
	 */
	private static int           reportCommentRequest                = 4500;

	private Form2               editScreen;

	private TextInputScreen         nameField;

	private TextInputScreen         descriptionField;

	private TextButton         submitEditCommand;

	private Form2               commentAbuseScreen          = null;

	private TextInputScreen         commentAbuseField          = null;

	private TextButton         submitCommentAbuseCommand          = null;

	/**
	 * Set after a comment is posted, cleared when leaving the comments screen.
	 */
	private boolean           commentPosted = false;

	private BlipButton         commentsLink;
	private BlipButton         rateLink;

	/**
	 * 1 means the info view must be recreated on the next details build.
	 */
	private int               infoState            = 0;

	private MapView2           infoView          = null;

	private String            blipText = "";

	/**
	 * Dialog id of the report success message, matched in onSizeChanged.
	 */
	private	static int           commentReportedDialog                = 7412;

	//Vector to hold comment data
	private Vector               comments            = null;

	/**
	 * Set when a comment's report button is tapped; read when the report is submitted.
	 */
	private BlipController$1           selectedComment            = null;


	/**
	 * Constructor for creating blip controller.
	 * @param engine User engine
	 * @param baseUrl Base URL of the server.
	 */
	public BlipController(GridController engine, String baseUrl)
	{
		new TextButton("My blips", Command.ITEM, 14);
		this.engine = engine;
		this.baseUrl = baseUrl;
		this.blip = new Blip();
		this.imageViewer = new ImageViewer();

		deleteBlipCommand = new TextButton("Delete blip", Command.ITEM, 12);
		editBlipCommand = new TextButton("Edit blip", Command.ITEM, 14);
		detailsCommand = new TextButton("Blip details", Command.BACK, 10);

		// Creating the list here lets loadBlips and showMyBlips use blipList without a null check.
		getBlipList();
	}


	/**
	 * Starts the drop blip flow from the given screen.
	 * @param caller Calling displayable.
	 */
	public final void closeBlipList(Displayable caller)
	{
		// The wizard is created once and reused.
		if(dropBlipWizard == null)
		{
			dropBlipWizard = new BlipUploader(engine);
		}
		dropBlipWizard.showTextUpload(caller);
	}
	/**
	 * Parse string with tokens and creates views
	 * @param data
	 * @param dataType
	 * @param width
	 * @return Array of views
	 */
	public final LayoutItem[] createItems(String[] data, int dataType, int width)
	{
		// Type 1 uses a fixed width of 3 columns, or 8 for the user's own blips, with records
		// starting at index 1. Type 2 reads the width from data[1], with records starting at index
		// 2. Any other type yields null.
		if(dataType == 1)
		{
			int columns = 3;

			if(showingMyBlips)
			{
				columns = 8;
			}


			// Two tokens never belong to a record and integer division drops a partial one; for
			// example 11 tokens with 3 columns give (11 - 2) / 3 = 3 records, starting at indexes
			// 1, 4 and 7.
			int count = (data.length - 2) / columns;

			LayoutItem[] views = null;
			Vector viewsVector = null;

			if(showingMyBlips)
			{
				viewsVector = new Vector();
			}else
			{
				views = new LayoutItem[count];
			}

			int j = 1;
			for(int i = 0; i < count; i++)
			{
				if(searchResults)
				{
					// In search results the name is in column j + 1 and the type in column j + 2,
					// the reverse of the other layouts.
					views[i] = new FlowPanel(data[j + 1], data[j], getTypeIcon(data[j + 2]), width, (short) 100);
				}else if(showingMyBlips)
				{
					// Own blips are kept only when column j + 7 holds one of the two known
					// statuses, so the result can be shorter than count. Unmoderated ones get a
					// suffix on their title.
					if(data[j + 7].equalsIgnoreCase(BlipRecord.STATUS_NON_MODERATED))
					{
						viewsVector.addElement(new FlowPanel(data[j + 2] + " (Non Moderated)", data[j], getTypeIcon(data[j + 1]),
							width, (short) 100));
					}else if(data[j + 7].equalsIgnoreCase(BlipRecord.STATUS_ACCEPTED))
					{
						viewsVector.addElement(new FlowPanel(data[j + 2], data[j], getTypeIcon(data[j + 1]), width, (short) 100));
					}
				}else
				{
					views[i] = new FlowPanel(data[j + 2], data[j], getTypeIcon(data[j + 1]), width, (short) 100);
				}

				j += columns;
			}

			if(showingMyBlips)
			{
				views = new LayoutItem[viewsVector.size()];
				for(int i = 0; i < viewsVector.size(); i++)
				{
					views[i] = (LayoutItem) viewsVector.elementAt(i);
				}
			}
			return views;

		}else if(dataType == 2)
		{
			// Example: data[1] = "4" with 14 tokens gives (14 - 2) / 4 = 3 records at indexes 2, 6
			// and 10, each read as id, type, name.
			int columns = Integer.parseInt(data[1]);
			int count = (data.length - 2) / columns;
			LayoutItem[] views = new LayoutItem[count];

			int j = 2;

			for(int i = 0; i < count; i++)
			{
				views[i] = new FlowPanel(data[j + 2], data[j], getTypeIcon(data[j + 1]), width, (short) 100);
				j += columns;
			}

			return views;
		}else
		{
			return null;
		}

	}


	/**
	 * Method to get the type icon according to string
	 * @param imageRequest
	 * @return Image
	 */
	private static Image getTypeIcon(String imageRequest)
	{
		// Matching ignores case; an unknown type gives a null icon.
		if(imageRequest.equalsIgnoreCase("TEXT"))
			return ImageUtil.getImage(21);
		if(imageRequest.equalsIgnoreCase("IMAGE"))
			return ImageUtil.getImage(22);
		if(imageRequest.equalsIgnoreCase("VIDEO"))
			return ImageUtil.getImage(23);
		return null;
	}


	/**
	 * Command listener for all blips related displayables.
	 */
	public final void showScreen(TextButton command, Displayable fromScreen)
	{
		// clean memory and run gc
		System.gc();

		// handle events received from other displayables

		if(fromScreen == blipList)
		{
			if(command == PagedResultView.selectCommand || command == detailsCommand)
			// all blips screen
			{
				showBlipDetails((String) blipList.getItemData(blipList.getSelectedIndex()), blipList);
				return;
			}else if(command == deleteBlipCommand || command == BaseCanvas.deleteCommand) // items delete
			{
				// Deleting from the list is allowed only while showing the user's own blips;
				// otherwise the command falls through and nothing happens.
				if(showingMyBlips)
				{
					// The target is kept in fields because the deletion happens later, when
					// onSizeChanged receives the answer to dialog 10014.
					deleteCaller = blipList;
					deleteId = (String) blipList.getItemData(blipList.getSelectedIndex());
					AlertBox.showYesNo(this, "Warning", "Are you sure you want to delete this blip?", 10014,
									4);
					return;
				}

			}else if(command == editBlipCommand) // edit blip
			{

				String id = (String) blipList.getItemData(blipList.getSelectedIndex());
				editBlip(blipList, id, true);
				return;

			}else if(command == GridController.homeCommand)
			{
				engine.resetHome();
				return;
			}else if(command == HelpController.helpItem)
			{
				engine.eventRouter.handleCommand(5004, fromScreen);
				return;
			}else if(command == howToCommand)
			{
				showHowToDropBlip(blipList);
				return;
			}
			else if(command == dropBlipCommand)
			{
				engine.mainScreen.closeBlipList(blipList);
				return;
			}
		}else if(fromScreen == howToScreen) // how to drop blip
		{

			if(command == goToUrlCommand)
			// go to url
			{
				GridController.openOrFallback(fromScreen, GridController
								.getSetting("WAP_SITE_URL").toString());

				return;

			}else if(command == GridController.homeCommand)
			{
				engine.resetHome();
				return;
			}else if(command == SharedCommands.doneCommand || command == BaseCanvas.backCommand)
			{
				ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) howToScreen).currentScreen),((BaseCanvas) howToScreen).currentScreen);
				return;
			}


		}else if(fromScreen == downloadUrlScreen) // download blip url
		{
			// There is no return here; the checks below cannot match downloadCommand.
			if(command == downloadCommand)
			{
				// download blip

				viewBlip(downloadUrlScreen, "video");
			}
			if(command == GridController.homeCommand)
			{
				engine.resetHome();
				return;
			}else if(command == SharedCommands.doneCommand || command == BaseCanvas.backCommand)
			{
				ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) downloadUrlScreen).currentScreen),((BaseCanvas) downloadUrlScreen).currentScreen);
				return;
			}

		}else if(fromScreen == commentsScreen)
		{
			if(command == SharedCommands.doneCommand || command == BaseCanvas.backCommand)
			{
				// A posted comment changes the blip, so leaving the comments screen re-downloads
				// the content to rebuild details instead of just returning.
				if(commentPosted)
				{
					downloadContent(((BaseCanvas) detailsScreen).currentScreen);
					commentPosted = false;
					return;
				}else
				{
					ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) commentsScreen).currentScreen),
									((BaseCanvas) commentsScreen).currentScreen);
					return;
				}
			}else if(command == writeCommentCommand) // write comment
			{

				ScreenManager.getInstance().show(this, getCommentBox());
				return;

			}
			else if(command == GridController.homeCommand)
			{
				engine.resetHome();
				return;
			}

		}else if(fromScreen == textScreen)
		{
			if(command == GridController.homeCommand)
			{
				engine.resetHome();
				return;
			}else if(command == SharedCommands.doneCommand || command == BaseCanvas.backCommand)
			{
				blip.viewCount++;
				ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) textScreen).currentScreen),((BaseCanvas) textScreen).currentScreen);
				return;
			}


		}else if(fromScreen == ratingScreen)
		{
			if(command == submitRatingCommand || command == Form2.selectCommand)
			{
				// Choice indexes 0 to 4 map to ratings 1 to 5, so the order of choices in
				// getRatingScreen defines the value.
				rating = ratingScreen.getSelectedIndex() + 1;
				submitRating(fromScreen);
				return;
			}else if(command == GridController.homeCommand)
			{
				engine.resetHome();
				return;
			}else if(command == SharedCommands.doneCommand || command == BaseCanvas.backCommand)
			{
				// Back from rating always goes to the details form; the rating screen does not
				// record a previous screen.
				ScreenManager.getInstance().show(this,detailsScreen);
				return;
			}
		}else if(fromScreen == detailsScreen)
		{
			if(command == howToCommand)
			{
				showHowToDropBlip(detailsScreen);
				return;
			}else if(command == addFriendCommand)
			{
				engine.getTabsScreen().addFriend(blip.userName,
								blip.latitudeText,detailsScreen);
				return;
			}else if(command == viewProfileCommand) // view author
			{
				if(engine.locationSettings.username.equalsIgnoreCase(blip.userName))
				{
					engine.menuBuilder.openProfile(blip.userName,
									engine.chatManager.lookupDisplayName(blip.userName),detailsScreen);
					return;
				}
				engine.menuBuilder.openFriendProfile(blip.userName,detailsScreen);
				return;
			}else if(command == GridController.homeCommand)
			{
				engine.resetHome();
				return;
			}else if(command == mapCommand)
			{
				engine.getChatScreen().showFriendLocation(blip,detailsScreen);
				return;
			}else if(command == SharedCommands.doneCommand || command == BaseCanvas.backCommand)
			{
				ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) detailsScreen).currentScreen),((BaseCanvas) detailsScreen).currentScreen);
				return;
			}else if(command == commentsCommand) // comments
			{
				requestComments(fromScreen);
				return;
			}
			else if(command == viewBlipCommand) // view blip
			{
				// Backslashes in the stored path become slashes, so "a\b.txt" is appended to the
				// base URL as "a/b.txt".
				downloadUrl = GridController.getSetting("BLIP_DOWNLOAD_BASE_URL")
								+ blip.fileName.replace('\\', '/');
				viewBlip(fromScreen, blip.name);
				return;
			}else if(command == forwardCommand)
			{
				// A new picker is made for each forward. The 10022 passed to show comes back as
				// commandType in onSelected, which then forwards.
				contactPicker = new FriendSelector(engine.chatManager,this);
				contactPicker.setDisplayable(detailsScreen);
				contactPicker.setFilters(null, null, null, 4);
				contactPicker.show(1, 1, false, true, 10022);
				return;
			}else if(command == downloadUrlCommand) // view download url
			{

				ScreenManager.getInstance().show(this, getDownloadUrlScreen(detailsScreen));
				return;
			}else if(command == rateCommand) // rate blip
			{

				ScreenManager.getInstance().show(this, getRatingScreen());
				return;
			}else if(command == reportAbuseCommand) // abuse
			{
				ScreenManager.getInstance().show(this, getAbuseScreen(detailsScreen));
				return;
			}else if(command == deleteBlipCommand || command == BaseCanvas.deleteCommand) // items delete
			{
				// Only the owner, compared ignoring case, may delete; for others the command falls
				// through with no effect.
				if(engine.locationSettings.username.equalsIgnoreCase(blip.userName))
				{

					deleteCaller = detailsScreen;
					deleteId = Integer.toString(blip.blipId);
					AlertBox.showYesNo(this, "Warning", "Are you sure you want to delete this blip?", 10014,
									4);
					return;
				}

			}else if(command == editBlipCommand) // edit blip
			{
				editBlip(detailsScreen, "", false);
				return;
			}
		}else if(fromScreen == editScreen) // edit blip
		{
			if(command == submitEditCommand)
			{
				submitEdit(editScreen);
				return;
			}
			else if(command == SharedCommands.doneCommand || command == BaseCanvas.backCommand)
			{
				ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) editScreen).currentScreen),((BaseCanvas) editScreen).currentScreen);
				return;
			}else if(command == GridController.homeCommand)
			{
				engine.resetHome();
				return;
			}


		}else if(fromScreen == abuseScreen)
		{
			if(command == submitAbuseCommand)
			{
				// Descriptions made only of whitespace are rejected before any request is sent.
				if(abuseField.getLabel().trim().equals(""))
				{
					AlertBox.showWithTitle("Error", "Cannot post empty abused comment!!!!", abuseScreen,
									4);
				}else
				{
					String url = baseUrl
									+ "blipAbuseTask?"
									+ "type=reportAbuse&" + "pk_sUserName="
									+ engine.locationSettings.username + "&" + "pk_iMetaId="
									+ blip.blipId + "&" + "sDescription="
									+ encodeParam(abuseField.getLabel());

					NetworkTask request = new NetworkTask(this, fromScreen, url,
									10004, 102);
					request.submit();
					StatusBar.showWait("Sending abuse report...");
				}
			}else if(command == GridController.homeCommand)
			{
				engine.resetHome();
			}
			else if(command == SharedCommands.doneCommand || command == BaseCanvas.backCommand)
			{
				ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) abuseScreen).currentScreen),
								((BaseCanvas) abuseScreen).currentScreen);
			}
			// The field is cleared after any command on this screen; a submitted text has already
			// been copied into the URL.
			abuseField.setText("");
		}
		else if(fromScreen == commentAbuseScreen)
		{
			if(command == submitCommentAbuseCommand)
			{
				// If encoding fails, the empty defaults are sent and the request still goes out.
				String ent = "";
				String des = "";
				try
				{
					ent = UrlEncoder.encodeForm(selectedComment.comment);
					des = UrlEncoder.encodeForm(commentAbuseField.getLabel());
				}catch(IOException e)
				{

				}
				// The blip id for a comment report is taken from the blip currently shown.
				String item = Integer.toString(blip.blipId);
				String url = baseUrl + "blipAbuseTask?" + "type=reportAbuseComment&" + "userName="
								+ engine.locationSettings.username + "&" + "pk_iMetaId=" + item
								+ "&" + "commentedBy=" + encodeParam(selectedComment.author)
								+ "&" + "sCommentString=" + ent + "&"
								+ "description=" + des;

				StatusBar.showWait("Report abusing commment...");
				NetworkTask connector = new NetworkTask(this, commentAbuseScreen, url, reportCommentRequest, 104);
				connector.submit();
			}
			else if(command == GridController.homeCommand)
			{
				engine.resetHome();
			}else if(command == SharedCommands.doneCommand || command == BaseCanvas.backCommand)
			{
				ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) commentAbuseScreen).currentScreen),
								((BaseCanvas) commentAbuseScreen).currentScreen);
			}
			// The field is cleared after every command here, as on the blip abuse screen.
			commentAbuseField.setText("");
		

		}else // list events related to blip commands
		{
			// Details are only offered while the list has entries.
			if(command == PagedResultView.busyCommand)
			{
				if(blipList != null)
					blipList.removeCommand(detailsCommand);
			}else if(command == PagedResultView.readyCommand)
			{
				blipList.addCommand(detailsCommand);
			}
		}

	}

	/**
	 * Send request to get latest blip comments
	 * @param caller Calling displayable.
	 */
	private void requestComments(Displayable caller)
	{
		// Comments 0 to 500 are always requested in one call.
		String url = baseUrl + "getComments?" + "pk_iMetaId=" + blip.blipId
						+ "&startIndex=0&endIndex=500";

		NetworkTask request = new NetworkTask(this, caller, url, 10002
						,102);
		request.submit();
		StatusBar.showWait("Fetching comments...");
	}

	/**
	 * Shows the help screen on how to drop a blip.
	 * @param from Displayable to return back to.
	 */
	public final void showHowToDropBlip(Displayable from)
	{
		ScreenManager.getInstance().show(this, getHowToScreen(from));
	}

	/**
	 * Method to view blip in full mode.
	 * @param from Displayable to return back.
	 * @param contentType Type of content.
	 */
	private void viewBlip(Displayable from, String contentType)
	{

		// The type is compared ignoring case. Image viewing relies on the thumbnail fetched
		// earlier by downloadContent.
		if(contentType.equalsIgnoreCase("Text")) // text
		{

			NetworkTask connector = new NetworkTask(this, from,
							downloadUrl, 10005
							,102);
			StatusBar.showWaitWithCallback("Downloading blip...", connector);
			connector.submit();
		}else if(contentType.equalsIgnoreCase("Image")) // image
		{
			if(thumbnail == null)
			{
				// Dialog 1235 leads back to showDetails in onSizeChanged.
				AlertBox.showChoice(this, "Warning",
								"Blip thumbnail image is not available right now.", 1235, 4);
				return;
			}

			ImageViewer.show(thumbnail, from, thumbnailSize);
		}else if(contentType.equalsIgnoreCase("video"))
		{

			// Video is never played here. Confirming dialog 10013 opens downloadUrl in
			// onSizeChanged.
			AlertBox.showYesNo(this, "Viewing video",
							"Video playback will not execute in the application, but you can download it from the wap site. Do you want download it now?",
							10013, 4);
			return;
		}

	}

	private Form2 getTextScreen(Displayable from)
	{
		if(textScreen == null)
		{
			textScreen = new Form2();
			textScreen.setTitle("Text");

			textScreen.addCommand(SharedCommands.doneCommand); // cmd done , to go
			// back
			textScreen.addCommand(GridController.homeCommand);

			textScreen.setListener(this);
			((BaseCanvas) textScreen).listener = this;
		}

		((BaseCanvas) textScreen).currentScreen = from; // return to from
		return textScreen;
	}

	/**
	 * Show rating form.
	 * @return Rating screen
	 */
	private OptionList getRatingScreen()
	{
		if(ratingScreen == null)
		{
			ratingScreen = new OptionList();

			this.submitRatingCommand = new TextButton("Submit", Command.BACK, 11);
			ratingScreen.addCommand(submitRatingCommand); // submit cmd
			ratingScreen.addCommand(SharedCommands.doneCommand);
			ratingScreen.addCommand(GridController.homeCommand);

			ratingScreen.setTitle("Rating");

			ratingScreen.addText("  1-> Bad", null);
			ratingScreen.addText("  2-> Not good", null);
			ratingScreen.addText("  3-> Good", null);
			ratingScreen.addText("  4-> Very good", null);
			ratingScreen.addText("  5-> Excellent", null);

			ratingScreen.setListener(this);
			((BaseCanvas) ratingScreen).listener = this;
		}
		return ratingScreen;
	}

	/**
	 * Submit edited blip to server.
	 * @param from Return Displayable.
	 */
	private void submitEdit(Displayable from)
	{

		// Tags are always sent empty. Name and description are URL-encoded.
		String url = baseUrl + "editBlip?" + "pk_sUserName=" + engine.locationSettings.username + "&"
						+ "pk_iMetaId=" + Integer.toString(blip.blipId) + "&"
						+ "sBlipDescription=" + encodeParam(descriptionField.getLabel()) + "&"
						+ "sFileName=" + encodeParam(nameField.getLabel()) + "&" + "sTags=";

		NetworkTask request = new NetworkTask(this, from, url, 10021
						,102);
		request.submit();

		StatusBar.showWait("Editing blip....");
	}

	/**
	 * Shows the edit form of a blip, fetching its details first if requested.
	 * @param caller Calling Displayable
	 * @param id ID of the blip
	 * @param fetch Whether the blip details have to be requested first
	 */
	private void editBlip(Displayable caller, String id, boolean fetch)
	{
		// With fetch = true the details are requested first (10020); onResponse parses them and
		// calls back here with fetch = false.
		if(!fetch) // show in edit mode
		{

			ScreenManager.getInstance().show(this, getEditScreen(caller));
			return;

		}
		// add url to request details

		String url = baseUrl + "getDetails?" + "type=blips&"
						+ "numberOfBlips=1&" + "pk_iMetaId1=" + id + "&"
						+ "pk_sUserId=" + engine.locationSettings.username;

		NetworkTask connector = new NetworkTask(this, caller, url,
						10020,102);
		connector.submit();

		StatusBar.showWaitWithCallback("Getting details of blip...", connector);

	}

	private Form2 getEditScreen(Displayable from)
	{
		if(editScreen == null)
		{
			this.editScreen = new Form2();
			editScreen.setTitle("Edit blip");

			// properties
			editScreen.addLineBreak();
			// name
			nameField = new TextInputScreen(editScreen, editScreen.getContentWidth()
							, (short) 100,"Blip name:",0);
			editScreen.addItem(nameField);
			editScreen.addLineBreak();
			editScreen.addSpace(8);

			// desc
			editScreen.addLineBreak();
			editScreen.addLineBreak();


			descriptionField = new TextInputScreen(editScreen, editScreen.getContentWidth()
							, (short) 100,"Description:",0);
			// At most 320 characters.
			descriptionField.setMaxLength(320);

			editScreen.addItem(descriptionField);
			editScreen.addLineBreak();
			editScreen.addSpace(8);
			editScreen.addLineBreak();

			
			// submit cmd
			this.submitEditCommand = new TextButton("Submit", Command.BACK, 11);
			editScreen.addCommand(submitEditCommand);

			// other cmds
			editScreen.addCommand(GridController.homeCommand);
			editScreen.addCommand(SharedCommands.doneCommand);

			editScreen.setListener(this);
			((BaseCanvas) editScreen).listener = this;
		}
		((BaseCanvas) editScreen).currentScreen = from; // set the return displayable

		// initialize value
		nameField.setText(blip.longitudeText);
		descriptionField.setText(blip.description);


		return editScreen;
	}

	private Form2 getHowToScreen(Displayable retrunDispalayble)
	{
		if(howToScreen == null)
		{
			howToScreen = new Form2();
			howToScreen.setTitle("How to drop blip");

			goToUrlCommand = new TextButton("Go to URL", Command.BACK, 11);

			howToScreen.addCommand(SharedCommands.doneCommand); // cmd done , to
							// go back
			howToScreen.addCommand(goToUrlCommand);
			howToScreen.addCommand(GridController.homeCommand);

			howToScreen
							.addItem(new TextBlock2(
											GridController
															.getSetting("DROP_BLIP_HELP_MESSAGE"),
											howToScreen.getContentWidth()));
			howToScreen.addLineBreak();

			howToScreen.setListener(this);
			((BaseCanvas) howToScreen).listener = this;
		}

		((BaseCanvas) howToScreen).currentScreen = retrunDispalayble; // return to from
		return howToScreen;
	}

	/**
	 * Creates the comments form.
	 * @param from Displayable to return back to.
	 */
	private Form2 getCommentsScreen(Displayable from)
	{
		if(commentsScreen == null)
		{
			commentsScreen = new Form2();
			commentsScreen.setTitle("Comments");

			commentsScreen.addItem(new TextBlock2("Comment"));
			commentsScreen.addLineBreak();

			writeCommentCommand = new TextButton("Write comment", Command.BACK, 11);
			commentsScreen.addCommand(SharedCommands.doneCommand); // cmd done , to go
								// back
			commentsScreen.addCommand(writeCommentCommand); // cmd to write
								// comment
			commentsScreen.addCommand(GridController.homeCommand);

			commentsScreen.setListener(this);
			((BaseCanvas) commentsScreen).menu = this;
			((BaseCanvas) commentsScreen).listener = this;
		}

		((BaseCanvas) commentsScreen).currentScreen = from; // return to from
		return commentsScreen;
	}

	private Form2 getAbuseScreen(Displayable from)
	{
		if(abuseScreen == null)
		{
			abuseScreen = new Form2();
			abuseScreen.setTitle("Report abuse");

			abuseField = new TextInputScreen(abuseScreen, abuseScreen.getContentWidth()
							, (short) 100, "Abuse description:",0);

			abuseScreen.addItem(Spacer.getDefault());
			abuseScreen.addItem(abuseField);
			submitAbuseCommand = new TextButton("Submit", Command.BACK, 11);

			abuseScreen.addCommand(submitAbuseCommand);
			abuseScreen.addCommand(SharedCommands.doneCommand); // cmd done , to go
			// back
			abuseScreen.addCommand(GridController.homeCommand);

			abuseScreen.setListener(this);
			((BaseCanvas) abuseScreen).listener = this;
		}

		((BaseCanvas) abuseScreen).currentScreen = from; // return to from

		return abuseScreen;
	}

	private Form2 getCommentAbuseScreen(Displayable from)
	{
		if(commentAbuseScreen == null)
		{
			commentAbuseScreen = new Form2();
			commentAbuseScreen.setTitle("Report abuse");

			commentAbuseField = new TextInputScreen(commentAbuseScreen, commentAbuseScreen.getContentWidth()
							,  (short) 100,"Abuse description:", 0);

			// At most 180 characters.
			commentAbuseField.setMaxLength(180);

			commentAbuseScreen.addLineBreak();
			commentAbuseScreen.addItem(commentAbuseField);

			submitCommentAbuseCommand = new TextButton("Submit", Command.BACK, 11);

			commentAbuseScreen.addCommand(submitCommentAbuseCommand);
			commentAbuseScreen.addCommand(SharedCommands.doneCommand); // cmd done , to go
			// back
			commentAbuseScreen.addCommand(GridController.homeCommand);

			commentAbuseScreen.setListener(this);
			((BaseCanvas) commentAbuseScreen).listener = this;
		}

		((BaseCanvas) commentAbuseScreen).currentScreen = from; // return to from

		return commentAbuseScreen;
	}

	/**
	 * This method handles commands from the comment TextBox.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if(d == commentBox)
		{
			if(c == postCommand)
			{

				// the comment may contain only spaces
				if(UrlEncoder.normalize(commentBox.getString()).equals(""))
				{
					AlertBox.showWithTitle("Error", "You cannot post an empty comment. Please try again", commentBox,
									4);
					return;
				}

				// Input that InputValidator rejects gets a message about '&'.
				if(!ProfileEditor.isValidText(commentBox.getString()))
				{
					AlertBox.showWithTitle("Error", "Sorry , You cannot post a comment containing & .", commentBox,
									4);
					return;
				}


				String url = baseUrl + "addCommentToBlip?"
								+ "pk_sUserName=" + engine.locationSettings.username + "&"
								+ "pk_iMetaId=" + blip.blipId + "&"
								+ "sComment=" + encodeParam(UrlEncoder.normalize(commentBox.getString()));

				NetworkTask request = new NetworkTask(this, d, url,
								10003,102);
				request.submit();

				StatusBar.showWait("Posting comment...");
				// The box is cleared as soon as the request is submitted, before the response
				// arrives.
				commentBox.setString("");
				return;

			}else if(c == SharedCommands.backCommand)
			{
				// Going back re-requests the comments through the details branch and shows the
				// comments screen, which keeps its old content until the response arrives.
				showScreen(commentsCommand, detailsScreen);
				ScreenManager.getInstance().show(this, commentsScreen);
				return;
			}else if(c == SharedCommands.homeCommand)
			{
				engine.resetHome();
			}
		}

	}

	/**
	 * Send rating to server.
	 * @param from Return Displayable.
	 */
	private void submitRating(Displayable from)
	{

		// The id comes from engine.mainScreen.blip, not this.blip. Ratings are whole numbers 1 to
		// 5, so adding 0.5 and truncating keeps them unchanged; 3.0 becomes 3.
		String url = engine.servletUrl + "addRatingToBlip?" + "pk_sUserName="
						+ engine.locationSettings.username + "&" + "pk_iMetaId="
						+ engine.mainScreen.blip.blipId + "&" + "dRating="
						+ (int) (rating + 0.5);

		NetworkTask connector = new NetworkTask(this, from, url,
						10007,102);
		connector.submit();

		StatusBar.showWait("Rating the blip");
	}

	/**
	 * Method to create comment box.
	 * @return Comment screen
	 */
	private TextBox getCommentBox()
	{
		if(commentBox == null)
		{
			// initialize text box
			commentBox = new TextBox("Comment", "",320, 0);

			postCommand = new Command("Post", Command.OK, 11);

			commentBox.addCommand(postCommand);
			commentBox.addCommand(SharedCommands.homeCommand);
			commentBox.addCommand(SharedCommands.backCommand);
			commentBox.setCommandListener(this);
		}

		return commentBox;
	}

	/**
	 * Requests the user's own blips and shows them in the blips list.
	 * @param caller Calling displayable.
	 */
	public final void showMyBlips(Displayable caller)
	{
		// Both flags must be set before loading, because createItems reads them to choose the row
		// layout.
		BlipController.showingMyBlips = true;
		BlipController.searchResults = false;

		showMoreBlips(
						"myBlipsWithStatus?pk_sUserName=" + engine.locationSettings.username,
						caller, "My Blips");

		// getBlipList ensures the list exists before commands are added.
		getBlipList().addCommand(deleteBlipCommand);

		blipList.addCommand(editBlipCommand);


	}

	/**
	 * Show all blips item list.
	 * @return All blips blip list.
	 */
	private PagedResultView getBlipList()
	{
		if(blipList == null)
		{

			// Rows are at least as tall as the large font.
			int height = ImageUtil.getImage(21).getHeight();
			if(height < Fonts.defaultFont.getHeight())
			{
				height = Fonts.defaultFont.getHeight();
			}

			blipList = new PagedResultView(baseUrl, "Blips",
							height,  engine.getDisplay().getCurrent(), this,
							this, 1002, 1);

			blipList.requestUrl = "Searching for blips";
			((BaseCanvas) blipList).listener = this;

		}

		blipList.showTitle = false;

		return blipList;
	}

	/**
	 * Requests most recent blips from server and populates them to all blips screen.
	 * @param caller Calling displayable.
	 * @param type Type of the blips.
	 */
	public final void showRecentBlips(Displayable caller, String type)
	{

		searchResults = false;
		showingMyBlips = false;

		// set url
		String url = "getRecentDroppedBlips"+"?"
				+ "pk_sCircleName="+"&"+"searchString="+"&"+"sBlipType="+type;

		StatusBar.showWait("Loading most recent blips...");

		showMoreBlips(url, caller, "Most recent blips");

	}

	/**
	 * Requests blips from server and populates them to all blips screen.
	 * @param url URL of blips to get.
	 * @param caller Calling displayable.
	 * @param title Title of the showing screen.
	 */
	public final void showBlips(String url, Displayable caller, String title)
	{
		loadBlips(url, caller, title, false);

	}

	/**
	 * Requests more blips from server and populates them to all blips screen.
	 * @param url URL of blips to get with offset.
	 * @param caller Calling displayable.
	 * @param title Title of the showing screen.
	 */
	public final void showMoreBlips(String url, Displayable caller, String title)
	{
		loadBlips(url, caller, title, true);
	}

	/**
	 * Requests blips from server and populates them to all blips screen.
	 * @param url URL of blips to get.
	 * @param caller Calling displayable.
	 * @param title Title of the showing screen.
	 */
	private void loadBlips(String url, Displayable caller, String title,
					boolean addMoreScreen)
	{
		// The "more" path (dataType 1) parses rows with a fixed width; the plain path (dataType 2)
		// reads the width from the response. getBlipList recreates the list if it was released.
		getBlipList();
		if(addMoreScreen)
		{
			blipList.itemType = 1;

		}else
		{
			blipList.itemType = 2;
		}

		blipList.emptyMessage = "There are no blips here, yet";

		blipList.load(caller, url, title + "...");
		blipList.addCommand(detailsCommand);
		blipList.addCommand(GridController.homeCommand);
		blipList.addCommand(HelpController.helpItem);
		blipList.addCommand(howToCommand);
		blipList.addCommand(dropBlipCommand);
		blipList.setTitle2(title);
		blipList.setHeading(title);

		// Delete and edit are only kept on the list for the user's own blips.
		if(!BlipController.showingMyBlips)
		{
			if(deleteBlipCommand != null)
				blipList.removeCommand(deleteBlipCommand);
			if(editBlipCommand != null)
				blipList.removeCommand(editBlipCommand);
		}
	}

	/**
	 * Shows details of selected blip.
	 */
	private void showDetails()
	{
		// The view is counted locally before the form is built, so the displayed count includes
		// this view. The server is told afterwards through updateViewCount.
		blip.viewCount++;

		getDetailsScreen();

		// The owner, compared ignoring case, gets delete and edit; everyone else gets rate and
		// report abuse. The null checks cover commands that clearDetails has released.
		if(engine.locationSettings.username.equalsIgnoreCase(blip.userName))
		{
			detailsScreen.addCommand(deleteBlipCommand);
			detailsScreen.addCommand(editBlipCommand);

			if(rateCommand != null)
				detailsScreen.removeCommand(rateCommand);
			if(reportAbuseCommand != null)
				detailsScreen.removeCommand(reportAbuseCommand);
		}else
		{
			if(rateCommand != null)
				detailsScreen.addCommand(rateCommand);
			detailsScreen.addCommand(reportAbuseCommand);
			if(deleteBlipCommand != null)
				detailsScreen.removeCommand(deleteBlipCommand);
			if(editBlipCommand != null)
				detailsScreen.removeCommand(editBlipCommand);

		}

		// Only video blips offer the download URL.
		if(blip.name.equalsIgnoreCase("video"))
		{
			detailsScreen.addCommand(downloadUrlCommand);
		}else
		{
			if(downloadUrlCommand != null)
				detailsScreen.removeCommand(downloadUrlCommand);
		}

		// For example, 3 comments give the label "Blip comments [3]".
		commentsCommand.setLabel("Blip comments"+" ["
						+ blip.commentCount + "]");

		ScreenManager.getInstance().show(this, detailsScreen);
		updateViewCount(detailsScreen);
	}

	/**
	 * Create a view with download link
	 * @return Download url view
	 */
	private Form2 getDownloadUrlScreen(Displayable from)
	{
		if(downloadUrlScreen == null)
		{
			downloadUrlScreen = new Form2();

			downloadUrlScreen.setTitle("Download url");

			downloadCommand = new TextButton("Download", Command.BACK, 11);
			downloadUrlScreen.setListener(this);

			downloadUrlScreen.addCommand(downloadCommand);
			downloadUrlScreen.addCommand(SharedCommands.doneCommand); // cmd done sends from
							// back
			downloadUrlScreen.addCommand(GridController.homeCommand);
			((BaseCanvas) downloadUrlScreen).listener = this;
		}
		downloadUrlScreen.clear();

		downloadUrl = GridController.getSetting("BLIP_DOWNLOAD_BASE_URL")
						+ blip.fileName.replace('\\', '/');

		downloadUrlScreen.addItem(new TextBlock2(downloadUrl, downloadUrlScreen.getContentWidth(), 4, Fonts.smallFont));

		((BaseCanvas) downloadUrlScreen).currentScreen = from;

		return downloadUrlScreen;
	}

	/**
	 * Method to get the details about the blip from the server considering that blip id is present.
	 * @param pk_dItemid Blip id.
	 * @param caller Calling Displayable.
	 */
	public final void showBlipDetails(String pk_dItemid, Displayable caller)
	{
		((BaseCanvas) getDetailsScreen()).currentScreen = caller;

		String url = baseUrl + "getDetails?" + "type=blips&"
						+ "numberOfBlips=1&" + "pk_iMetaId1=" + pk_dItemid + "&"
						+ "pk_sUserId=" + engine.locationSettings.username;

		NetworkTask connector = new NetworkTask(this,caller, url,10001,102);
		connector.submit();

		StatusBar.showWaitWithCallback("Getting details of blip...", connector);
	}

	/**
	 * Method post add view count request to server
	 */
	private void updateViewCount(Displayable caller)
	{
		String url = engine.servletUrl + "updateViewCountOfBlip?"
						+ "pk_iMetaId=" + blip.blipId + "&" + "pk_sUserName="
						+ engine.locationSettings.username;

		NetworkTask request = new NetworkTask(this,caller, url,10009,102);
		request.submit();



	}

	/**
	 * Method to delete the blip.
	 * @param id ID of the blip.
	 * @param caller Calling Displayable.
	 */
	private void deleteBlip(String id, Displayable caller)
	{
		String url = baseUrl + "delete?" + "type=blip&" + "pk_iMetaId=" + id;

		NetworkTask request = new NetworkTask(this, caller, url, 10014
						,102);
		request.submit();

		StatusBar.showWait("Deleting blip...");
	}

	/**
	 * Method to forward blip to contacts.
	 * @param contacts array of contacts.
	 * @param caller Calling Displayable.
	 */
	private void forwardBlip(String[] contacts, Displayable caller)
	{
		String url = baseUrl + "forwardBlip?" + "pk_sUserName="
						+ engine.locationSettings.username + "&" + "pk_iMetaId=" + blip.blipId + "&"
						+ "sMessage=View this blip. It is very nice."
						+ "&" + "sContacts=";

		// Encoded contacts are joined with '|', so ["a","b","c"] becomes "a|b|c". With no contacts
		// nothing is sent and no progress is shown.
		if(contacts != null && contacts.length > 0)
		{
			for(int i = 0; i < contacts.length - 1; i++)
			{
				url += encodeParam(contacts[i]) + "|";
			}
			url += encodeParam(contacts[contacts.length - 1]);

			url += "&" + "sMobileNumber=";

			StatusBar.showWait("Forwarding the blip...");

			NetworkTask connector = new NetworkTask(this, caller, url,
							10022,102);
			connector.submit();

		}
	}

	/**
	 * URL-encodes a value for use as a query parameter.
	 * @param value Value to encode.
	 * @return Encoded value, or an empty string if encoding fails.
	 */
	private static String encodeParam(String value)
	{
		// Encoding failure yields an empty value instead of an exception.
		try
		{
			return UrlEncoder.encodeForm(value);
		}catch(IOException e)
		{
			return "";
		}
	}

	/**
	 * Method to get date in proper format (DD MMM YYYY HH:MM)
	 * @param dateStr
	 * @return Formatted date String
	 */
	private static String formatDate(String dateStr)
	{
		// The input must have a date and a time separated by a space, as "Y-M-D h:m...". The
		// output is "D month Y h:m", and the month number indexes TextUtil.monthNames directly.
		// Missing parts throw.
		String date = "";
		String[] splitArr = TextUtil.split(dateStr, " ");
		String timeStr = splitArr[0];
		String[] temp = TextUtil.split(timeStr, "-");
		date += temp[2] + " ";
		date += TextUtil.monthNames[Integer.parseInt(temp[1])];
		date += " " + temp[0];

		temp = TextUtil.split(splitArr[1], ":");
		date += " " + temp[0] + ":" + temp[1]; // time

		return date;
	}

	/**
	 * Creates the blip details form and fills it with the current blip.
	 * @return Blip details screen
	 */
	private Form2 getDetailsScreen()
	{

		if(detailsScreen == null)
		{
			detailsScreen = new Form2();
			detailsScreen.setTitle("Blip details");

			detailsScreen.updateLayout();
			rateCommand = new TextButton("Rate blip", Command.BACK, 11);

			forwardCommand = new TextButton("Forward blip", Command.ITEM, 15);

			commentsCommand = new TextButton("Blip comments", Command.ITEM, 16);

			this.viewBlipCommand = new TextButton("View blip", Command.ITEM, 13);

			downloadUrlCommand = new TextButton("View download url", Command.ITEM, 18);

			mapCommand = new TextButton("View on map", Command.ITEM, 19);

			reportAbuseCommand = new TextButton("Report abuse", Command.ITEM, 20);

			// ------------------ author profile items --------------------//
			// show profile

			viewProfileCommand = new TextButton("View author profile", Command.ITEM, 21);

			// add author as a friend

			addFriendCommand = new TextButton("Add author as friend", Command.ITEM, 22);

			// -----------------------------------------------//

			// add cmds to screen
			detailsScreen.addCommand(rateCommand);
			detailsScreen.addCommand(commentsCommand);
			detailsScreen.addCommand(this.viewBlipCommand);
			detailsScreen.addCommand(forwardCommand);
			detailsScreen.addCommand(SharedCommands.doneCommand);
			detailsScreen.addCommand(mapCommand);
			detailsScreen.addCommand(howToCommand);
			// author profile cmds
			detailsScreen.addCommand(viewProfileCommand);
			detailsScreen.addCommand(addFriendCommand);


			detailsScreen.addCommand(GridController.homeCommand);

			detailsScreen.setListener(this);
			((BaseCanvas) detailsScreen).listener = this;
		}

		// clean items each a time this is called
		detailsScreen.clear();

		// A blip with no type gets an empty form.
		if(blip.name != null)
		{
			int blipResourceType;
			String itemLabel;

			// Any type other than TEXT or IMAGE is laid out as video.
			if(blip.name.equalsIgnoreCase("TEXT"))
			{
				blipResourceType = 1;
				itemLabel = "TEXT";
			}else if(blip.name.equalsIgnoreCase("IMAGE")) // IMAGE
			{
				blipResourceType = 2;
				itemLabel = "PHOTO";
			}else
			// Video
			{
				blipResourceType = 3;
				itemLabel = "VIDEO";
			}

			detailsScreen.addItem(new MessageBubble(itemLabel, blip.longitudeText, detailsScreen
							.getContentWidth(), (short) 100, formatDate(blip.blipTitle)));

			detailsScreen.addItem(Spacer.getDefault());

			// show the text of a text blip in a framed panel
			if(blip.name.equalsIgnoreCase("TEXT")) // TEXT
			{
				detailsScreen.addSpace(5);
				ItemFlow textPanel;
				(textPanel = new ItemFlow(detailsScreen)).addIndent(5);

				textPanel.addSpace(5);
				textPanel.addItem(new TextBlock2(blipText, detailsScreen.getContentWidth() - 10));
				textPanel.addIndent(5);
				textPanel.addNewline();
				textPanel.addSpace(5);

				RoundedRectShape frame;
				(frame = new RoundedRectShape(textPanel.getWidth2(), textPanel.getContentHeight(), ColorTheme.cardColor)).setArc(5, 5);
				frame.setCornerFlags(true, true, true, true);

				detailsScreen.addItem(new CompositeLayer(frame, textPanel));
				detailsScreen.addItem(Spacer.getDefault());

			}
			detailsScreen.addSpace(10); // some space to show its
							// different

			// the thumbnail is only shown for image and video blips
			if(thumbnail != null && (blip.name.equalsIgnoreCase("Image") || blip.name.equalsIgnoreCase("video")))
			{
				detailsScreen.addItem(new ImageBox(thumbnail, detailsScreen.getContentWidth(), (short) 100,1));
				detailsScreen.addLineBreak();
				detailsScreen.addSpace(5);
			}

			detailsScreen.addGap(10, (short) -100);

			// Width percent of the content width; with width 200 this is (200 - 20) * 100 / 200 =
			// 90.
			int temp = ((detailsScreen.getContentWidth() - 20)) * 100
							/ detailsScreen.getContentWidth();

			System.out.println("temp: " + temp);

			detailsScreen.addItem(new TextBlock2(blip.description, detailsScreen.getContentWidth() - 20, (short) temp, 4,Fonts.plainFont));
			detailsScreen.addLineBreak();

			detailsScreen.addSpace(5);
			// add the fixed string for views
			detailsScreen.addGap(10, (short) -100);
			detailsScreen.addItem(new TextBlock2("Views: " + blip.viewCount, detailsScreen.getContentWidth() - 20, (short) temp, 4, Fonts.labelFont));
			detailsScreen.addLineBreak();

			detailsScreen.addSpace(5);

			detailsScreen.addGap(10, (short) -100);

			temp = ((detailsScreen.getContentWidth() - 20)) * 100
							/ detailsScreen.getContentWidth();

			detailsScreen.addItem(new TextBlock2("Total rating: " + TextUtil.truncateDecimals(blip.rating, 1), detailsScreen
							.getContentWidth() - 20, (short) temp, 4, Fonts.labelFont));

			detailsScreen.addLineBreak();


			// This is always 100 for a non-zero width.
			temp = (detailsScreen.getContentWidth()) * 100 / detailsScreen.getContentWidth();

			commentsLink = new BlipButton("Blip comments ["
							+ blip.commentCount + "]", (short) temp);

			commentsLink.setWidth(detailsScreen.getContentWidth());

			rateLink = new BlipButton("Rate it", commentsLink.getWidth2(),
							commentsLink.getContentHeight());
			detailsScreen.addSpace(5);
			// The horizontal centering margin as a percent. The link is given the full content
			// width, so for width 200 this is (200 - 200) / 2 * 100 / 200 = 0.
			int tStrip = (detailsScreen.getContentWidth() - commentsLink.getWidth2()) / 2 * 100
							/ detailsScreen.getContentWidth();
			detailsScreen.addGap((detailsScreen.getContentWidth() - commentsLink.getWidth2()) / 2, (short) tStrip);

			detailsScreen.addItem(commentsLink);
			detailsScreen.addLineBreak();

			// Users viewing their own blips get no rate link.
			if(!BlipController.showingMyBlips)
			{
				detailsScreen.addSpace(5);
				int tStrip2 = (detailsScreen.getContentWidth() - commentsLink.getWidth2()) / 2 * 100
								/ detailsScreen.getContentWidth();
				detailsScreen.addGap((detailsScreen.getContentWidth() - commentsLink.getWidth2()) / 2, (short) tStrip2);

				detailsScreen.addItem(rateLink);
				detailsScreen.addLineBreak();
			}

			// add owner's icon and name

			Image i;

			// Visibility 1 selects one icon; any other value selects the other.
			if(blip.visibility == 1) // public
			{
				i = ImageUtil.getImage(13);
			}else
			// private
			{
				i = ImageUtil.getImage(12);
			}

			temp = (detailsScreen.getContentWidth() - i.getWidth() - 20) * 100 / detailsScreen.getContentWidth();

			TextBlock2 authorItem = new TextBlock2(blip.latitudeText, detailsScreen.getContentWidth()
							- i.getWidth() - 20, (short) temp, 4,Fonts.plainFont);

			detailsScreen.addSpace(10);
			detailsScreen.addGap(10, (short) -100);
			detailsScreen.addImage(i);

			// now add text
			detailsScreen.addItem(authorItem);

			detailsScreen.addLineBreak();
			detailsScreen.addGap(10 + i.getWidth(), (short) -100);

			temp = (detailsScreen.getContentWidth() - i.getWidth() - 20) * 100
							/ detailsScreen.getContentWidth();

			detailsScreen.addItem(new TextBlock2("near "
							+ engine.chatManager.parseStatus(blip.location),
							detailsScreen.getContentWidth() - i.getWidth() - 20, (short) temp, 4,
							Fonts.bodyFont));
			detailsScreen.addItem(Spacer.getDefault());
			detailsScreen.addSpace(10);

			detailsScreen.addSpace(Fonts.labelFont.getHeight() / 4);

			// Separators are a third of the small font height thick, and the info view is narrowed
			// by twice that.
			temp = Fonts.labelFont.getHeight() / 3;

			detailsScreen.addItem(new Spacer(4, temp));
			detailsScreen.addItem(Spacer.getDefault());
			detailsScreen.addItem(new Spacer(3, temp));

			detailsScreen.addItem(getInfoView(blipResourceType, detailsScreen.getContentWidth() - temp * 2,infoState));

			detailsScreen.addItem(Spacer.getDefault());

			detailsScreen.addSpace(Fonts.labelFont.getHeight()); // last field

			((BaseCanvas) detailsScreen).menu = this;
		}

		return detailsScreen;
	}

	/**
	 * Only the first build after new details (state 1) creates a view. Resetting infoState here
	 * makes later rebuilds reuse the same view.
	 */
	private LayoutItem getInfoView(int blipType, int width, int state)
	{
		// the view is only recreated after new blip details arrived
		if(state == 1)
		{
			infoState = 0;
			infoView = new MapView2(engine, detailsScreen,
							width, (short) 100, width, blip.latitude, blip.longitude,
							blipType);
		}
		return infoView;
	}

	/**
	 * Downloads the content of the current blip according to its type.
	 * @param caller Calling displayable.
	 */
	private void downloadContent(Displayable caller)
	{
		// Text blips download their body (10016) and then show details. Image and video blips
		// download a thumbnail (22333) from filePath or videoPath respectively. Any other type
		// shows nothing.
		if(blip.name.equalsIgnoreCase("Text"))
		{
			// Text blips have no thumbnail; clearing it keeps an earlier image from appearing on
			// this blip's details.
			thumbnail = null;
			downloadUrl = GridController.getSetting("BLIP_DOWNLOAD_BASE_URL")
							+ blip.fileName.replace('\\', '/');
			NetworkTask connector = new NetworkTask(this, caller, downloadUrl, 10016, 105);
			StatusBar.showWaitWithCallback("Downloading blip...", connector);
			connector.submit();
			return;
		}
		if(blip.name.equalsIgnoreCase("Image"))
		{
			downloadUrl = GridController.getSetting("BLIP_DOWNLOAD_BASE_URL")
							+ blip.fileName.replace('\\', '/');
			NetworkTask connector = new NetworkTask(this, caller, downloadUrl, 22333, 105);
			StatusBar.showWaitWithCallback("Downloading blip...", connector);
			connector.submit();
			return;
		}
		if(blip.name.equalsIgnoreCase("video"))
		{
			downloadUrl = GridController.getSetting("BLIP_DOWNLOAD_BASE_URL")
							+ blip.videoFileName.replace('\\', '/');
			NetworkTask connector;
			(connector = new NetworkTask(this, caller, downloadUrl, 22333, 105)).showAlert = false;
			StatusBar.showWaitWithCallback("Downloading blip...", connector);
			connector.submit();
		}
	}



	/**
	 * Handles the server responses of all blip requests.
	 * 
	 * @param data Data to show
	 * 
	 */
	public final void onResponse(Displayable caller,byte[] data,int requestId,int responseId,Object extra)
	{
		// The body is decoded with the platform default charset and split on '|'. A first token of
		// "ERROR", in any case, marks a failed request.
		String dataStr = new String(data);
		String[] responseFromServer = TextUtil.split(dataStr, "|");
		boolean isError = responseFromServer[0].equalsIgnoreCase("ERROR");

		// 1002 is the id the blip list was created with in getBlipList. Such responses only reshow
		// the caller.
		if(responseId == 1002)
		{
			ScreenManager.getInstance().show(GridController.getScreenOwner(caller), caller);
			return;
		}
		// These branches do not return. The caller-based block below still runs, but it only acts
		// on other request ids.
		if(requestId == 22333)
		{
			if(isError)
			{

				thumbnail = null;

				AlertBox.showChoice(this, "Warning",
								"Blip thumbnail image is not available right now.", 1235, 4);
			}else
			{

				try
				{

					// The thumbnail size is estimated as the drop in free heap across decoding.
					// For example, 500000 bytes free before and 420000 after gives 80000. A
					// collection during decoding skews the figure.
					thumbnailSize = Runtime.getRuntime().freeMemory();
					thumbnail = Image.createImage(data, 0, data.length);
					thumbnailSize = thumbnailSize - Runtime.getRuntime().freeMemory();

					showDetails();
				}catch(Exception e)
				{
					e.printStackTrace();
					AlertBox.show("Cannot create image, please try later. ", caller,
									4);
				}

			}
		}else if(requestId == 10016)
		{
			if(isError)
			{
				blipText = "";
				AlertBox.showChoice(this, "Warning",
								"Blip text is not available right now", 1235, 4);
			}else
			{
				blipText = dataStr;
				showDetails();
			}
		}else if(requestId == 10022)
		{

			if(isError)
			{
				String error;

				if(responseFromServer.length > 1)
					error = responseFromServer[1];
				else
					error = "Failed to forward the blip. Please try again later";

				AlertBox.showWithTitle("Error", error, contactPicker.getDisplayable(),
								4);
			}else // forward success
			{

				AlertBox.show("Successfully forwarded the blip", contactPicker.getDisplayable(), 6);
			}
		}else if(requestId == reportCommentRequest)
		{
			if(isError)
			{

				AlertBox.showWithTitle("Error", responseFromServer[1], ((BaseCanvas) commentAbuseScreen).currentScreen,
								4);
			}else
			{

				AlertBox.showChoice(this, "Success",
								"Successfully reported abusing comment.", commentReportedDialog, 6);

			}
		}

		// Calling getDetailsScreen here clears and rebuilds the details form from the current blip
		// on every response that reaches this check, whatever the request was.
		if(caller == getBlipList() || caller == ((BaseCanvas) getDetailsScreen()).currentScreen)
		// all blips screen
		// show details of
		// selected blip
		{
			if(requestId == 10001) // get item data
			{
				if(isError)
				{

					AlertBox.showWithTitle("Warning", "Error in viewing blip details.",
									caller, 4);
					return;
				}else
				{
					// infoState = 1 makes the next build of the details form create a fresh info
					// view for this blip. The details are shown only after downloadContent
					// finishes.
					blip.parse(responseFromServer);
					infoState = 1;
					((BaseCanvas) getDetailsScreen()).currentScreen = caller;

					downloadContent(caller);
					return;

				}
			}else if(requestId == 10014) // delete
			{
				if(isError)
				{

					AlertBox.showWithTitle("Warning", "Error in deleting blips from list.",
									caller, 4);
					return;
				}else
				{
					// After a delete the list is reloaded from the server rather than having the
					// item removed locally.
					getBlipList().refreshPage();
					return;
				}
			}else if(requestId == 10020)
			{
				if(isError)
				{

					AlertBox.showWithTitle("Warning", "Error in getting blip info.",
									caller, 4);
					return;
				}
				blip.parse(responseFromServer);

				// With fetch = false, editBlip shows the edit form filled from the blip just
				// parsed.
				editBlip(caller, "", false);

				return;

			}
		}else if(caller == editScreen && requestId == 10021) // edit blip
		{
			if(isError)
			{
				AlertBox.show("Error", caller, 4);
				return;
			}
			// The local blip takes the submitted values only after the server accepts them. An
			// edit started from the list reloads the list; otherwise the details form is rebuilt
			// before the confirmation.
			blip.longitudeText = nameField.getLabel();
			blip.description = descriptionField.getLabel();
			if(((BaseCanvas) editScreen).currentScreen == blipList)
			{
				blipList.refreshPage();
				return;
			}
			getDetailsScreen();
			AlertBox.show("Blip is edited successfully.", ((BaseCanvas) editScreen).currentScreen, 6);
			return;
		}else if(caller == textScreen || caller == commentsScreen)
		{
			if(isError)
			{
				AlertBox.showWithTitle("Warning", "Error in viewing blip details.", caller,
								4);
				return;
			}
			// get item data
			if(requestId == 10001)
			{
				blip.parse(responseFromServer);
				showDetails();
				return;
			}

		}else if(caller == detailsScreen)
		{
			if(requestId == 10002) // comments
			{
				if(isError)
				{

					AlertBox.showWithTitle("Warning", "Error in viewing comments.", caller,
									4);
					return;
				}else
				{
					// The first token is the comment count; showComments expects 4 more tokens per
					// comment after it.
					int count = Integer.parseInt(responseFromServer[0]);

					getCommentsScreen(detailsScreen);
					showComments(commentsScreen, count,
									responseFromServer);

					commentsScreen.repaint();
					return;
				}
			}else if(requestId == 10014) // delete
			{
				if(isError)
				{

					AlertBox.showWithTitle("Warning", "Error in deleting blips from list.",
									caller, 4);
					return;
				}else
				{

					// The screen the details came from decides whether the list is reloaded or the
					// chat screen is refreshed and shown again.
					if(((BaseCanvas) getDetailsScreen()).currentScreen == blipList)
					{
						getBlipList().refreshPage();
						return;
					}else
					{
						engine.getChatScreen().refreshBlips();


						ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) getDetailsScreen()).currentScreen),
										((BaseCanvas) getDetailsScreen()).currentScreen);
						return;
					}

				}
			}else if(requestId == 10005) // get content
			{
				if(isError)
				{

					AlertBox.showWithTitle("Warning", "Error in showing text blip.", caller,
									4);
					return;
				}else
				{
					getTextScreen(caller).clear();
					textScreen.addItem(new TextBlock2(dataStr,
									textScreen.getContentWidth(), 4, Fonts.defaultFont));
					textScreen.addLineBreak();

					ScreenManager.getInstance().show(this, textScreen);
					return;
				}

			}

		}else if(caller == commentBox)
		{
			if(requestId == 10003) // add comment
			{
				if(isError)
				{

					AlertBox.showWithTitle("Warning", "Error in adding comment.", caller,
									4);
					return;
				}else
				{
					// refresh screen
					commentPosted = true;

					String url = baseUrl + "getComments?"
									+ "pk_iMetaId=" + blip.blipId
									+ "&startIndex=0&endIndex=500";

					// The request is issued on behalf of detailsScreen so that its response lands
					// in the comments branch (10002) for that caller.
					NetworkTask request = new NetworkTask(this, detailsScreen, url,
									10002,102);
					request.submit();

					StatusBar.showWait("Fetching comments...");

					return;
				}
			}
		}else if(caller == abuseScreen)
		{
			if(requestId == 10004) // abuse report
			{
				String messgae = dataStr;

				// The "already abused" text is checked on the whole body before the error flag, so
				// it matches whether or not the body starts with ERROR.
				if(messgae.indexOf("already abused") != -1)
				{
					AlertBox.showWithTitle("Error", "You have already reported this blip, thanks. It's being investigated",
									abuseScreen,4);
					return;
				}else if(isError)
				{
					AlertBox.showWithTitle("Error", "There was a problem sending your abuse report. Please try again later",
									detailsScreen, 4);
					return;

				}else
				{
					AlertBox.showWithTitle("Success", "We have received your abuse report. Thank you",
									((BaseCanvas) getDetailsScreen()).currentScreen,4);
					return;
				}
			}
		}else if(caller == ratingScreen)
		{

			String result = new String(data);

			// Unlike isError, this test is case-sensitive and checks only the start of the raw
			// body.
			boolean isErrorV2 = result.startsWith("ERROR");

			if(requestId == 10007) // rating
			{

				if(result.startsWith("SUCCESS"))
				{

					// After a successful rating the details are fetched again as request 10008, so
					// the displayed total rating is refreshed.
					String url = engine.servletUrl + "getDetails?"
									+ "type=blips&" + "numberOfBlips=1&"
									+ "pk_iMetaId1=" + blip.blipId + "&"
									+ "pk_sUserId=" + engine.locationSettings.username;

					NetworkTask request = new NetworkTask(this, caller, url,
									10008,102);
					request.submit();

					StatusBar.showWait("Getting details of blip...");
					return;
				}else if(isErrorV2)
				{
					// Only this exact server message is shown to the user, with the text after
					// '|'; any other error gets a generic message.
					if(result
									.equalsIgnoreCase("ERROR|You cannot rate your own uploaded blip."))
					{

						AlertBox.showWithTitle("Error", result.substring(result
										.indexOf("|") + 1),
										ratingScreen, 4);
						return;
					}else
					{
						AlertBox.showWithTitle("Error", "Error rating the blip",
										ratingScreen, 4);
						return;
					}
				}
			}else if(requestId == 10008)
			// get item
			// data
			{
				if(isErrorV2)
				{

					AlertBox.showWithTitle("Error", "Error while retrieving the details of the blip",
									detailsScreen, 4);
					return;
				}else
				{
					// show blip details

					String blipDetails[] = TextUtil.split(result, "|");

					blip.parse(blipDetails);
					showDetails();
				}
			}
		}
	}

	private void showComments(Form2 out, int commentsCount, String[] respData)
	{
		String[] infoStrings = { "Total" };
		String[] infoStrings2 = { respData[0] };

		out.clear();
		out.addTable(infoStrings, Fonts.plainFont, infoStrings2,
						Fonts.plainFont);
		out.addItem(new Spacer(4, 10));
		out.addLineBreak();
		out.addLineBreak();
		String[] infoLables = { "By", "Comment", "Date" };

		TextBlock reportbutton;
		int key = 0;

		comments = new Vector();
		for(int i = 0; i < commentsCount; i++)
		{
			// each comment takes four fields
			int startIndex = i * 4 + 1;

			// Each comment occupies 4 tokens after the count token; comment i starts at i * 4 + 1,
			// so comment 1 uses tokens 5 to 8. The table shows tokens +3, +1 and +2 under By,
			// Comment and Date, while the report entry keeps tokens +0 and +1.
			String[] temp = { respData[startIndex + 3], respData[startIndex + 1], respData[startIndex + 2] };

			(reportbutton = new TextBlock("Report abuse", -1,
							(short) -100, 1, Fonts.plainFont)).data = key + "";

			BlipController$1 comment = new BlipController$1(this, key,
							respData[startIndex], respData[startIndex + 1]);
			key++;
			comments.addElement(comment);

			out
							.addTable(infoLables, Fonts.labelFont, temp, Fonts.bodyFont);
			out.addLineBreak();
			out.addSpace(Fonts.padding);
			out
							.addGap(
											(out.getContentWidth() - reportbutton
															.getWidth2()) / 2, (short) -100);
			out.addItem(reportbutton);
			out.addLineBreak();
			out.addSpace(Fonts.padding);

			out.addLineBreak();
			out.addItem(new ImageBox(ImageUtil.getImage(24)));
			out.addLineBreak();
			out.addSpace(Fonts.padding);

			out.addLineBreak();
		}

		// The local count follows the server's list, so the details label matches it.
		blip.commentCount = commentsCount;
		ScreenManager.getInstance().show(((BaseCanvas) out).listener, out);
	}


	/**
	 * Handles the results of the dialogs shown by this controller.
	 */
	public final void onSizeChanged(int responseId, int commandType)
	{
		if(responseId == 10014) // delete request
		{
			// 2000 proceeds with the stored delete; 2001 returns to the screen the delete started
			// from.
			if(commandType == 2000)
			{
				deleteBlip(deleteId, deleteCaller);
			}else if(commandType == 2001)
			{
				ScreenManager.getInstance().show(GridController.getScreenOwner(deleteCaller), deleteCaller);
			}
			return;
		}else if(responseId == 10013)
		{
			if(commandType == 2000)
			{
				GridController.openOrFallback(detailsScreen, downloadUrl);
			}else
			{
				ScreenManager.getInstance().show(this, detailsScreen);
			}
			return;
		}

		else if(responseId == 1235)
		{
			showDetails();
			return;
		}else if(responseId == commentReportedDialog)
		{
			// After a comment report is acknowledged, the comments are fetched again.
			requestComments(detailsScreen);
			return;
		}

		// Dialog ids not handled here go to chatManager.
		engine.chatManager.handleKey(responseId);
	}
	

	/**
	 * Method called after an item is selected.
	 */
	public final void onItemChanged(LayoutItem command)
	{
		if(command == commentsLink) // view comments
		{
			requestComments(detailsScreen);

		}else if(command == rateLink) // rate blip
		{

			ScreenManager.getInstance().show(this, getRatingScreen());
		}else if(command instanceof TextBlock) // report abuse link
		{
			// The tag is the comment's position in the comments vector set by showComments.
			selectedComment = (BlipController$1) comments
							.elementAt(Integer.parseInt((String) command.data));
			ScreenManager.getInstance().show(this, getCommentAbuseScreen(commentsScreen));
		}

	}

	public final void onSelected(int responseId, String[] data, int commandType)
	{
		// Responses 1 and 2 only return to the caller; the forward happens only for commandType
		// 10022.
		if(responseId == 1)
		{

			ScreenManager.getInstance().show(GridController.getScreenOwner(contactPicker.getDisplayable()),
							contactPicker.getDisplayable());
		}else if(responseId == 2)
		{

			ScreenManager.getInstance().show(GridController.getScreenOwner(contactPicker.getDisplayable()),
							contactPicker.getDisplayable());
		}else if(commandType == 10022)
		{
			forwardBlip(data, contactPicker.getDisplayable());
		}

	}

	/**
	 * Clear memory resources (commands, displayables) of a released screen.
	 */
	private void clearDetails()
	{
		// images
		this.thumbnail = null;

		// Nulled commands are recreated by getDetailsScreen; showDetails checks several of them
		// for null. Delete, edit and details commands come from the constructor and are kept.
		this.rateCommand = null;
		this.forwardCommand = null;
		this.commentsCommand = null;
		this.viewBlipCommand = null;
		this.downloadUrlCommand = null;
		this.mapCommand = null;
		this.reportAbuseCommand = null;
		this.viewProfileCommand = null;
		this.addFriendCommand = null;
		this.detailsScreen = null;
	}

	private void clearDownloadUrl()
	{
		this.downloadCommand = null;
		this.downloadUrlScreen = null;
	}

	private void clearAbuse()
	{
		this.abuseField = null;
		this.submitAbuseCommand = null;
		this.abuseScreen = null;
	}

	private void clearHowTo()
	{
		this.goToUrlCommand = null;
		this.howToScreen = null;
	}

	private void clearComments()
	{
		this.writeCommentCommand = null;
		this.commentsScreen = null;
	}

	private void clearText()
	{
		this.textScreen = null;
	}

	private void clearEdit()
	{
		this.nameField = null;
		this.descriptionField = null;
		this.submitEditCommand = null;
		this.editScreen = null;
	}

	private void clearRating()
	{
		this.submitRatingCommand = null;
		this.ratingScreen = null;
	}


	// clear memory for textbox
	private void clearCommentBox()
	{
		this.postCommand = null;
		this.commentBox = null;
	}

	// clear list
	private void clearList()
	{
		// getBlipList recreates the list on its next call.
		this.blipList = null;
	}

	/**
	 * Clears resources according to the released screen
	 */
	public final void displayed(Displayable entityId)
	{
		// The released screen is matched by identity. Nulling the fields lets each getter build
		// its screen again on next use.
		if(entityId == detailsScreen)
		{
			clearDetails();
		}else if(entityId == downloadUrlScreen)
		{
			clearDownloadUrl();
		}else if(entityId == abuseScreen)
		{
			clearAbuse();
		}else if(entityId == howToScreen)
		{
			clearHowTo();
		}else if(entityId == commentsScreen)
		{
			clearComments();
		}else if(entityId == textScreen)
		{
			clearText();
		}else if(entityId == editScreen)
		{
			clearEdit();
		}else if(entityId == ratingScreen)
		{
			clearRating();
		}else if(entityId == commentBox)
		{
			clearCommentBox();
		}else if(entityId == blipList)
		// all blips
		{
			clearList();
		}
	}

	
}
