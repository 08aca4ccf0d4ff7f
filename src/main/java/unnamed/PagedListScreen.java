/*
 * A list screen that loads its items from the server one page at a time and caches them. items2
 * holds every fetched item at its absolute index, offset is the index of the first item shown, and
 * loadedPages records which 0-based page indexes have been requested. fetchPage either shows a
 * cached page or requests the next index range; onResponse parses the '|'-separated reply through
 * itemParser, stores the items after the current page, moves offset forward and calls
 * showCurrentPage. Commands this screen does not handle go to the listener, along with
 * loadStartCommand and loadDoneCommand. open must run before paging, because it sets requestPath
 * and statusText.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class PagedListScreen extends HighlightCanvas implements FriendsEventListener, ResponseHandler {

    /**
     * Sent to the listener when the list shows an error or empty message instead of items.
     */
    public final static CommandButton loadStartCommand =
            new CommandButton("", 8, 1000);
    /**
     * Sent to the listener when a reply with items is about to be stored.
     */
    public final static CommandButton loadDoneCommand =
            new CommandButton("", 8, 1001);

    /**
     * Every fetched item at its absolute index; positions before a jumped-to page may hold
     * padding.
     */
    public Vector items2 = null;
    public int totalItems;
    /**
     * 0-based page indexes that have been requested, stored as Integer; entries are added in
     * request order.
     */
    public Vector loadedPages;
    public int itemsPerPage;
    /**
     * Absolute index of the first item on screen. It is -itemsPerPage before the first page
     * arrives.
     */
    public int offset;
    public Display display;
    public String serverUrl, requestPath, statusText;
    public String emptyMessage;
    private String title2;
    public FriendsEventListener listener;
    private CommandButton nextCommand;
    private CommandButton prevCommand;
    /**
     * Becomes true once any page of items has been stored. onResponse uses it to tell an empty
     * first page from running past the end.
     */
    public boolean appending;
    /**
     * Highest 1-based page number that has been shown.
     */
    public int maxPageSeen;
    /**
     * Offset of the last page shown, restored when a fetch finds nothing more.
     */
    public int savedOffset;
    /**
     * Number of rows placed on screen by the last showCurrentPage call.
     */
    private int loadedCount;
    private int currentPage;
    public GroupParser itemParser;
    public boolean endReached;
    public  boolean alertMode = true;

    public PagedListScreen(Display display, String serverUrl, String title, int fontHeight,
            Displayable nextDisplay, GroupParser itemParser,
            FriendsEventListener listener) {

        setTitle3(title);
        this.title2 = title;
        this.display = display;
        this.itemParser = itemParser;
        this.nextDisplay = nextDisplay;
        // The number of rows is three times the number of font lines that fit; viewHeight 200 with
        // fontHeight 15 gives 600 / 15 = 40.
        itemsPerPage = (viewHeight * 3) / fontHeight;
        this.serverUrl = serverUrl;
        this.listener = listener;
        prevCommand = new CommandButton("Prev page",
                8, 1);
        nextCommand = new CommandButton("Next page",
                8, 0);
        setLeftKey(Commands.backPrimary);
        setLeftKey(prevCommand);
        setLeftKey(nextCommand);
        setMenuStyle(this);
        // Sets up the empty caches that fetchPage and onResponse need.
        moveDown();
    }

    /**
     * Reports an error or empty result and tells the listener through loadStartCommand. In
     * alertMode the alert returns to this list; otherwise it uses the canvas title and returns to
     * the back screen.
     */
    private void showMessage(String title, String message) {
        setRightKey(nextCommand);
        setRightKey(prevCommand);
        listener.commandAction2(loadStartCommand, this);
        if (alertMode) {
            AlertDialog.showMessage(title, message, this, 4);
        } else {
            AlertDialog.showMessage(this.title, message, nextDisplay,
                    4);
        }
    }

    /**
     * Clears the rows and caches and sets offset to one page before 0, so the next fetchPage
     * requests page index 0.
     */
    private void moveDown() {
        resetItems();
        items2 = null;
        items2 = new Vector(0, 1);
        loadedPages = null;
        loadedPages = new Vector(0, 1);
        loadedCount = 0;
        offset = -itemsPerPage;
        totalItems = 0;
        endReached = false;
        appending = false;
        maxPageSeen = 0;
        currentPage = 0;
    }

    public final void commandAction2(CommandButton command, Displayable screen) {

        if (command == prevCommand) {
            showPreviousPage();
        } else if (command == nextCommand) {
            // Next fetches or reuses the following page; back or the middle soft key clears the
            // list and leaves.
            fetchPage();
        } else if ((command == Commands.backPrimary)
                || (command == SOFT_MIDDLE)) {
            if (nextDisplay != null) {
                moveDown();
                // Asks for garbage collection after the cached items are dropped.
                Runtime.getRuntime().gc();
                display.setCurrent(nextDisplay);
            }
        } else {
            if (command == SOFT_MIDDLE) {
                showPreviousPage();
            } else if (command == SOFT_BACK) {
                fetchPage();
            } else {
                // Any other command is forwarded with this list as the screen.
                listener.commandAction2(command, this);
            }
        }
    }

    /**
     * Shows the page after the current one. With itemsPerPage 10 and offset 10, pageNow is 2. A
     * cached page 2 just moves offset to 20; otherwise indices 20 to 29 are requested and handled
     * in onResponse with type 50.
     */
    private void fetchPage() {

        int nextOffset;
        String request;
        int pageNow;
        pageNow = offset / itemsPerPage;
        ++pageNow;
        if (loadedPages.contains(new Integer(pageNow))) {
            offset += itemsPerPage;
            showCurrentPage();
            return;
        }

        // Once the end is known, a page past the highest one shown is not requested, and the
        // offset of the displayed page is kept.
        if (endReached && (pageNow >= maxPageSeen)) {
            offset = savedOffset;
            return;
        }
        // The page is recorded before the reply arrives; onResponse removes the entry again if the
        // page comes back empty.
        loadedPages.addElement(new Integer(pageNow));
        nextOffset = offset + itemsPerPage;
        request = serverUrl + requestPath + "&startIndex=" + nextOffset
            + "&endIndex=" + (nextOffset + itemsPerPage - 1);
        new HttpRequest(this,
            nextDisplay, request, 50, 102).start();
        WaitScreen.showMessage(statusText);
    }

    /**
     * Shows the page before the current one, through the cache. At offset 20 with 10 per page,
     * offset drops to 10, index 2 is found in loadedPages, offset drops to 0, and fetchPage finds
     * index 1 cached and shows offset 10. At offset 0 the offset is only clamped back to 0.
     */
    private void showPreviousPage() {
        int currentPage;
        offset -= itemsPerPage;
        currentPage = offset / itemsPerPage;
        ++currentPage;
        if ((currentPage > 0) && (loadedPages.contains(new Integer(currentPage)))) {
            offset -= itemsPerPage;
            fetchPage();
        } else if (offset < 0) {
            offset = 0;
        } else {
            showCurrentPage();
        }
    }

    /**
     * Reloads the current page. It drops loadedPages entries from the current page index onward
     * and items2 entries from offset onward, steps back one page and fetches again. With 10 per
     * page, offset 20, loadedPages [0,1,2] and 30 items, this leaves [0,1], 20 items and offset
     * 10, then requests 20 to 29.
     */
    public final void moveUp() {
        int currentPage;
        int lastIndex;
        int i;
        if (offset < 0) {
            return;
        } else {
            resetItems();
            currentPage = offset / itemsPerPage;
            ++currentPage;
            lastIndex = currentPage - 1;
            i = loadedPages.size();
            for (currentPage = lastIndex; currentPage < i; ++currentPage) {
                loadedPages.removeElementAt(lastIndex);
            }
            lastIndex = items2.size() - 1;
            i = items2.size();
            for (currentPage = offset; currentPage < i; ++currentPage) {
                items2.removeElementAt(lastIndex--);
            }
            offset -= itemsPerPage;
            totalItems = items2.size();
            endReached = false;
            fetchPage();
        }
    }

    public final void setTitle2(String title) {
        title2 = title;
        setTitle3(title);
    }

    /**
     * Starts a new listing: it clears the caches, stores the request and wait text, sets the back
     * screen and fetches page index 0.
     */
    public final void open(Displayable nextDisplay, String requestPath,
                           String statusText) {

        moveDown();
        this.statusText = statusText;
        this.requestPath = requestPath;
        setLeftKey(Commands.backPrimary);
        this.nextDisplay = nextDisplay;
        fetchPage();
    }

    /**
     * Redraws the rows for items offset to offset + itemsPerPage - 1 and updates the paging keys
     * and the title. The list becomes the current display.
     */
    private void showCurrentPage() {
        int i;
        int page;

        // This becomes the restore point used by fetchPage and onResponse.
        savedOffset = offset;
        setRightKey(prevCommand);
        setRightKey(nextCommand);

        if (offset > 0) {
            setLeftKey(prevCommand);
        }

        // Next stays available while more pages may exist on the server or cached items remain
        // past this page.
        if ((!endReached) || ((offset + itemsPerPage) < totalItems)) {
            setLeftKey(nextCommand);
        }

        if (countItems() > 0) {
            resetItems();
        }

        try {
            loadedCount = 0;
            for (i = 0; i < itemsPerPage; ++i) {
                if (((offset + i) >= 0) && ((offset + i) < items2.size())) {
                    ++loadedCount;
                    addImageText(itemImage(items2.elementAt(offset + i)),
                            itemText(items2.elementAt(offset + i)));
                }
            }
        } catch (Exception e) {
        }
        display.setCurrent(this);

        page = (offset / itemsPerPage);
        ++page;
        currentPage = page;
        if (maxPageSeen < currentPage) {
            maxPageSeen = currentPage;
        }
        // The page number is left out only when page 1 is the only page, for example "My groups"
        // instead of "My groups   [1]".
        if ((!endReached) || (page != 1) || maxPageSeen != 1) {
            title = title2 + "   [" + page + "]";
        } else {
            title = title2;
        }

        repaint();
    }

    /**
     * Handles a page reply. The reply is a count, rows of fields read by itemParser, and a
     * trailing number; a zero, missing or non-numeric trailing number marks the end.
     */
    public final void onResponse(Displayable nextDisplay, byte[] data, int type) {

        String str;
        String[] strs;
        int recordCount=0, i=0;
        TypedValue[] parsedItems;

        str = new String(data);
        strs = TextUtils.split(str, "|");

        try {
            if (strs[0].equalsIgnoreCase("ERROR")) {
                showMessage("Error", strs[1]);
                return;
            }

            if (type == 50) {
                recordCount = Integer.parseInt(strs[0]);
                parsedItems = itemParser.parse(strs);

                // An empty reply after earlier pages restores the previous page and removes the
                // page index that fetchPage recorded. An empty first reply shows emptyMessage.
                if (recordCount == 0) {
                    if (appending) {
                        int pageNow = offset / itemsPerPage;
                        ++pageNow;
                        if (maxPageSeen >= pageNow) {
                            maxPageSeen = pageNow - 1;
                        }
                        if (loadedCount == 1) {
                            display.setCurrent(this.nextDisplay);
                        } else {
                            display.setCurrent(this);
                        }
                        offset = savedOffset;
                        loadedPages.setSize(loadedPages.size()-1);
                    } else {
                        showMessage("Info", emptyMessage);
                    }
                    return;
                }

                listener.commandAction2(loadDoneCommand, this);

                try {
                    if (parsedItems.length < recordCount) {
                        // Fewer parsed items than the reply's count also marks the end.
                        endReached = true;
                    }

                    // pad the list so the new page starts at offset + itemsPerPage
                    if (items2.size() < (offset + itemsPerPage)) {
                        for (i = items2.size(); i < (offset + itemsPerPage); ++i) {
                            items2.insertElementAt(items2.elementAt(0), i);
                        }
                    }

                    // New items go right after the current page, replacing any that are already
                    // cached at those positions.
                    for (i = 0; i < parsedItems.length; ++i) {
                        if (items2.size() > (offset + itemsPerPage + i)) {
                            items2.removeElementAt(offset + itemsPerPage + i);
                        }
                        items2.insertElementAt(parsedItems[i],
                                offset + itemsPerPage + i);
                        totalItems++;
                    }

                    // The new page becomes the current one.
                    offset += itemsPerPage;
                    appending = true;
                } catch (Exception e) {
                }

                recordCount = 0;

                try {
                    recordCount = Integer.parseInt(strs[strs.length - 1]);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    endReached = true;
                } catch (NumberFormatException ex) {
                    endReached = true;
                }

                if (recordCount == 0) {
                    endReached = true;
                }

                showCurrentPage();
            }
        } catch (Exception e) {
            // A reply that fails to parse is shown as the raw response text.
            showMessage("Error", str);
        }
    }

    /**
     * Maps an on-screen row index to items2 by adding offset; an index outside items2 throws.
     */
    private Object itemAt(int i) throws Exception {
        i += offset;
        if ((i >= 0) && (i < items2.size())) {
            return items2.elementAt(i);
        } else {
            throw new Exception("Illegal array index");
        }
    }

    /**
     * Returns null when the selected row has no cached item.
     */
    public final Object getSelectedItem() {
        Object obj;
        obj = null;
        try {
            obj = itemAt(getSelectedIndex());
        } catch (Exception e) {
        }
        return obj;
    }

    public final String getSelectedText() {
        return itemText(getSelectedItem());
    }

    private static String itemText(Object item) {
        Object obj = null;
        String ret;
        ret = ((TypedValue)item).getValue();
        return ret;
    }

    /**
     * A type of -1 means the row has no icon.
     */
    private static Image itemImage(Object item) {
        Image image = null;
        int type;
        int i = 0;
        type = ((TypedValue)item).getType();
        if (type != -1) {
            image = IconFactory.getImage(type);
        }
        return image;
    }

    /**
     * Alert id 10 sends the home link to the listener. Keys 49 to 57 are the digit keys 1 to 9,
     * and they jump to that page.
     */
    public final void onAlert(int alertId, int selectedKey) {

        if (alertId == 10) {
            listener.commandAction2(MainController.homeLink, this);
            return;
        }

        if ((selectedKey == 49) || (selectedKey == 50) || (selectedKey == 51)
                || (selectedKey == 52) || (selectedKey == 53) || (selectedKey == 54)
                || (selectedKey == 55) || (selectedKey == 56) || (selectedKey == 57)) {
            // Offset is set two pages before the target, because fetchPage requests the page after
            // offset. Key '3' gives offset 10 with 10 per page, so fetchPage requests 20 to 29,
            // which is page 3.
            offset = (selectedKey - 48 - 2) * itemsPerPage;
            fetchPage();
        }
    }
}
