/*
 * Caches the key/value records of one of two record stores: type 1 gives the shared "BRMS"
 * instance, and other types share the "PRMS" instance. reload reads every record into
 * entriesByKey. For type 0 it keeps the data in memory; for type 1 it keeps only the record id and
 * reads the data back on demand. putBytes only queues a write, and flush later applies the queued
 * deletes and writes, so a value put is seen by getBytes only after flush has run. Each record is
 * a UTF key followed by an int length and the bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordCache {
    private static RecordCache prmsInstance = null;
    private static RecordCache brmsInstance = null;
    private RecordStore store;
    /**
     * Maps each key to a DataChunk whose tag is the record id in the store.
     */
    private Hashtable entriesByKey = new Hashtable();
    private byte storeType;
    private boolean storeOpen = false;
    private Vector pendingWrites = new Vector();
    private Vector pendingDeletes = new Vector();

    private RecordCache(byte storeType) {
        this.storeType = storeType;
        reload();
    }

    public static final RecordCache getInstance(byte type) {
        if (type == 1) {
            if (RecordCache.brmsInstance == null)
                RecordCache.brmsInstance = new RecordCache(type);
            return RecordCache.brmsInstance;
        } else {
            if (prmsInstance == null)
                prmsInstance = new RecordCache(type);
            return prmsInstance;
        }
    }

    /**
     * Returns null for the type 1 store, and also whenever getBytes throws or yields nothing to
     * decode.
     */
    public final String getString(String key) {
        if (storeType == 1)
            return null;
        String value = null;
        try {
            value = new String(getBytes(key, false), "UTF-8");
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Returns Integer.MIN_VALUE when the key has no value or the value is not a number, since
     * parseInt also throws NumberFormatException on null.
     */
    public final int getInt(String key) {
        int value = 0x80000000;
        try {
            value = Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Type 0 answers from memory without opening the store. Type 1 opens the store if needed and
     * reads the record by id; closeAfter false leaves it open for further reads.
     */
    public final synchronized byte[] getBytes(String key, boolean closeAfter) {
        byte[] bytes = null;
        if (storeType == 0) {
            bytes = ((DataChunk) entriesByKey.get(key)).getData();
        } else {
            int recordId = 0;
            try {
                int i;
                if ((i = recordId = ((DataChunk) entriesByKey.get(key)).tag) >= 0) {
                    if (!storeOpen)
                        openStore();
                    bytes = readEntry(i, true).getData();
                    if (closeAfter)
                        closeStore();
                }
            } catch (Exception e) {
                if (closeAfter)
                    closeAfterFailure();
            }
        }
        return bytes;
    }

    /**
     * Rebuilds the cache from every record; records that readEntry cannot parse are skipped. If
     * the store fails partway, it is closed and only the entries read so far remain.
     */
    public final synchronized void reload() {
        try {
            entriesByKey.clear();
            openStore();
            RecordEnumeration enumeration;
            if ((enumeration = store.enumerateRecords(null, null, false)) != null) {
                int numRecords = enumeration.numRecords();
                for (int i = 0; i < numRecords; i++) {
                    int nextRecordId = enumeration.nextRecordId();
                    Object placeholder = null;
                    DataChunk chunk;
                    if (storeType == 0 )
                        chunk = readEntry(nextRecordId, true);
                    else
                        chunk = readEntry(nextRecordId, false);
                    if (chunk != null)
                        entriesByKey.put(chunk.label, chunk);
                }
            }
            closeStore();
            return;
        } catch (Exception ex) {
            closeAfterFailure();
            return;
        }
    }

    /**
     * Returns null if the record's bytes do not parse; an error from getRecord itself is passed to
     * the caller.
     */
    private DataChunk readEntry(int tag, boolean withData) throws Exception {
        byte[] record = store.getRecord(tag);
        Object placeholder = null;
        Object placeholder1 = null;
        DataChunk chunk = null;
        byte[] bytes = null;
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn;
            String name = (dataIn = new DataInputStream(byteIn)).readUTF();
            if (withData) {
                bytes = new byte[dataIn.readInt()];
                dataIn.readFully(bytes);
            }
            chunk = new DataChunk(tag, name, bytes);
            dataIn.close();
            byteIn.close();
        } catch (Exception ex) {
        }
        return chunk;
    }

    public final synchronized void putBytes(String key, byte[] value) {
        if(key == null || value == null )return;
        // A new key has no record yet, so its queued chunk carries Integer.MIN_VALUE instead of a
        // record id.
        int tag = 0x80000000;
        if (entriesByKey.containsKey(key))
            tag = ((DataChunk) entriesByKey.get(key)).tag;
        pendingWrites.addElement(new DataChunk(tag, key, value));
    }

    public final void putString(String key, String value) {
        // Written in UTF-8, the encoding getString reads.
        putBytes(key, Message.utf8(value));
    }

    public final void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    private void openStore() throws Exception {
        switch (storeType) {
            case 0:
                store = RecordStore.openRecordStore("PRMS", true);
                break;

            case 1:
                store = RecordStore.openRecordStore("BRMS", true);
                break;
        }
        storeOpen = true;
    }

    private void closeStore() throws Exception {
        store.closeRecordStore();
        store = null;
        storeOpen = false;
    }

    /**
     * Deletes run before writes. Each write removes the key's old record after adding the new one,
     * because addRecord always assigns a new id.
     */
    public final synchronized void flush() {
        // Every queued delete and write goes to one open store; any exception closes it and stops
        // the rest of the flush.
        try {
            openStore();
            // Each entry leaves its queue once done, so a failure leaves only the undone ones.
            while (!pendingDeletes.isEmpty()) {
                DataChunk chunk;
                if ((chunk = (DataChunk) pendingDeletes.elementAt(0)) != null) {
                    store.deleteRecord(chunk.tag);
                    // The deleted key leaves the cache as well, so getBytes no longer finds it.
                    entriesByKey.remove(chunk.label);
                    chunk.clear();
                }
                pendingDeletes.removeElementAt(0);
            }

            pendingDeletes.removeAllElements();
            while (!pendingWrites.isEmpty()) {
                DataChunk chunk = (DataChunk) pendingWrites.elementAt(0);
                String label = chunk.label;
                DataChunk old = (DataChunk) entriesByKey.get(label);
                writeEntry(chunk);
                // The old record goes only once the new one is stored, so a failed write keeps it.
                if (old != null && entriesByKey.get(label) != old)
                    store.deleteRecord(old.tag);
                chunk.clear();
                pendingWrites.removeElementAt(0);
            }

            pendingWrites.removeAllElements();
            closeStore();
            return;
        } catch (Exception exception) {
            closeAfterFailure();
            return;
        }
    }

    /**
     * Closes only if the store is open, and drops errors, so it can run from any failure path.
     */
    private void closeAfterFailure() {
        try {
            if (storeOpen)
                closeStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the entry as a new record and points entriesByKey at the new id. Any failure returns
     * before that put, so flush's identity check still finds the old chunk and keeps the old
     * record.
     */
    private void writeEntry(DataChunk chunk) {
        Object placeholder = null;
        Object placeholder1 = null;
        try {
            Object placeholder2 = null;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(byteOut)).writeUTF(chunk.label);
            dataOut.writeInt(chunk.size());
            dataOut.write(chunk.getData(), 0, chunk.size());
            byte[] bytes = byteOut.toByteArray();
            int addRecord = store.addRecord(bytes, 0, bytes.length);
            // Type 0 keeps the data in memory for getBytes; type 1 keeps only the new record id.
            if (storeType == 0)
                entriesByKey.put(chunk.label, new DataChunk(addRecord, chunk.label, chunk.getData()));
            else
                entriesByKey.put(chunk.label, new DataChunk(addRecord, chunk.label, null));
            chunk.clear();
            dataOut.close();
            byteOut.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
