/*
 * Holds one user's details as public strings plus an integer index, all set by the constructor and
 * read directly by callers.
 */
package unnamed;

public final class UserRecord {//class
	public int index;
	public String userId;
	public String displayName;
	public String phoneNumber;
	public String status;
	public String photoUrl;
	public String statusText;
	

	
	
	public UserRecord(final int n, final String s, final String s2, final String s3, final String s4, final String s5,
			final String s6) {
		this.userId = null;
		this.displayName = null;
		this.phoneNumber = null;
		this.status = null;
		this.photoUrl = null;
		this.statusText = null;
		// Arguments map in order to index, userId, displayName, phoneNumber, status, photoUrl and
		// statusText.
		this.index = n;
		this.userId = s;
		this.displayName = s2;
		this.phoneNumber = s3;
		this.status = s4;
		this.photoUrl = s5;
		this.statusText = s6;
	}
}
