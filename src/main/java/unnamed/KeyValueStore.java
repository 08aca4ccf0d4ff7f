/*
 * Stores string values by key. When a record store exists, each key is its own RMS record store
 * holding the value as its first record; otherwise values live in an in-memory Hashtable. Failures
 * are swallowed, so load returns null when nothing can be read.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class KeyValueStore {

	/**
	 * Created only when there is no record store; otherwise it stays null.
	 */
	public Hashtable cache;

	public KeyValueStore() {

		if (!DeviceCapabilities.hasRecordStore()) {
			this.cache = new Hashtable();
		}

	}

	/**
	 * Returns the first record decoded with the default charset, or null when there is none or
	 * reading fails. A null or empty name throws.
	 */
	public final String load(String dbName) throws NullPointerException {

		if ((dbName == null) || dbName.equals("")) {
			throw new NullPointerException(
					"dbName parameter is null or empty");
		}

		String value = null;

		if (DeviceCapabilities.hasRecordStore()) {
			RecordStore store = null;

			try {
				store = RecordStore.openRecordStore(dbName, true);

				RecordEnumeration rsEnum = store.enumerateRecords(null, null,
						false);

				if (rsEnum.hasNextElement()) {

					value = new String(rsEnum.nextRecord());

				}

			} catch (Exception ex) {
				// No Error Checking
			}

			KeyValueStore.closeStore(store);

		} else {

			try {
				value = (String) this.cache.get(dbName);
			} catch (Exception e2) {
				// No Error Checking
			}

		}

		return value;

	}

	/**
	 * The value comes first and the key second. The store's first record is overwritten, or a
	 * record is added if the store is empty.
	 */
	public final void save(String value, String key)
			throws NullPointerException {

		if ((key == null) || key.equals("")) {
			throw new NullPointerException(
					"Key parameter is null or empty string");
		}

		if (DeviceCapabilities.hasRecordStore()) {
			RecordStore rs = null;

			try {

				rs = RecordStore.openRecordStore(key, true);

				RecordEnumeration rsEnum = rs.enumerateRecords(null, null,
						false);

				if (rsEnum.hasNextElement()) {
					rs.setRecord(rsEnum.nextRecordId(), value.getBytes(), 0,
							value.getBytes().length);
				} else {
					rs.addRecord(value.getBytes(), 0, value.getBytes().length);
				}

			} catch (Exception ex) {
				// No Error Checking
			}

			KeyValueStore.closeStore(rs);
		} else {

			try {
				this.cache.put(key, value);
			} catch (Exception e3) {
				// No Error Checking
			}

		}

	}

	/**
	 * Ignores null or empty names and any failure, and does nothing without a record store.
	 */
	public static void deleteStore(String dbName) throws NullPointerException {

		if (DeviceCapabilities.hasRecordStore()) {

			try {
				if (dbName != null && !dbName.equals("")) {
					RecordStore.deleteRecordStore(dbName);
				}
			} catch (Exception ex) {
				// No Error Checking
			}

		}

	}

	private static void closeStore(RecordStore rs) {

		try {

			if (rs != null) {
				rs.closeRecordStore();
			}

		} catch (Exception ex) {
			// No Error Checking
		}

	}

}
