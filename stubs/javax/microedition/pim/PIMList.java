/*
 * Stand-in for the phone's address book (JSR-75 PIM, javax.microedition.pim), which no registry
 * serves: the list type PIM.openPIMList returns; PimContacts casts it to ContactList.
 */
package javax.microedition.pim;

public interface PIMList {
	/** Releases the list; the list is not used after this. */
	void close() throws PIMException;
}
