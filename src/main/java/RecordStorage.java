import javax.microedition.rms.RecordStore;

/**
 * Record store helper that:
 * 1.) Handles the default encoding on the device
 * 2.) Hides the exceptions of record store access
 */
public final class RecordStorage {
  private static boolean utf8Supported = false;

  public RecordStorage() {
		final String s = "p";

    try {
      // A missing UTF-8 charset throws here, which makes reads and writes fall back to the default
      // platform encoding.
      s.getBytes("UTF-8");
      utf8Supported = true;
    }
    catch (Exception e) {
      utf8Supported = false;
    }
  }


  /**
   * Reads a record as a string.
   * @return The record text, or null on failure.
   */
  public static String readRecord(String store, int id) {
    String result = null;

    try {
      RecordStore s = RecordStore.openRecordStore(store, false);
      // The buffer matches the stored size exactly, so the whole record is decoded.
      byte[] data = new byte[s.getRecordSize(id)];

      s.getRecord(id, data, 0);

      if (utf8Supported) {
        result = new String(data, "UTF-8");
      } else {
        result = new String(data);
      }
    } catch (Exception e) {}		// Ignore

    return result;
  }


  /**
   * Returns the number of records from a store, or -1 on failure.
   */
  public static int recordCount(String store) {
    int id = -1;

    try {
      id = RecordStore.openRecordStore(store, false).getNumRecords();
    } catch (Exception e) {}

    return id;
  }


  /**
   * Writes a record to the Record Store.
   *
   * @return True if successful, false otherwise.
   */
  public static boolean writeRecord(String store, int id, String record) {
    boolean result = false;

    try {
      RecordStore s = RecordStore.openRecordStore(store, true);
      byte[] data = null;

      if (utf8Supported) {
        data = record.getBytes("UTF-8");
      }
      else {
        data = record.getBytes();
      }
      // Record ids start at 1, so if the store holds at least id records the slot is overwritten;
      // otherwise the record is appended.
      if (s.getNumRecords() >= id) {
        s.setRecord(id, data, 0, data.length);
      }
      else {
        s.addRecord(data, 0, data.length);
      }
      result = true;
    }
    catch (Exception e) {
    }
    return result;
  }
}
