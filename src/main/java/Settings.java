import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Strings kept under a key in the record store, so that they survive a restart. Each record holds
 * "KEY=value".
 */
public final class Settings {

    public static final String LAST_PATH = "LAST_PATH";
    public static final String VOLUME = "VOLUME";
    public static final String LAST_FILE = "LAST_FILE";
    public static final String PLAYLIST_PATH = "PLAYLIST_PATH";
    public static final String AUTO_ADVANCE = "AUTO_ADVANCE";
    public static final String INFO_FILE_PATH = "INFO_FILE_PATH";

    private static final String STORE = "settings";

    /**
     * The stored value, or null when the key was never stored or the store cannot be read.
     */
    public static synchronized String get(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                int id = find(store, key);
                return id == 0 ? null : new String(store.getRecord(id), "UTF-8").substring(key.length() + 1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static synchronized void put(String key, String value) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                byte[] data = (key + "=" + value).getBytes("UTF-8");
                int id = find(store, key);
                if (id == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(id, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("Settings.put:" + ex.toString());
        }
    }

    /**
     * The id of the record that holds key, or 0 (record ids start at 1).
     */
    private static int find(RecordStore store, String key) throws Exception {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                if (new String(store.getRecord(id), "UTF-8").startsWith(key + "=")) {
                    return id;
                }
            }
        } finally {
            records.destroy();
        }
        return 0;
    }
}
