/*
 * Stand-in for the phone's address book (JSR-75 PIM, javax.microedition.pim), which no registry
 * serves: the contact list, with only the members PimContacts calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface ContactList extends PIMList {
	/** The list's contacts, as Contact objects. */
	Enumeration items() throws PIMException;

	boolean isSupportedAttribute(int field, int attribute);
}
