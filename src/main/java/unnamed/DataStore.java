package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The record stores behind the folder tree. Each (kind, index, headers) has its own RecordStore,
 * named "F" kind "_" index and "d" for the header store or "m" for the item store. Stores are
 * opened on first use and kept open until closeAll.
 */
public final class DataStore {

	private static DataStore instance = null;
	private static Hashtable openStores = new Hashtable();

	private DataStore() {
	}

	public static synchronized DataStore getInstance() {
		if (instance == null)
			instance = new DataStore();
		return instance;
	}

	/**
	 * Closes every open store; they are opened again on their next use.
	 */
	public static synchronized void closeAll() {
		for (Enumeration e = openStores.elements(); e.hasMoreElements();) {
			try {
				((RecordStore) e.nextElement()).closeRecordStore();
			} catch (Exception ex) {
			}
		}
		openStores.clear();
	}

	private static String storeName(int kind, int index, boolean headers) {
		return "F" + kind + "_" + index + (headers ? "d" : "m");
	}

	private RecordStore open(int kind, int index, boolean headers) throws AlertException {
		String name = storeName(kind, index, headers);
		RecordStore rs = (RecordStore) openStores.get(name);
		if (rs == null) {
			try {
				rs = RecordStore.openRecordStore(name, true);
			} catch (Exception e) {
				throw new AlertException(294);
			}
			openStores.put(name, rs);
		}
		return rs;
	}

	public synchronized int addRecord(int kind, int index, boolean headers, byte[] data) throws AlertException {
		try {
			return open(kind, index, headers).addRecord(data, 0, data.length);
		} catch (AlertException e) {
			throw e;
		} catch (Exception e) {
			throw new AlertException(294);
		}
	}

	public synchronized byte[] readRecord(int kind, int index, boolean headers, int id) throws AlertException {
		try {
			return open(kind, index, headers).getRecord(id);
		} catch (AlertException e) {
			throw e;
		} catch (Exception e) {
			throw new AlertException(294);
		}
	}

	public synchronized void writeRecord(int kind, int index, int id, boolean headers, byte[] data) throws AlertException {
		try {
			open(kind, index, headers).setRecord(id, data, 0, data.length);
		} catch (AlertException e) {
			throw e;
		} catch (Exception e) {
			throw new AlertException(294);
		}
	}

	public synchronized void deleteRecord(int kind, int index, int id, boolean headers) throws AlertException {
		try {
			open(kind, index, headers).deleteRecord(id);
		} catch (AlertException e) {
			throw e;
		} catch (Exception e) {
			throw new AlertException(294);
		}
	}

	/**
	 * Closes the store and deletes it; a store that does not exist is not an error.
	 */
	public synchronized void deleteAllRecords(int kind, int index, boolean headers) throws AlertException {
		String name = storeName(kind, index, headers);
		RecordStore rs = (RecordStore) openStores.remove(name);
		try {
			if (rs != null)
				rs.closeRecordStore();
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			throw new AlertException(294);
		}
	}

	/**
	 * Returns the record ids in ascending order, an empty array when there are none.
	 */
	public synchronized int[] getRecordIds(int kind, int index, boolean headers) throws AlertException {
		try {
			RecordEnumeration en = open(kind, index, headers).enumerateRecords(null, null, false);
			int[] ids = new int[en.numRecords()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = en.nextRecordId();
			en.destroy();
			// insertion sort: the enumeration order is not defined
			for (int i = 1; i < ids.length; i++) {
				int v = ids[i];
				int j = i - 1;
				while (j >= 0 && ids[j] > v) {
					ids[j + 1] = ids[j];
					j--;
				}
				ids[j + 1] = v;
			}
			return ids;
		} catch (AlertException e) {
			throw e;
		} catch (Exception e) {
			throw new AlertException(294);
		}
	}

	/**
	 * Counts the records of the item store.
	 */
	public synchronized int getRecordCount(int kind, int index) throws AlertException {
		try {
			return open(kind, index, false).getNumRecords();
		} catch (AlertException e) {
			throw e;
		} catch (Exception e) {
			throw new AlertException(294);
		}
	}
}
