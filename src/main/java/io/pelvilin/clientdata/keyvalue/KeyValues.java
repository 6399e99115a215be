/*
 * Base for typed views over the key_value table: put inserts or replaces one entry, and the
 * getters read it back.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;

abstract class KeyValues {
    private final SqliteStorageBean db;

    KeyValues(SqliteStorageBean db) {
        this.db = db;
    }

    void put(String key, Object value) {
        db.update("INSERT OR REPLACE INTO key_value (key, value) VALUES (?, ?)", key, value);
    }

    /**
     * Null when the key has no entry; getString behaves the same.
     */
    byte[] getBytes(String key) {
        return db.queryOne("SELECT value FROM key_value WHERE key = ?", rs -> rs.getBytes(1), key);
    }

    String getString(String key) {
        return db.queryOne("SELECT value FROM key_value WHERE key = ?", rs -> rs.getString(1), key);
    }
}
