/*
 * Keeps the storage key as serialized bytes in the key_value table.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;

import org.whispersystems.signalservice.api.storage.StorageKey;

public class StorageValues extends KeyValues {
    public StorageValues(SqliteStorageBean db) {
        super(db);
    }

    /** null until the master key is known. */
    public StorageKey getStorageKey() {
        byte[] key = getBytes("storage_key");
        // An absent entry gives null instead of a key.
        return key == null ? null : new StorageKey(key);
    }

    /**
     * Stores the key's serialized form, which getStorageKey passes back to the StorageKey
     * constructor.
     */
    public void setStorageKey(StorageKey key) { put("storage_key", key.serialize()); }
}
