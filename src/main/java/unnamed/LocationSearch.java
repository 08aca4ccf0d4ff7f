/*
 * Lets the user type a place query, fetches matching locations a page at a time from the search
 * address in the settings, and lists them. Picking one passes its two numbers as latitude and
 * longitude to the map screen or the profile screen. Which one is chosen by the code given to
 * showFrom, which must run first because it also sets the screen that Back returns to. The Search
 * command goes through search and doSearch to an HTTP request tagged 50; onResponse fills the
 * result list, and commandAction2 handles selection, paging and Back, sharing pageOffset between
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class LocationSearch implements FriendsEventListener,ResponseHandler{
	private MainController midlet;
	private int targetCode;
	private ItemListScreen searchForm;
	private CommandButton searchCommand,nextCommand,prevCommand,selectCommand;
	private TextFieldItem searchField;
	private Displayable returnScreen;
	public ItemListCanvas resultList;
	/**
	 * pageSize is replaced in the constructor. pageOffset is the zero-based index of the first
	 * result on the current page.
	 */
	private int pageSize=10,pageOffset=0;

	public LocationSearch(MainController midlet){
		this.midlet=midlet;
		// One page holds as many rows of the default font as fit on the screen, for example 320 /
		// 16 = 20.
		pageSize=StartupCanvas.screenHeight/StartupCanvas.defaultFont.getHeight();
	}

	/**
	 * The result list and its Next, Prev and Select commands are created on first use, so they
	 * only exist after this has run once.
	 */
	private ItemListCanvas getResultList(){
		if(resultList==null){
			resultList=new ItemListCanvas();
			resultList.setHeader("Search result");
			nextCommand=new CommandButton("Next",8,0);
			prevCommand=new CommandButton("Prev",8,1);
			selectCommand=new CommandButton("Select",2,0);
			resultList.addCommand(MainController.homeLink);
			resultList.addCommand(Commands.backPrimary);
			resultList.addCommand(selectCommand);
			resultList.setListener(this);
		}
		return resultList;
	}

	private void doSearch(String query,int offset){
		getResultList().clear();
		// From and To are inclusive, so offset 20 with pageSize 10 requests From=20&To=29.
		String url=MainController.getSetting("LUCENE_SEARCH_4_MOBILE")+"SearchText="+query+"&ExtraInfo=yes&From="+(offset)+"&To="+(offset+pageSize-1);
		// The 50 passed here is the command number that onResponse checks before parsing the
		// reply.
		new HttpRequest(this,getSearchForm(),url,50,102).start();
		WaitScreen.showMessage("Searching location");
	}

	public final void showFrom(Displayable returnTo,int searchCode){
		this.returnScreen=returnTo;
		this.targetCode=searchCode;
		midlet.getDisplay().setCurrent(getSearchForm());
	}

	public final ItemListScreen getSearchForm(){
		if(this.searchForm==null){
			this.searchForm=new ItemListScreen();
			this.searchField=new TextFieldItem(this.searchForm,this.searchForm.getContentWidth(),"Enter search text",0);
			this.searchField.setText("");
			this.searchForm.setTitle3("Search location");
			this.searchForm.addText("Enter keywords:");
			this.searchForm.addSeparator();
			this.searchForm.addItem(this.searchField);
			searchCommand=new CommandButton("Search",2,0);
			this.searchForm.setLeftKey(searchCommand);
			this.searchForm.setLeftKey(Commands.backPrimary);
			this.searchForm.setLeftKey(MainController.homeLink);
			this.searchForm.setMenuStyle(this);
		}
		return this.searchForm;
	}

	private void search(String query){
		// A query that is empty after trimming only raises an alert; a real query restarts paging
		// at offset 0.
		if(query.trim().equals("")){
			AlertDialog.showMessage("Fill","Please specify the address you're looking for.",getSearchForm(),4);
			return;
		}
		pageOffset=0;
		doSearch(query,pageOffset);
	}

	public final void commandAction2(CommandButton button,Displayable screen){
		if(button==MainController.homeLink){
			getResultList().removeCommand(prevCommand);
			midlet.showPage();
		}
		if(screen==resultList){
			if(button==ItemListCanvas.selectCommand||button==selectCommand){
				double lat=0.0,lon=0.0;
				String title=resultList.getItemText(resultList.getSelectedIndex());
				String val=resultList.getItemValue(resultList.getSelectedIndex());
				// onResponse stores each item's value as two numbers joined by "|". The first is
				// parsed as latitude and the second as longitude.
				lat=Double.parseDouble(TextUtils.split(val,"|")[0]);
				lon=Double.parseDouble(TextUtils.split(val,"|")[1]);
				midlet.getChatScreen();
				// Code 1006 centres the map screen on the point; code 1005 hands the point to the
				// profile screen, which returns to searchForm.
				if(targetCode==1006){
					MapScreen mapScreen=midlet.getChatScreen();
					mapScreen.moveTo(lat,lon,true,resultList);
					midlet.getDisplay().setCurrent(mapScreen);
				}
				midlet.getChatScreen();
				if(targetCode==1005){
					midlet.getProfileScreen().showLocationResult(String.valueOf(lat),String.valueOf(lon),title,2,false,searchForm);
				}
				return;
			}else if(button==Commands.backPrimary||button==BaseScreen.SOFT_MIDDLE){
				getResultList().removeCommand(prevCommand);
				midlet.getDisplay().setCurrent(searchForm);
				searchField.setText("");
			}else if(button==nextCommand){
				// Next advances one page and makes Prev available. Prev is removed again once the
				// offset drops to zero or below.
				pageOffset+=pageSize;
				resultList.addCommand(prevCommand);
				doSearch(this.searchField.text,pageOffset);
			}else if(button==prevCommand){
				pageOffset-=pageSize;
				if(pageOffset<=0) resultList.removeCommand(prevCommand);
				doSearch(this.searchField.text,pageOffset);
			}
		}else if(screen==searchForm){
			if(button==searchCommand){
				search(this.searchField.text);
			}else if(button==Commands.backPrimary||button==BaseScreen.SOFT_MIDDLE){
				midlet.getDisplay().setCurrent(returnScreen);
			}
		}
	}

	public final void onAlert(int id,int keyCode){
		midlet.navigator.handleKey(id);
	}

	/**
	 * The reply is "|"-separated fields of the form key@value. Field 1 holds the error text or the
	 * more-results flag, field 2 the start index, field 4 the total, and fields 5 onward one
	 * result each.
	 */
	public final void onResponse(Displayable caller,byte[] result,int cmd){
		String msg=new String(result);
		String[] parsed=TextUtils.split(msg,"|");
		if(cmd==50){
			// Next is removed before parsing and re-added only when the flag reads YES.
			getResultList().removeCommand(nextCommand);
			if(msg.indexOf("ERROR")!=-1){
				AlertDialog.showMessage("Alert",TextUtils.split(parsed[1],"@")[1],caller,4);
			}else{
				if(msg.indexOf("MORE_RESULT")>=0){
					String[] tokens=TextUtils.split(parsed[1],"@");
					boolean hasMore=tokens[1].equalsIgnoreCase("YES");
					if(hasMore) resultList.addCommand(nextCommand);
					tokens=TextUtils.split(parsed[2],"@");
					int from=Integer.parseInt(tokens[1]);
					// With 8 fields there are 3 results; from=0 gives the title "1 to 3 of"
					// followed by the total.
					int count=parsed.length-5;
					int to=from+(count-1);
					tokens=TextUtils.split(parsed[4],"@");
					int totalMatches=Integer.parseInt(tokens[1]);
					String range=(from+1)+" to "+(to+1)+" of "+totalMatches;
					resultList.setTitle(range);
					for(int i=0;i<count;i++){
						tokens=TextUtils.split(parsed[5+i],"@");
						String location=tokens[1];
						String row1,row2;
						// Of a result's two numbers, the one starting with "-" is stored first,
						// followed by the other.
						if(tokens[2].startsWith("-")){
							row1=tokens[2];
							row2=tokens[3];
						}else{
							row1=tokens[3];
							row2=tokens[2];
						}
						resultList.addImageTextNoteItem(null,location,row1+"|"+row2,false);
					}
					midlet.getDisplay().setCurrent(resultList);
				}
			}
		}
	}
}
