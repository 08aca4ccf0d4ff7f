/*
 * Holds one blip's contact details, category, links, size and latitude/longitude position, filled
 * from a JSON record by load. The icon and image fields are not set by load and are left for
 * callers to attach images.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BlipInfo {

	public String metaId = null;
	public String blipName = null;
	public String type = null;
	public String webLink = null;
	public String contactEmail = null;
	public String blipDownloadUrl = null;
	public String categoryId = null;
	public String description = null;
	public String contactName = null;
	public double latitude = 0;
	public double longitude = 0;
	public String contactFaxNumber = null;
	public String contactAddress = null;
	public String contactTelephoneNumber = null;
	public String categoryName = null;
	public String blipSize = null;
	
	public Image icon = null;
	public Image image = null;

	/**
	 * Copies each JSON value into its field in order. If a get throws JsonException it propagates
	 * part-way, so fields already read hold new values and later ones keep their old values.
	 */
	public final void load(JsonObject json) throws JsonException {
		this.metaId = json.getString("META_ID");
		this.type = json.getString("TYPE");
		this.webLink = json.getString("WEB_LINK");
		this.contactEmail = json.getString("CONTACT_EMAIL");
		String creationDate = json.getString("CREATION_DATE");
		this.blipDownloadUrl = json.getString("BLIP_DOWNLOAD_URL");
		this.blipName = json.getString("BLIP_NAME");
		this.categoryId = json.getString("CATEGORY_ID");
		this.description = json.getString("DESCRIPTION");
		String locationName = json.getString("LOCATION_NAME");
		this.contactName = json.getString("CONTACT_NAME");
		String expiryDate = json.getString("EXPIRY_DATE");
		this.latitude  = json.getDouble("LATITUDE");
		this.longitude  = json.getDouble("LONGITUDE");
		String createdBy = json.getString("CREATED_BY");
		this.contactFaxNumber = json.getString("CONTACT_FAX_NUMBER");
		this.contactAddress = json.getString("CONTACT_ADDRESS");
		int pin = json.getInt("PIN");
		this.contactTelephoneNumber = json.getString("CONTACT_TELEPHONE_NUMBER");
		this.categoryName = json.getString("CATEGORY_NAME");
		String status = json.getString("STATUS");
		int viewCount = json.getInt("VIEW_COUNT");
		// BLIP_SIZE is stored only when its text is neither empty nor "null" in any case. It is
		// then read again as an int and turned back into a decimal string; otherwise blipSize
		// keeps its earlier value.
		if (!json.getString("BLIP_SIZE").equalsIgnoreCase("null")
				&& !json.getString("BLIP_SIZE").equals("")) {
			this.blipSize = String.valueOf(json.getInt("BLIP_SIZE"));
		}
	}
}
