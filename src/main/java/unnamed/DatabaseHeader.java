/*
 * Holds the header fields of an indexed data file, keeping the signature and unique id in fixed
 * buffers of 6 and 32 chars that the setters copy into, and renders all six fields as one
 * tab-separated line.
 */
package unnamed;

/**
 * The header for an indexed data file.
 *
 */
public final class DatabaseHeader {

    public byte cipherAction;
    public byte cipherValue;
    public char[] uniqueId;
    public int version;
    public char[] signature;
    public long tableEntries;

    public DatabaseHeader() {
        signature = new char[6];
        version = 0;
        tableEntries = 0L;
        cipherAction = 0;
        cipherValue = 0;
        uniqueId = new char[32];
    }

    /**
     * The source must hold at least 32 chars; only the first 32 are copied.
     */
    public final void setUniqueId(char[] text) {
        for (int i = 0; i < 32; i++) {
            uniqueId[i] = text[i];
        }

    }

    /**
     * Copies the first 6 chars; a shorter array throws.
     */
    public final void setSignature(char[] chars) {
        for (int i = 0; i < 6; i++) {
            signature[i] = chars[i];
        }

    }

    public final String toString() {
        String str = "";
        // trim strips trailing zero chars as well as spaces, so a signature "AB" followed by four
        // zero chars prints as "AB".
        str = str + ("\t Signature:" + (new String(signature)).trim());
        str = str + ("\t Version:" + version);
        str = str + ("\t TableEntries:" + tableEntries);
        str = str + ("\t CipherAction:" + (int) cipherAction);
        str = str + ("\t CipherValue:" + (int) cipherValue);
        str = str + ("\t UniqueID:" + (new String(uniqueId)).trim());
        return str;
    }
}
