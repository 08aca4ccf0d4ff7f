/*
 * Stand-in for the phone's address book (JSR-75 PIM, javax.microedition.pim), which no registry
 * serves: one contact, with only the fields and members PimContacts uses. The constants keep
 * their JSR-75 values.
 */
package javax.microedition.pim;

public interface Contact {
	int FORMATTED_NAME = 105;
	int TEL = 115;
	int ATTR_MOBILE = 4;

	int countValues(int field);

	String getString(int field, int index);

	int getAttributes(int field, int index);
}
