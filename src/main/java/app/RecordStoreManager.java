/*
 * Stores strings keyed by an int id in one RMS record store, named "s", with each record saved as
 * "id#content" through the QueryResponse byte conversions. openStore has to succeed first; while
 * store is null, saveEntry returns false and loadEntry returns null, because their exceptions are
 * swallowed. saveEntry and loadEntry both walk the records in the order set by compare, by numeric
 * id prefix, and act on the first record whose id matches. saveEntry overwrites that record or, if
 * none matches, appends a new one.
 */
package app;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 记录器.
 * 
 */
public final class RecordStoreManager implements RecordComparator {
  /**
   * 自己.
   */
  static RecordStoreManager comparator;

  /**
   * 库.
   */
  private static RecordStore store;

  /**
   * 构造.
   */
  public RecordStoreManager() {
    // Publishes the instance as the enumeration comparator. Until this runs, comparator is null
    // and records are enumerated unsorted.
    RecordStoreManager.comparator = this;
  }

  /**
   * 打开.
   */
  public static final void openStore() {
    // Opens the store only once. If opening fails, store stays null.
    try {
      if (RecordStoreManager.store == null) {
        RecordStoreManager.store = RecordStore.openRecordStore("s", true);
      }
    } catch (Exception e) {
    }
  }

  /**
   * 保存.
   * 
   * @param id
   *          ID
   * @param content
   *          内容
   * @return 成功则true
   */
  public static final boolean saveEntry(int id, String content) {
    try {
      RecordEnumeration recordAdapter = RecordStoreManager.store
          .enumerateRecords(null, RecordStoreManager.comparator, false);
      while (recordAdapter.hasNextElement()) {
        int rid = recordAdapter.nextRecordId();

        byte[] buffer = RecordStoreManager.store.getRecord(rid);
        // Empty records are skipped.
        if (buffer.length >= 1) {
          String text = QueryResponse.fromBytes(buffer);
          int key;
          // Parses the digits before the first '#', so "12#abc" gives key 12. A non-numeric prefix
          // throws, which ends the whole save with false.
          if ((text.indexOf("#") >= 0) && (key = Integer.parseInt(text.substring(0, text.indexOf("#")))) == id) {
            String entry = new StringBuffer().append(id).append("#")
                .append(content).toString();
            byte[] data = QueryResponse.toBytes(entry);
            RecordStoreManager.store.setRecord(rid, data, 0, data.length);
            return true;
          }
        }
      }

      // No record matched, so the entry is appended as a new record.
      String entry = new StringBuffer().append(id).append("#")
          .append(content).toString();
      byte[] data = QueryResponse.toBytes(entry);
      RecordStoreManager.store.addRecord(data, 0, data.length);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * 加载.
   * 
   * @param id
   *          ID
   * @return 内容
   */
  public static final String loadEntry(int id) {
    try {
      RecordEnumeration recordAdapter = RecordStoreManager.store
          .enumerateRecords(null, RecordStoreManager.comparator, false);
      while (recordAdapter.hasNextElement()) {
        int rid = recordAdapter.nextRecordId();

        byte[] buffer = RecordStoreManager.store.getRecord(rid);
        if (buffer != null) {
          String text = QueryResponse.fromBytes(buffer);
          int key;
          if ((text.indexOf("#") >= 0) && (key = Integer.parseInt(text.substring(0, text.indexOf("#")))) == id) {
            text = QueryResponse.fromBytes(buffer);
            // Returns everything after the first '#', so "12#a#b" gives "a#b".
            return text.substring(text.indexOf("#") + 1, text.length());
          }
        }
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * 比较.
   * 
   * @param rec1
   *          r1
   * @param rec2
   *          r2
   * @return 结果
   */
  public final int compare(byte[] rec1, byte[] rec2) {
    // Each record needs a '#' after a numeric prefix; otherwise substring or parseInt throws here.
    // The result is 1, 0 or -1, the MIDP FOLLOWS, EQUIVALENT and PRECEDES values.
    String a = QueryResponse.fromBytes(rec1);
    String b = QueryResponse.fromBytes(rec2);

    a = a.substring(0, a.indexOf("#"));
    b = b.substring(0, b.indexOf("#"));

    if (Integer.parseInt(a) > Integer.parseInt(b)) {
      return 1;
    }
    if (Integer.parseInt(a) == Integer.parseInt(b)) {
      return 0;
    }
    return -1;
  }
}
