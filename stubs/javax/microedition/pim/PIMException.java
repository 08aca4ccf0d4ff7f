/*
 * Stand-in for the phone's address book (JSR-75 PIM, javax.microedition.pim), which no registry
 * serves: the exception PimContacts catches when the contact list cannot be opened or read.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
