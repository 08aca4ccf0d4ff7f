/*
 * Reads the device phonebook through the optional PIM API. openContacts closes any open list,
 * opens the contact list read-only and starts an enumeration; getContactNames then walks it, pairs
 * each phone number with the contact's formatted name, and closes the list. A second read
 * therefore needs another successful openContacts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class PimContacts {

  private PIM pim = PIM.getInstance();
  private ContactList contactList;
  private Enumeration contactEnum;
  private Contact currentContact;
    /**
     * Holds one contact's numbers at a time and is emptied after each contact.
     */
    private Vector valueBuffer = new Vector(0, 1);

  public static boolean isPimSupported() {
    // Support is judged only by whether the platform sets this property.
    String version = System.getProperty("microedition.pim.version");
    if (version == null) {
      return false;
    }
    return true;
  }

  private void closeContactList() {
    if (contactList != null) {
      try {
        contactList.close();
      } catch (PIMException e) {
      }
      // Close failures are ignored; the field is cleared either way.
      contactList = null;
    }
  }

  public final boolean openContacts() {
        boolean success = false;

        try {
      closeContactList();
      contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST,
          PIM.READ_ONLY);
            contactEnum = contactList.items();
            success = true;
    } catch(PIMException e) { // Something must have gone wrong..
    } catch(SecurityException e) { // Phonebook access was denied..
        }
    // Both a PIM failure and denied phonebook access leave success false.
    return success;
  }

  // Fetches the phone numbers of all contacts, each paired with the contact's name
  public final String[] getContactNames() {
        // The result is flat, alternating name and number: Ann with home 111 and mobile 222 gives
        // Ann, 222, Ann, 111 when mobiles are supported.
        Vector resultBuffer = new Vector(0, 1);
        Vector messageBuffer = new Vector(0, 1);

        // Clear old results, if any
    resultBuffer.removeAllElements();
        messageBuffer.removeAllElements();

    int startIndex = 0;
        int endIndex = 0;

    // Retrieve all the phone numbers and names associated with them
        if (contactList != null) {
            while (contactEnum.hasMoreElements()) {
                currentContact = (Contact) (contactEnum.nextElement());

        int stringCount = currentContact
            .countValues(Contact.TEL);
        int nameCount = currentContact
            .countValues(Contact.FORMATTED_NAME);

        // Contacts lacking either a number or a formatted name are skipped.
        if (stringCount > 0 && nameCount > 0) {
          String name = currentContact.getString(Contact.FORMATTED_NAME, 0);

          for (int count = 0; count < stringCount; count++) {
            int attributes = currentContact.getAttributes(
                Contact.TEL, count);
            String contactNumber = currentContact.getString(Contact.TEL,
                count);

            // Mobile numbers go first where the list supports the attribute
            if (contactList.isSupportedAttribute(Contact.TEL,
                Contact.ATTR_MOBILE)) {
              if ((attributes & Contact.ATTR_MOBILE) != 0) {
                // Inserting at the front puts mobiles first, so several mobiles end up in reverse
                // of their stored order.
                valueBuffer.insertElementAt(contactNumber, 0);
              }
              else {
                valueBuffer.addElement(contactNumber);
                                    }
                            } else {
              valueBuffer.addElement(contactNumber);
                                }
                        }
          for (int i = 0; i < valueBuffer.size(); i++) {
            resultBuffer.addElement(name);
            resultBuffer.addElement(valueBuffer.elementAt(i));
            messageBuffer.addElement(valueBuffer.elementAt(i));
          }

                        valueBuffer.removeAllElements();
                    }
                }
                // Closing here means a later call without openContacts returns an empty array.
                closeContactList();
            }

    String[] result = new String[resultBuffer.size()];

    resultBuffer.copyInto(result);

    return result;

    }

}
