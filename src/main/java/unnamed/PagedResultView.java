/*
 * Shows server results one page at a time on a canvas, fetching each page over the network the
 * first time it is reached and keeping the built items for later visits. Paging commands, the left
 * and right key commands and digit keys all go through showNextPage and showPreviousPage. These
 * move offset by pageSize and either render cached items or submit a NetworkTask, whose reply
 * returns to onResponse. onResponse parses a JSON reply or a pipe-separated one, depending on
 * requestType, stores the new items at their list position, advances offset and calls renderPage.
 * offset, savedOffset, loadedPages, maxPage and endReached are shared by these methods and must
 * change together; load restarts from the first page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

    public final class PagedResultView extends BlinkCanvas implements ScreenHost, ResponseListener
{

    private int requestType;
    /**
     * Receives busyCommand, readyCommand and every command this view does not handle itself.
     */
    private ScreenHost listener2;
    public String requestUrl;
    public String emptyMessage;
    /**
     * showAlert passes busyCommand to the listener, and readyCommand is passed once a response has
     * been turned into items.
     */
    public static final TextButton busyCommand = new TextButton("", 8, 1010);
    public static final TextButton readyCommand = new TextButton("", 8, 1011);
    public boolean showTitle;
    private String title2;
    public int itemType;
    private String baseUrl;
    private String extraParams;
    private ItemFactory itemParser;
    /**
     * Built items for all fetched pages, indexed by absolute position, so the page shown as [n]
     * starts at (n-1)*pageSize.
     */
    private Vector items2;
    private TextButton prevButton;
    private TextButton nextButton;
    private int pageSize;
    /**
     * Set once the reply shows there are no more results; together with maxPage it stops
     * showNextPage from requesting past the last page.
     */
    private boolean endReached;
    /**
     * Page indexes already requested, as Integers; a page found here is rendered from items2
     * instead of fetched, and onResponse removes the last entry when a fetch is refused or empty.
     */
    private Vector loadedPages;
    private int currentPage;
    private int maxPage;
    private String startParam;
    private String endParam;
    /**
     * Index in items2 of the first item on the shown page; it starts at -pageSize so the first
     * showNextPage asks for items 0 to pageSize-1, and only onResponse moves it forward onto a new
     * page.
     */
    private int offset;
    private int loadedCount;
    private boolean hasLoadedAny;
    /**
     * Offset of the last rendered page, restored when a next page is past the end or comes back
     * empty.
     */
    private int savedOffset;
    private int pageItemCount;

    public PagedResultView(String baseUrl, String title2, int itemCount, Displayable currentScreen, ItemFactory itemParser, ScreenHost listener, int requestType, int itemType)
    {
        showTitle = true;
        this.requestType = -1;
        this.itemType = -1;
        items2 = null;
        startParam = "startIndex";
        endParam = "endIndex";
        this.requestType = requestType;
        this.itemType = itemType;
        setTitle(title2);
        this.title2 = title2;
        this.itemParser = itemParser;
        super.currentScreen = currentScreen;
        // Example: 3*bottomY of 300 and itemCount 20 give pageSize 15; an itemCount of zero throws
        // ArithmeticException, and pageSize must stay above zero because later code divides by it.
        pageSize = (3 * super.bottomY) / itemCount;
        this.baseUrl = baseUrl;
        listener2 = listener;
        prevButton = new TextButton("Prev page", 8, 11);
        nextButton = new TextButton("Next page", 8, 10);
        addCommand(SharedCommands.backButton);
        addCommand(prevButton);
        addCommand(nextButton);
        setListener(this);
        // Must come after pageSize is set, since resetState derives the starting offset from it.
        resetState();
    }

    private void showAlert(String heading, String message)
    {
        // Paging buttons are removed here; renderPage adds them back as needed.
        removeCommand(nextButton);
        removeCommand(prevButton);
        listener2.showScreen(busyCommand, this);
        // Without showTitle the heading is ignored, and the alert uses the canvas title and sits
        // over currentScreen instead of this view.
        if(showTitle)
            AlertBox.showWithTitle(heading, message, this, 4);
        else
            AlertBox.showWithTitle(title, message, super.currentScreen, 4);
    }

    private void resetState()
    {
        clear();
        items2 = null;
        items2 = new Vector(0, 1);
        loadedPages = null;
        loadedPages = new Vector(0, 1);
        pageItemCount = 0;
        // A negative offset means nothing is shown yet, so the next showNextPage fetches the first
        // page.
        offset = -pageSize;
        loadedCount = 0;
        endReached = false;
        hasLoadedAny = false;
        maxPage = 0;
        currentPage = 0;
    }

    public final void showScreen(TextButton command, Displayable displayable)
    {
        // Paging commands and the left/right key commands are handled here; anything not
        // recognised is forwarded to the listener.
        if ( command == prevButton)
        {
            showPreviousPage();
            return;
        }
        if ( command == nextButton)
        {
            showNextPage();
            return;
        }
        if ( command == SharedCommands.backButton)
        {
            // Back with no previous screen does nothing; otherwise the cache is dropped before
            // returning to the owner of currentScreen.
            if ( super.currentScreen != null)
            {
                resetState();
                Runtime.getRuntime().gc();
                ScreenManager.getInstance().show(GridController.getScreenOwner(super.currentScreen), super.currentScreen);
            }
            return;
        }
        if ( command == BaseCanvas.leftKeyCommand)
        {
            showPreviousPage();
            return;
        }
        if ( command == rightKeyCommand)
        {
            showNextPage();
            return;
        } else
        {
            listener2.showScreen(command, this);
            return;
        }
    }

    public final void showNextPage()
    {
        // Index of the page after the one shown: with pageSize 5, offset -5 gives 0 because Java
        // division truncates toward zero, offset 0 gives 1 and offset 10 gives 3.
        int next = (offset / pageSize) + 1;
        if (  loadedPages.contains(new Integer(next)))
        {
            offset = offset + pageSize;
            renderPage();
            return;
        }
        // Once the end is known, a request at or past maxPage puts offset back to the last
        // rendered page and fetches nothing.
        if(endReached && next >= maxPage)
        {
            offset = savedOffset;
            return;
        } else
        {
            // Recorded before the reply arrives; onResponse removes it again when the fetch is
            // refused or empty.
            loadedPages.addElement(new Integer(next));
            // Asks for the items after the current page without moving offset: with offset 0 and
            // pageSize 5 the URL is baseUrl, then extraParams, then &startIndex=5&endIndex=9.
            NetworkTask task = new NetworkTask(this, super.currentScreen, (new StringBuffer()).append(baseUrl).append(( extraParams == null ? "" : extraParams ) + "&").append(startParam).append("=").append(offset + pageSize).append("&").append(endParam).append("=").append((offset + pageSize) + pageSize - 1).toString(), 50, 102);
            StatusBar.showWaitWithCallback(requestUrl, task);
            task.submit();
            return;
        }
    }

    private void showPreviousPage()
    {
        // Steps back one page, then checks whether that earlier page was already requested; with
        // pageSize 5 and offset 10 this gives offset 5 and prevPage 2. If it was requested, offset
        // drops one more page and showNextPage moves forward from there.
        offset = offset - pageSize;
        int prevPage = (offset / pageSize) + 1;
        if(prevPage > 0 && loadedPages.contains(new Integer(prevPage)))
        {
            offset = offset - pageSize;
            showNextPage();
            return;
        }
        // Before the first page there is nothing to render, so offset is clamped to 0 and the
        // display is left unchanged.
        if(offset < 0)
        {
            offset = 0;
            return;
        } else
        {
            renderPage();
            return;
        }
    }

    public final void refreshPage()
    {
        if(offset < 0)
            return;
        clear();
        // Reloads the shown page and everything after it: with pageSize 5 and offset 10,
        // currentPageIndex is 3, so loadedPages entries from position 2 onward are removed and
        // items2 is cut back to its first 10 items.
        int currentPageIndex = (offset / pageSize) + 1;
        int pageCount = loadedPages.size();
        // Removing repeatedly at the same position shifts later entries down, so the loop clears
        // the whole tail.
        for(int looper = currentPageIndex - 1; looper < pageCount;looper++)
            loadedPages.removeElementAt(currentPageIndex - 1);

        // drop every cached item from the current page onwards, last first
        int itemTotal = items2.size();
        int lastIndex = itemTotal - 1;
        for(int looper = offset; looper < itemTotal; looper++)
        {
            items2.removeElementAt(lastIndex);
            lastIndex--;
        }

        // Stepping back one page makes showNextPage request the items starting at the old offset
        // again.
        offset = offset - pageSize;
        loadedCount = items2.size();
        endReached = false;
        showNextPage();
    }

    public final void setTitle2(String title2)
    {
        this.title2 = title2;
        setTitle(title2);
    }

    public final void load(Displayable caller, String params, String url)
    {
        // Earlier pages are discarded; params are appended to every request after baseUrl, and url
        // is what showNextPage passes to the wait indicator.
        resetState();
        requestUrl = url;
        extraParams = params;
        super.currentScreen = caller;
        showNextPage();
    }

    private void renderPage()
    {
        savedOffset = offset;
        removeCommand(prevButton);
        removeCommand(nextButton);
        if(offset > 0)
            addCommand(prevButton);
        // Next stays available until the end is known, and after that only while loaded items lie
        // beyond this page.
        if(!endReached || offset + pageSize < loadedCount)
            addCommand(nextButton); 
        if(size() > 0)
            clear();
        try
        {
            pageItemCount = 0;
            LayoutItem current = null;
            // Slots outside items2 are skipped, so a short last page shows fewer items and
            // pageItemCount counts only those shown.
            for(int looper = 0; looper < pageSize; looper++)
            {
                if(offset + looper < 0 || offset + looper >= items2.size())
                    continue;
                pageItemCount++;
                current = (LayoutItem)items2.elementAt(offset + looper);
                addItem(current, false);
            }

        }
        catch(Exception e) { }
        ScreenManager.getInstance().show(null, this);
        // currentPage is 1-based, so offset 10 with pageSize 5 is page 3; maxPage keeps the
        // highest page rendered.
        currentPage = (offset / pageSize) + 1;
        if(maxPage < currentPage)
            maxPage = currentPage;
        // A single page that is also the last shows the bare title; otherwise the page number
        // follows it, as in title2 plus "   [3]".
        if(endReached && currentPage == 1 && maxPage == 1)
            title = title2;
        else
            title = (new StringBuffer()).append(title2).append("   [").append(currentPage).append("]").toString();
        repaint();
    }

    public final void onResponse(Displayable caller, byte data[], int length, int statusCode, Object userObject)
    {
        // requestType 1001 selects the JSON reply format; any other value is read as
        // pipe-separated text.
        if(requestType == 1001)
            try
            {
                // With statusCode 1002, the last requested page index is dropped if something is
                // already on screen; otherwise the view returns to the caller's owner.
                if(statusCode == 1002)
                {
                    if(size() > 0)
                    {
                        loadedPages.removeElementAt(loadedPages.size() - 1);
                        ScreenManager.getInstance().show(null, this);
                        return;
                    } else
                    {
                        ScreenManager.getInstance().show(GridController.getScreenOwner(caller), caller);
                        return;
                    }
                }
                String jsonString = new String(data);
                JsonObject jsonTree = new JsonObject(jsonString);
                // Only a status of SUCCESS, in any letter case, is processed; any other reply
                // shows its statusMessage.
                if(jsonTree.getString("status").equalsIgnoreCase("SUCCESS"))
                {
                    JsonArray jsonArray = jsonTree.getArray("data");
                    int len = jsonArray.size();
                    if(len == 0)
                    {
                        // An empty page after earlier pages caps maxPage below the shown page,
                        // rolls offset back to savedOffset and drops the pending page index. A
                        // page with one shown item returns to currentScreen instead of
                        // redisplaying. With nothing loaded yet, emptyMessage is shown.
                        if(hasLoadedAny)
                        {
                            int page = (offset / pageSize) + 1;
                            if(maxPage >= page)
                                maxPage = page - 1;
                            if(pageItemCount == 1)
                            {
                                ScreenManager.getInstance().show(GridController.getScreenOwner(super.currentScreen), super.currentScreen);
                            } else
                            {
                                System.out.println("552:");
                                ScreenManager.getInstance().show(null, this);
                            }
                            offset = savedOffset;
                            loadedPages.setSize(loadedPages.size() - 1);
                        } else
                        {
                            showAlert("Info", emptyMessage);
                        }
                        return;
                    }
                    int num_converted = 0;
                    boolean hasMore = true;
                    String arr[] = null;
                    LayoutItem converted[] = null;
                    arr = new String[] {
                        jsonTree.getString("data")
                    };
                    // The whole data value goes to the factory as one string, while len counts the
                    // array's entries; fewer built items than entries marks the end.
                    converted = itemParser.createItems(arr, itemType, getItemWidth());
                    listener2.showScreen(readyCommand, this);
                    try
                    {
                        num_converted = converted.length;
                        if(num_converted < len)
                            endReached = true;
                        // pad the list so the new page lands at its own offset
                        if(items2.size() < offset + pageSize)
                        {
                            for(int looper = items2.size(); looper < offset + pageSize; looper++)
                                items2.insertElementAt(items2.elementAt(0), looper);

                        }
                        for(int looper = 0; looper < num_converted; looper++)
                        {
                            // Each new item replaces whatever holds its slot, so a refetched page
                            // overwrites its old items; loadedCount still grows by one per item.
                            if(items2.size() > offset + pageSize + looper)
                                items2.removeElementAt(offset + pageSize + looper);
                            items2.insertElementAt(converted[looper], offset + pageSize + looper);
                            loadedCount++;
                        }

                        // An exception above skips this step, so renderPage then shows the old
                        // offset again.
                        offset = offset + pageSize;
                        hasLoadedAny = true;
                    }
                    catch(Exception e) { }
                    try
                    {
                        // If reading hasMore throws ArrayIndexOutOfBoundsException, paging ends as
                        // if it were 0.
                        hasMore = jsonTree.getInt("hasMore") != 0;
                    }
                    catch(ArrayIndexOutOfBoundsException e)
                    {
                        endReached = true;
                    }
                    if(!hasMore)
                        endReached = true;
                    renderPage();
                } else
                {
                    showAlert("Error", jsonTree.getString("statusMessage"));
                }
            }
            catch(Exception e) { showAlert("Error", e.toString()); }
        else
        {
        // Text replies are split on "|"; a first field of ERROR shows the second field as the
        // message.
        String result[] = TextUtil.split(new String(data), "|");
        try
        {
            if(result[0].equalsIgnoreCase("ERROR"))
            {
                showAlert("Error", result[1]);
                return;
            }
            // Only calls whose length argument is 50 go further; all others end after the error
            // check.
            if(length == 50)
            {
                if(statusCode == 1002)
                {
                    ScreenManager.getInstance().show(GridController.getScreenOwner(caller), caller);
                    return;
                }
                // The first field is the item count the server reports, while the whole split
                // array goes to the item factory.
                int len = Integer.parseInt(result[0]);
                if(len == 0)
                {
                    // Same empty-page handling as in the JSON branch.
                    if(hasLoadedAny)
                    {
                        int page = (offset / pageSize) + 1;
                        if(maxPage >= page)
                            maxPage = page - 1;
                        if(pageItemCount == 1)
                        {
                            ScreenManager.getInstance().show(GridController.getScreenOwner(super.currentScreen), super.currentScreen);
                        } else
                        {
                            ScreenManager.getInstance().show(null, this);
                        }
                        offset = savedOffset;
                        loadedPages.setSize(loadedPages.size() - 1);
                    } else
                    {
                        showAlert("Info", emptyMessage);
                    }
                    return;
                }
                int num_converted = 0;
                boolean hasMore = true;
                String arr[] = null;
                LayoutItem converted[] = null;
                arr = result;
                converted = itemParser.createItems(arr, itemType, getItemWidth());
                listener2.showScreen(readyCommand, this);
                try
                {
                    num_converted = converted.length;
                    if(num_converted < len)
                        endReached = true;
                    // pad the list so the new page lands at its own offset
                    if(items2.size() < offset + pageSize)
                    {
                        for(int looper = items2.size(); looper < offset + pageSize; looper++)
                            items2.insertElementAt(items2.elementAt(0), looper);

                    }
                    for(int looper = 0; looper < num_converted; looper++)
                    {
                        if(items2.size() > offset + pageSize + looper)
                            items2.removeElementAt(offset + pageSize + looper);
                        items2.insertElementAt(converted[looper], offset + pageSize + looper);
                        loadedCount++;
                    }

                    offset = offset + pageSize;
                    hasLoadedAny = true;
                }
                catch(Exception e) { }
                try
                {
                    // The last field is the more-results flag; a value that is missing or not a
                    // number ends paging.
                    hasMore = Integer.parseInt(result[result.length - 1]) != 0;
                }
                catch(ArrayIndexOutOfBoundsException e)
                {
                    endReached = true;
                }
                catch(NumberFormatException e)
                {
                    endReached = true;
                }
                if(!hasMore)
                    endReached = true;
                renderPage();
            }
        }
        catch(Exception e) { showAlert("Error", e.toString()); }
        }
    }

    public final void onSizeChanged(int size, int command)
    {
        // A size of 10 sends the home command to the listener.
        if(size == 10)
        {
            listener2.showScreen(GridController.homeCommand, this);
            return;
        }
        if(command == 49 || command == 50 || command == 51 || command == 52 || command == 53 || command == 54 || command == 55 || command == 56 || command == 57)
        {
            // Codes 49 to 57 minus 48 give digits 1 to 9, and offset is put one page before that
            // digit's page: 51 gives 3, offset is 1*pageSize, and showNextPage loads the page
            // shown as [3].
            offset = (command - 48 - 2) * pageSize;
            showNextPage();
            return;
        } else
        {
            return;
        }
    }

}
