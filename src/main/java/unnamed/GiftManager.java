/*
 * Talks to the gift servlet. Each request method builds a query URL under the device's servletUrl
 * and submits a NetworkTask with this object as listener, and onResponse dispatches on the request
 * id it gets back. List requests (1001 purchased, 1006 received, 1003 shop) return JSON whose
 * ID_GIFT values are joined into one thumbnail request, carrying the JsonArray along so the image
 * reply (1010, 1012, 1011) can show the list with its pictures. Gift details (1005) chain the same
 * way into a full-size image request (1004) that carries the parsed Gift. Purchases, sends, accept
 * or reject replies and category lists are single round trips.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Holds no fields: what links a request to its reply travels as the NetworkTask's request id and
 * object argument.
 */
final public class GiftManager implements ResponseListener{

	/**
	 * Thumbnail request for a comma-separated id list; id selects which list screen the reply
	 * feeds and obj is the JsonArray paired with the images. Image requests pass 101 where the
	 * JSON requests pass 102.
	 */
	private void requestGiftImages(String ids,Displayable loadingScreen,Object obj,int id) {
		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("GetGiftImages?Ids=").concat(
		ids).concat("&type=thumbnail&responseType=JSON");
		NetworkTask task = new NetworkTask(this,loadingScreen,url,id,
		101,obj,1000);
		task.submit();
	}


	/**
	 * Full-size image for one gift, always answered as request 1004 with the Gift object attached.
	 */
	private void requestGiftImage(String ids,Displayable loadingScreen,Object obj) {
		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("GetGiftImages?Ids=").concat(
		ids).concat("&type=image&responseType=JSON");
		NetworkTask task = new NetworkTask(this,loadingScreen,url,1004,
		101,obj,1000);
		task.submit();
	}

	/**
	 * Answered as 1005; the handler parses the first data entry into a Gift before fetching its
	 * image.
	 */
	final public void requestGiftDetails(String id,Displayable loadingScreen) {
		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("ViewGift?giftId=").concat(
		id).concat("&responseType=JSON");
		NetworkTask task = new NetworkTask(this,loadingScreen,url,1005,
		102,null,1000);
		task.submit();

	}


	/**
	 * The fixed range 0 to 3000 is sent as startIndex and endIndex, as in the other list requests;
	 * answered as 1001.
	 */
	final public void requestPurchasedGifts(String username,Displayable loadingScreen) {
		String startIndex = "0", endIndex = "3000";

		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("GetPurchasedGiftList?purchaserName=").concat(
		username).concat("&startIndex=").concat(startIndex).concat("&endIndex=").concat(endIndex).concat("&responseType=JSON");
		NetworkTask task = new NetworkTask(this,loadingScreen,url,1001,
		102,null,1000);
		task.submit();
	}

	/**
	 * Same query shape as the purchased list, but keyed by receiverName and answered as 1006.
	 */
	final public void requestReceivedGifts(String username,Displayable loadingScreen) {
		String startIndex = "0", endIndex = "3000";

		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("GetReceivedGiftList?receiverName=").concat(
		username).concat("&startIndex=").concat(startIndex).concat("&endIndex=").concat(endIndex).concat("&responseType=JSON");
		NetworkTask task = new NetworkTask(this,loadingScreen,url,1006,
		102,null,1000);
		task.submit();
	}


	/**
	 * A null or empty category leaves the categoryNames filter off.
	 */
	final public void requestAvailableGifts(Displayable loadingScreen,String cat) {
		String startIndex = "0", endIndex = "3000";
		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("GetAvailableGiftList?").concat(
		"startIndex=").concat(startIndex).concat("&endIndex=").concat(endIndex).concat("&responseType=JSON");
		if(cat!=null&&!cat.equals("")){
			url = url.concat("&categoryNames=").concat(cat);
		}
		NetworkTask task = new NetworkTask(this,loadingScreen,url,1003,
		102,null,1000);
		task.submit();
	}


	/**
	 * Answered as 1009, whose handler passes a non-empty result to the store's category screen.
	 */
	final public void requestGiftCategories(Displayable loadingScreen) {
		String startIndex = "0", endIndex = "3000";

		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("GetGiftCategories?").concat(
		"startIndex=").concat(startIndex).concat("&endIndex=").concat(endIndex).concat("&responseType=JSON");

		NetworkTask task = new NetworkTask(this,loadingScreen,url,1009,
		102,null,1000);
		task.submit();
	}

	/**
	 * Parameters are appended to the URL as given; answered as 1000.
	 */
	final public void buyGift(String giftId,String purchaser,Displayable loadingScreen) {
		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("BuyGift?giftId=").concat(
		giftId).concat("&purchaserName=").concat(purchaser).concat("&responseType=").concat("JSON");
		NetworkTask task = new NetworkTask(this,loadingScreen,url,1000,
		102,null,1000);
		task.submit();

	}

	/**
	 * quantity=true is always sent; the reply is handled as 1007.
	 */
	final public void sendGift(String purchaseGiftId,String sender,
	String receiver,String msg,Displayable loadingScreen){
		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("SendGift?purchasedGiftId=").concat(
		purchaseGiftId).concat("&senderName=").concat(sender).concat("&receiverName=").concat(receiver).concat(
		"&giftMessage=").concat(msg).concat("&quantity=true").concat("&responseType=").concat("JSON");
		NetworkTask task = new NetworkTask(this,loadingScreen,url,1007,
		102,null,1000);
		task.submit();
	}


	/**
	 * The accept flag is sent as true or false and also passed as the task object, so the 1008
	 * handler can word its message as accept or reject.
	 */
	final public void respondToGift(String purchaseGiftId,boolean acc,String msg,Displayable loadingScreen){
		String url = AppServices.getInstance().deviceInfo.servletUrl.concat("GiftNotificationResponse?purchasedGiftId=").concat(
		purchaseGiftId).concat("&isAccepted=").concat(acc+"").concat("&giftMessage=").concat(msg).concat("&responseType=").concat("JSON");
		NetworkTask task = new NetworkTask(this,loadingScreen,url,1008,
		102,acc+"",1000);
		task.submit();
	}


	// handling responses from the service

	public final void onResponse(Displayable loadingScreen, byte[] data, int requestId, int resCode, Object object){
		try{
			if(requestId == 1001){
				String  res = new String(data);
				JsonObject root = new JsonObject(res);
				if(!root.getString("status").equalsIgnoreCase("SUCCESS")){
					AlertBox.show("Could not fetch purchased gift. Please try again later",
					loadingScreen,4);
					return;
				}

				JsonArray arr = root.getArray("data");
				
				String ids ="" ;
				if(arr.size()>0){
					// The loop stops one short and the last id is appended after it, so ids 5, 7,
					// 9 become 5,7,9 with no trailing comma.
					for(int i  =0 ; i< arr.size()-1;i++){
						ids += arr.get(i).getString("ID_GIFT")+",";
					}

					ids+= arr.get(arr.size()-1).getString("ID_GIFT");
					requestGiftImages(ids,loadingScreen,arr,1010);
				}else{
					String msg = "You have not purchased any gifts yet. "+
					"You can purchase gifts from the Gift Shop by selecting Gift Shop from your Dashboard";
					// The empty-purchase message appears over the store's gift category list
					// rather than over the loading screen.
					AlertBox.show(msg,AppServices.getInstance().store.getGiftCategoryList(),
					4);
				}
				return;
			}

			if(requestId == 1006){
				String  res = new String(data);
				JsonObject root = new JsonObject(res);
				if(!root.getString("status").equalsIgnoreCase("SUCCESS")){
					AlertBox.show("Could not fetch received gifts",
					loadingScreen,4);
					return;
				}

				JsonArray arr = root.getArray("data");
				
				String ids ="" ;
				if(arr.size()>0){
					for(int i  =0 ; i< arr.size()-1;i++){
						ids += arr.get(i).getString("ID_GIFT")+",";
					}

					ids+= arr.get(arr.size()-1).getString("ID_GIFT");
					requestGiftImages(ids,loadingScreen,arr,1012);
				}else{
					String msg = "You have received no gifts";
					AlertBox.show(msg,loadingScreen,4);
				}
				return;
			}

			if(requestId == 1003){
				String  res = new String(data);
				JsonObject root = new JsonObject(res);
				if(!root.getString("status").equalsIgnoreCase("SUCCESS")){
					AlertBox.show("Could not retrieve available gifts. Please try again later",
					loadingScreen,4);
					return;
				}

				JsonArray arr = root.getArray("data");

				
				String ids ="" ;
				if(arr.size()>0){
					for(int i  =0 ; i< arr.size()-1;i++){
						ids += arr.get(i).getString("ID_GIFT")+",";
					}

					ids+= arr.get(arr.size()-1).getString("ID_GIFT");
					requestGiftImages(ids,loadingScreen,arr,1011);
				}else{
					String msg = "No gifts available. Please try again later";
					AlertBox.show(msg,loadingScreen,4); 
				}
				return;
			}


			if(requestId == 1009){
				String  res = new String(data);
				JsonObject root = new JsonObject(res);
				if(!root.getString("status").equalsIgnoreCase("SUCCESS")){
					AlertBox.show("Could not retrieve gift category. Please try again later",
					loadingScreen,4);
					return;
				}

				JsonArray categories = root.getArray("data");

				if(categories.size()>0){
					AppServices.getInstance().store.showCategories(categories);
				}else{
					String msg = "No gift category available. Please try again later";
					AlertBox.show(msg,loadingScreen,4);
				}
				return;
			}

			if(requestId == 1000){
				// Reply code 1002 skips parsing and shows loadingScreen again under its owning
				// screen.
				if(resCode == 1002){
					ScreenManager.getInstance().show(GridController.getScreenOwner(loadingScreen),loadingScreen);
					return;
				}
					
				String  res = new String(data);
				JsonObject root = new JsonObject(res);
				if(!root.getString("status").equalsIgnoreCase("SUCCESS")){
					AlertBox.show("Could not purchase the gift. Please note that gifts can only be purchased by "+
									"Vodacom and MTN users",loadingScreen,4);
					return;
				}

				// show the purchase success screen
				AppServices.getInstance().store.showFriendSelector(loadingScreen);
				return;
				
			}

			if(requestId == 1008){
				String  res = new String(data);
				JsonObject root = new JsonObject(res);
				if(!root.getString("status").equalsIgnoreCase("SUCCESS")){
					// The task object is the acc string, so true reads as accept and anything else
					// as reject.
					String response = (((String)object).equals("true"))?"accept":"reject";				
					AlertBox.show("Could not "+response+" the gift.",loadingScreen,4);
					return;
				}
				// The store is switched to mode 101 only when the reply came from the gift details
				// form.
				if(loadingScreen==AppServices.getInstance().store.getGiftDetailsForm()){
					AppServices.getInstance().store.setMode(101);
				}
					
				String response = (((String)object).equals("true"))?"accepted":"rejected";
				AlertBox.show("Succesfully "+response+" the gift. You can say thank you to the sender with a gift from the gift details page's menu",
				loadingScreen,6);
				return;
			}


			if(requestId == 1007){
				String  res = new String(data);
				JsonObject root = new JsonObject(res);
				if(!root.getString("status").equalsIgnoreCase("SUCCESS")){
					// The server's errorMessage field supplies the text on failure and also the
					// text of the success choice dialog.
					AlertBox.show(root.getString("errorMessage"),loadingScreen,4);
					return;
				}

				AlertBox.showChoice(AppServices.getInstance().store,"Success",root.getString("errorMessage"),
				1013,6);
				// The message editor is cleared only after a successful send, so a failed send
				// keeps the typed text.
				AppServices.getInstance().store.messageEditor.setText("");
				return;
			}


			if(requestId == 1005){
				String  res = new String(data);
				JsonObject root = new JsonObject(res);
				if(!root.getString("status").equalsIgnoreCase("SUCCESS")){
					AlertBox.show("Could not fetch gift details. Please try again later",loadingScreen,4);
					return;
				}

				Gift gift = new Gift();
				// Only the first data entry is used.
				gift.load(root.getArray("data").get(0));

				requestGiftImage(gift.giftId,loadingScreen,gift);
				return;
			}

			if(requestId == 1004){
				String res = new String(data);
				// An ERROR reply still opens the detail screen, with no image, when a Gift was
				// attached.
				if(res.startsWith("ERROR")){
					if(object==null){
						return;
					}
					AppServices.getInstance().store.showGiftDetail(null,(Gift)object,
					AppServices.getInstance().store.pendingAction);
					return;
				}
				if(object==null){
					return;
				}
					    		
				// Decoded with no default image; the first result becomes the store's current
				// image and the attached Gift becomes its selected gift.
				AppServices.getInstance().store.giftImage = NetworkTask.decodeImages(data,null)[0];
				AppServices.getInstance().store.selectedGift = (Gift)object;
				
				if (AppServices.getInstance().store.giftImage != null){
					AppServices.getInstance().store.showGiftDetail(AppServices.getInstance().store.giftImage,(Gift)object,
					AppServices.getInstance().store.pendingAction);
					return;
				}
				
				// When decoding gave no image, image 4 takes its place and a 1014 choice alert
				// tells the user.
				AppServices.getInstance().store.giftImage = ImageUtil.getImage(4);
				AlertBox.showChoice(AppServices.getInstance().store,"Alert","Gift image is not available. This is default gift image",
				1014,4);
								
			}	

			// Thumbnail replies for the three lists. An ERROR reply shows the list without images;
			// otherwise the images are decoded with image 4 as the second argument. In both cases
			// the JsonArray attached to the request must be present, and the request id selects
			// purchased (1010), shop (1011) or received (1012).
			if(requestId==1011
					||requestId==1010
					||requestId==1012){
				String res = new String(data);
				if(res.startsWith("ERROR")){
					if(object==null)
						return;
					if(!(object instanceof JsonArray))
						return;
					
					if(requestId==1010){
						AppServices.getInstance().store.showPurchasedGiftList(null,(JsonArray)object);
					}else if(requestId==1011){
						AppServices.getInstance().store.showShopGiftList(null,(JsonArray)object);
					}else if(requestId==1012){
						AppServices.getInstance().store.showReceivedGiftList(null,(JsonArray)object);
					}
					return;
				}

				// Any exception while decoding or showing is swallowed, leaving the current screen
				// unchanged.
				try{
					Image images[] = NetworkTask.decodeImages(data,ImageUtil.getImage(4));
				
					if(object==null)
						return;
					if(!(object instanceof JsonArray))
						return;

					if(requestId==1010){
						AppServices.getInstance().store.showPurchasedGiftList(images,(JsonArray)object);
					}else if (requestId==1011){
						AppServices.getInstance().store.showShopGiftList(images,(JsonArray)object);
					}else if (requestId==1012){
						AppServices.getInstance().store.showReceivedGiftList(images,(JsonArray)object);
					}
				}catch(Exception e){
				}
			}


		}catch(JsonException e){
		}
		return;
	}
}
