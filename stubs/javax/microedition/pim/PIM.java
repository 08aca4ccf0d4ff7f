/*
 * Stand-in for the phone's address book (JSR-75 PIM, javax.microedition.pim), which no registry
 * serves. The contact list is read from the plain text file (UTF-8) that the system property
 * "pim.contacts.file" names (CONTACTS_FILE_PROPERTY). The file holds one contact per line:
 *
 *     name;number[;number...]
 *
 * Empty lines and lines starting with '#' are skipped; a line without a ';' is a name with no
 * number. Numbers carry no attributes (ATTR_MOBILE is not supported). PimContacts only looks for
 * the list when the system property "microedition.pim.version" is set, as a phone sets it.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	/** System property naming the contacts file. */
	public static final String CONTACTS_FILE_PROPERTY = "pim.contacts.file";

	private static final PIM instance = new PIM();

	private PIM() {
	}

	public static PIM getInstance() {
		return instance;
	}

	/** Reads the contacts file afresh; only CONTACT_LIST is served. */
	public PIMList openPIMList(int listType, int mode) throws PIMException {
		if (listType != CONTACT_LIST) {
			throw new PIMException("list type not available: " + listType);
		}
		String path = System.getProperty(CONTACTS_FILE_PROPERTY);
		if (path == null) {
			throw new PIMException("no contacts file: " + CONTACTS_FILE_PROPERTY + " is not set");
		}
		Vector contacts = new Vector();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				Vector parts = new Vector();
				int start = 0;
				int sep;
				while ((sep = line.indexOf(';', start)) >= 0) {
					parts.addElement(line.substring(start, sep).trim());
					start = sep + 1;
				}
				parts.addElement(line.substring(start).trim());
				String name = (String) parts.elementAt(0);
				Vector numbers = new Vector();
				for (int i = 1; i < parts.size(); i++) {
					if (((String) parts.elementAt(i)).length() > 0) {
						numbers.addElement(parts.elementAt(i));
					}
				}
				contacts.addElement(new TextContact(name, numbers));
			}
		} catch (IOException e) {
			throw new PIMException("cannot read contacts file " + path + ": " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return new TextContactList(contacts);
	}

	private static final class TextContactList implements ContactList {
		private final Vector contacts;

		TextContactList(Vector contacts) {
			this.contacts = contacts;
		}

		public Enumeration items() {
			return contacts.elements();
		}

		public boolean isSupportedAttribute(int field, int attribute) {
			return false;
		}

		/** The file was read whole when the list was opened, so nothing is held. */
		public void close() {
		}
	}

	private static final class TextContact implements Contact {
		private final String name;
		private final Vector numbers;

		TextContact(String name, Vector numbers) {
			this.name = name;
			this.numbers = numbers;
		}

		public int countValues(int field) {
			if (field == FORMATTED_NAME) {
				return name.length() > 0 ? 1 : 0;
			}
			if (field == TEL) {
				return numbers.size();
			}
			return 0;
		}

		public String getString(int field, int index) {
			if (field == FORMATTED_NAME && index == 0 && name.length() > 0) {
				return name;
			}
			if (field == TEL && index >= 0 && index < numbers.size()) {
				return (String) numbers.elementAt(index);
			}
			throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
		}

		public int getAttributes(int field, int index) {
			if (countValues(field) <= index || index < 0) {
				throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
			}
			return 0;
		}
	}
}
