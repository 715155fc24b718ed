/*
 * Wraps a record store, opened or created by name, that holds one record with id 1. save adds that
 * record when the store is empty and overwrites it otherwise, and load returns it. If opening
 * fails the store stays null, isEmpty reports true and save does nothing.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 一个记录库只存一条记录
public final class RecordStorage {

	private RecordStore store;

	public RecordStorage(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public boolean isEmpty() {
		try {
			return store == null || store.getNumRecords() == 0;
		} catch (RecordStoreException e) {
			return true;
		}
	}

	public byte[] load() {
		try {
			return store.getRecord(1);
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void save(byte[] data) {
		if (store == null) {
			return;
		}
		try {
			if (isEmpty()) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
