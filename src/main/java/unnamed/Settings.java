/*
 * Keeps name/value string settings in the record store $Settings, which the static initializer
 * opens or creates once; each record holds the name and then the value as writeUTF strings. get
 * and set find a record by comparing names case-insensitively through a RecordFilter: get returns
 * the first match's value, and set overwrites the first match or adds a new record. Errors are
 * logged rather than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class Settings {
  public static RecordStore store;

  public static void close() {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception ex) {
        Logger.logMessage("Settings.dispose", ex);
      }
    }

  }

  /**
   * Returns defaultValue when no record matches or any step fails, including when store was never
   * opened.
   */
  public static String get(final String name, String defaultValue) {
    try {
      RecordEnumeration enumeration;
      if ((enumeration = store.enumerateRecords(new RecordFilter() {
        private String key;

        {
          this.key = name.toLowerCase();
        }

        // Record bytes that cannot be read as a UTF name are logged and do not match.
        public final boolean matches(byte[] data) {
          ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
          DataInputStream in = new DataInputStream(byteIn);

          try {
            if (this.key.equals(in.readUTF().toLowerCase())) {
              return true;
            }
          } catch (IOException ex) {
            Logger.logMessage("SettingsFilter.matches", ex);
          }

          return false;
        }
      }, null, false)) != null && enumeration.hasNextElement()) {
        byte[] record = store.getRecord(enumeration.nextRecordId());
        ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(byteIn);
        // Skips the stored name to reach the value.
        in.readUTF();
        String value = in.readUTF();
        return value;
      }
    } catch (Exception ex) {
      Logger.logMessage("Setting.get(" + name + ")", ex);
    }

    return defaultValue;
  }

  /**
   * The name is stored with its original case, while lookups ignore case; a matching record is
   * replaced in place, keeping its record ID.
   */
  public static void set(final String name, String value) {
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOut);
      out.writeUTF(name);
      out.writeUTF(value);
      byte[] data = byteOut.toByteArray();
      RecordEnumeration enumeration;
      if ((enumeration = store.enumerateRecords(new RecordFilter() {
        private String key;

        {
          this.key = name.toLowerCase();
        }

        public final boolean matches(byte[] record) {
          ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
          DataInputStream in = new DataInputStream(byteIn);

          try {
            String storedName = in.readUTF();
            return this.key.equals(storedName.toLowerCase());
          } catch (IOException ex) {
            Logger.logMessage("SettingsFilter.matches", ex);
            return false;
          }
        }
      }, null, false)) != null && enumeration.hasNextElement()) {
        store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
    } catch (Exception ex) {
      Logger.logMessage("Setting.set(" + name + "=" + value + ")", ex);
    }

  }

  static {
    try {
      store = RecordStore.openRecordStore("$Settings", true);
    } catch (Exception ex) {
      Logger.logMessage("Setting.init", ex);
    }
  }
}
