/*
 * Holds one chat contact's identity, presence, location and the text blocks used to draw it. The
 * constructor and the name and location setters all rebuild locationLabel from displayName and
 * location, so both must be set before the label is built. When kind is 15, the status and
 * availability setters leave their values as they are.
 */
package unnamed;

public class Contact2 {

	// Availability status
	public String availability = "available";

	// User identity
	public String username;
	public String domain;

	// Flags
	public boolean selected;
	public boolean changed = false;

	// Display data
	public String location;
	public String statusMessage = "NM";

	// Rendered labels
	public TextBlock2 locationLabel;
	public TextBlock2 statusLabel = null;

	// Type & flags
	public int kind;
	public boolean pinned = false;

	// Geolocation
	public double longitude;
	public double latitude;

	public String displayName;

	/**
	 * displayName and location must be non-null; an empty displayName falls back to username.
	 */
	public Contact2(String username, String displayName, String domain,
			String location, int formWidth, int contactType) {
		this.username = username;
		this.domain = domain;
		this.kind = contactType;
		this.location = location;

		if (displayName.equals("")) {
			this.displayName = username;
		} else {
			this.displayName = displayName;
		}

		this.selected = false;

		updateLocationLabel(this.location, formWidth);
	}

	public Contact2() {
	}

	public final void setStatusMessage(String message) {
		if (kind != 15) {
			statusMessage = message;
		}
	}

	/**
	 * Joins the parts as "user@domain"; a null part appears as "null" through StringBuffer.append.
	 */
	public final String getJid() {
		return new StringBuffer()
				.append(username)
				.append("@")
				.append(domain)
				.toString();
	}

	/**
	 * The label is rebuilt with the stored location so the new name shows in it.
	 */
	public final void setDisplayName(String name, int formWidth) {
		displayName = name;
		updateLocationLabel(location, formWidth);
	}

	/**
	 * Builds the location label by appending a cleaned-up location string
	 * to the display name. Handles special locations like "unknown" and
	 * "secret location".
	 */
	private void updateLocationLabel(String location, int formWidth) {
		// Every branch wraps the label to formWidth minus the width of image 13 and 5 more pixels:
		// 240 with a 16-pixel image gives 219. A blank location shows the name alone.
		if (location.trim().equals("")) {
			locationLabel = new TextBlock2(displayName,
					formWidth - ImageUtil.getImage(13).getWidth() - 5);
			return;
		}

		String normalized = location.trim();

		// Comparisons use the trimmed value and ignore case, so " UNKNOWN " gives "Name (Unknown
		// Location)".
		if (normalized.equalsIgnoreCase("unknown")) {
			locationLabel = new TextBlock2(
					displayName + " (Unknown Location)",
					formWidth - ImageUtil.getImage(13).getWidth() - 5);
			return;
		}

		if (normalized.equalsIgnoreCase("secret location")) {
			locationLabel = new TextBlock2(
					displayName + " (Secret Location)",
					formWidth - ImageUtil.getImage(13).getWidth() - 5);
			return;
		}

		// Any other location is capitalized and shown as "Name (near Place)".
		normalized = TextUtil.capitalizeWords(normalized);

		locationLabel = new TextBlock2(
				new StringBuffer()
						.append(displayName)
						.append(" (near ")
						.append(normalized.trim())
						.append(")")
						.toString(),
				formWidth - ImageUtil.getImage(13).getWidth() - 5);
	}

	public final void setLocation(String location, int formWidth) {
		this.location = location;
		updateLocationLabel(location, formWidth);
	}

	public final void markChanged() {
		changed = true;
	}

	public final String getStatusText() {
		if (statusLabel == null) {
			return null;
		}
		return statusLabel.text;
	}

	public final void setStatusLabel(String text, int width) {
		// Null or empty text, or kind 15, clears the label, and getStatusText then returns null.
		if (text != null && !text.equals("") && kind != 15) {
			statusLabel = new TextBlock2(text, width);
		} else {
			statusLabel = null;
		}
	}

	public final void setAvailability(String value) {
		if (kind != 15) {
			availability = value;
		}
	}
}
