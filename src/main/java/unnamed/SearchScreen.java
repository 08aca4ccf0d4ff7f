/*
 * Runs a location search across two lazily built screens: a form with one text field, and a result
 * list paged with Next and Prev commands. showScreen is the command listener for both. A search
 * sends a NetworkTask whose reply arrives in onResponse, which parses it and fills the list.
 * Choosing a result splits its stored coordinates and hands them to a destination picked by the
 * screenType given to open. offset and lastSearchText carry the current query between pages, and
 * displayed drops a screen's objects so the next getter builds them afresh.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class SearchScreen
        implements ScreenHost, ResponseListener, DisplayCallback {

    private GridController app;
    private TextInputScreen addressField;
    private OptionList resultList;
    private TextButton searchCommand;
    private TextButton nextCommand;
    private TextButton prevCommand;
    private TextButton selectCommand;
    private Form2 locationForm;
    private Displayable returnScreen;

    private int pageSize = 10;
    private int offset = 0;
    private int searchType;
    private String lastSearchText = "";

    public SearchScreen(GridController app) {
        this.app = app;
        // Rows that fit on screen in the system font; a 320-pixel screen with 16-pixel text gives
        // 20, replacing the initial 10.
        pageSize = Fonts.screenHeight / Fonts.systemFont.getHeight();
    }

    /**
     * Next and Prev are created but not added: onResponse adds Next when the server reports more
     * results, and choosing Next adds Prev.
     */
    private OptionList getResultList() {
        if (resultList == null) {
            resultList = new OptionList();
            resultList.setHeading("Search result");

            nextCommand = new TextButton("Next", 8, 10);
            prevCommand = new TextButton("Prev", 8, 11);
            selectCommand = new TextButton("Select", 2, 10);

            resultList.addCommand(GridController.homeCommand);
            resultList.addCommand(SharedCommands.backButton);
            resultList.addCommand(selectCommand);
            resultList.setListener(this);
            ((BaseCanvas) resultList).listener = this;
        }
        return resultList;
    }

    private void search(String searchText, int from) {
        // Requests rows from through from + pageSize - 1, so from 0 with pageSize 10 asks for 0 to
        // 9. The list is cleared first, and response type 50 is the one onResponse handles.
        int to = from + pageSize - 1;
        getResultList().clear();
        NetworkTask c = new NetworkTask(this, getLocationForm(),
                GridController.getSetting("LUCENE_SEARCH_4_MOBILE") + "SearchText="
                + searchText + "&ExtraInfo=yes" + "&From=" + from + "&To=" + to,
                50, 102);
        StatusBar.showWaitWithCallback("Searching location", c);
        c.submit();
    }

    /**
     * Remembers where Back should return and which destination a chosen result goes to.
     */
    public final void open(Displayable returnScreen, int screenType) {
        this.returnScreen = returnScreen;
        this.searchType = screenType;
        ScreenManager.getInstance().show(this, getLocationForm());
    }

    private Form2 getLocationForm() {
        if (locationForm == null) {
            locationForm = new Form2();

            addressField = new TextInputScreen(locationForm,
                    locationForm.getContentWidth(), (short) 100,
                    "Enter your location:", 0);
            addressField.setText("");

            locationForm.setHeading("Search location");
            locationForm.updateLayout();
            locationForm.addItem(addressField);

            searchCommand = new TextButton("Search", 2, 10);
            locationForm.addCommand(searchCommand);
            locationForm.addCommand(SharedCommands.backButton);
            locationForm.addCommand(GridController.homeCommand);
            locationForm.setListener(this);
            ((BaseCanvas) locationForm).listener = this;
        }
        return locationForm;
    }

    private void searchAddress(String text) {
        // Blank or whitespace-only text is rejected with an alert; a new query restarts paging at
        // offset 0.
        if (!text.trim().equals("")) {
            lastSearchText = text;
            offset = 0;
            search(text, offset);
        } else {
            AlertBox.showWithTitle("Error",
                    "Please specify the address you're looking for",
                    getLocationForm(), 4);
        }
    }

    public final void showScreen(TextButton cmd, Displayable source) {
        // Home drops Prev and resets the home screen but does not return, so the source checks
        // below still run.
        if (cmd == GridController.homeCommand) {
            getResultList().removeCommand(this.prevCommand);
            app.resetHome();
        }
        if (source == resultList) {
            String addr;
            String id;
            if ((cmd == BaseCanvas.selectCommand) || (cmd == selectCommand)) {
                addr = resultList.getItemText(resultList.getSelectedIndex());
                id = (String) resultList.getItemData(
                        resultList.getSelectedIndex());
                // Item data holds two numbers joined by "|", read here as lat then lng. Type 1006
                // builds its GeoPoint with lng first, 1005 returns at once, and a search type not
                // listed leaves the screen as it is.
                double lat = Double.parseDouble(TextUtil.split(id, "|")[0]);
                double lng = Double.parseDouble(TextUtil.split(id, "|")[1]);
                switch (this.searchType) {
                    case 1006: {
                        app.getChatScreen().moveToPoint(new GeoPoint(lng, lat));
                        break;
                    }
                    case 1005: {
                        app.getSettingsView().showLocation(
                                String.valueOf(lat), String.valueOf(lng), addr, 2, false, null);
                        return;
                    }
                    case 1008: {
                        app.getChatScreen().showMap(lng, lat, false, source);
                        break;
                    }
                }
            } else if ((cmd == SharedCommands.backButton) || (cmd == BaseCanvas.leftKeyCommand)) {
                getResultList().removeCommand(this.prevCommand);
                ScreenManager.getInstance().show(this, getLocationForm());
                addressField.setText("");
            } else if (cmd == nextCommand) {
                // Next advances one page and adds Prev. Prev steps back and removes itself once
                // offset is 0 or less, so with pageSize 10, going back from offset 10 removes it.
                offset += pageSize;
                resultList.addCommand(prevCommand);
                search(lastSearchText, offset);
            } else if (cmd == prevCommand) {
                offset -= pageSize;
                if (offset <= 0) {
                    resultList.removeCommand(prevCommand);
                }
                search(lastSearchText, offset);
            }
        } else if (source == locationForm) {
            if (cmd == searchCommand) {
                searchAddress(addressField.getLabel());
            } else if ((cmd == SharedCommands.backButton) || (cmd == BaseCanvas.leftKeyCommand)) {
                // Back from the form returns to the screen given to open, with its owner looked up
                // through GridController.
                ScreenManager.getInstance().show(
                        GridController.getScreenOwner(returnScreen), returnScreen);
            }
        }
    }

    /**
     * Passes only the width w to chatManager.handleKey; the height is not used.
     */
    public final void onSizeChanged(int w, int h) {
        app.chatManager.handleKey(w);
    }

    public final void onResponse(Displayable returnScreen, byte[] responseData,
            int responseType, int errorCode, Object extra) {
        // The reply is a "|"-separated list whose entries are "@"-separated fields. Next is
        // removed up front so it only reappears when this reply says more results exist.
        String info = new String(responseData);
        String[] elements = TextUtil.split(info, "|");
        if (responseType == 50) {
            getResultList().removeCommand(nextCommand);
            // Error replies show elements[1] as it is for errorCode 1002, and otherwise only the
            // part after its @.
            if (info.indexOf("ERROR") != -1) {
                if (errorCode == 1002) {
                    AlertBox.showWithTitle("Alert", elements[1],
                            returnScreen, 4);
                    return;
                }
                AlertBox.showWithTitle("Alert",
                        TextUtil.split(elements[1], "@")[1],
                        returnScreen, 4);
                return;
            }
            int startIndex;
            int endIndex;
            int resultCount;
            String status;
            // Entries 1, 2 and 4 hold the more-results flag, the start index and the total count
            // after their @, and rows begin at entry 5. With 8 entries and start 0, three rows are
            // listed and the title reads "1 to 3 of" the total. A reply with neither ERROR nor
            // MORE_RESULT shows nothing.
            if (info.indexOf("MORE_RESULT") >= 0) {
                status = TextUtil.split(elements[1], "@")[1];
                if (status.equalsIgnoreCase("YES")) {
                    resultList.addCommand(nextCommand);
                }
                startIndex = Integer.parseInt(TextUtil.split(elements[2], "@")[1]);
                endIndex = startIndex + (elements.length - 5 - 1);
                resultCount = Integer.parseInt(TextUtil.split(elements[4], "@")[1]);
                status = (startIndex + 1) + " to " + (endIndex + 1) + " of " + resultCount;
                resultList.setTitle(status);
                for (int n = 0; n < elements.length - 5; n++) {
                    String[] line = TextUtil.split(elements[(n + 5)], "@");
                    String label = line[1];
                    String positionData;
                    // When line[2] starts with "-" it is stored first, otherwise line[3] is;
                    // showScreen later reads the first part as lat.
                    if (line[2].startsWith("-")) {
                        positionData = line[2] + "|" + line[3];
                    } else {
                        positionData = line[3] + "|" + line[2];
                    }
                    resultList.addImageText(null, label, positionData, false);
                }
                ScreenManager.getInstance().show(this, resultList);
            }
        }
    }

    private void resetResultState() {
        nextCommand = null;
        prevCommand = null;
        selectCommand = null;
        resultList = null;
    }

    private void resetLocationState() {
        searchCommand = null;
        locationForm = null;
    }

    /**
     * Drops the objects of the screen just passed in, so the matching getter rebuilds them on next
     * use; resetting the result state also clears Next, Prev and Select.
     */
    public final void displayed(Displayable source) {
        if (source == resultList) {
            resetResultState();
        } else if (source == locationForm) {
            resetLocationState();
        }
    }
}
