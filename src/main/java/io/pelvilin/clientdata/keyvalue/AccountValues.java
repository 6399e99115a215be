/*
 * Typed accessors for this account's entries in the shared key_value table, each stored under a
 * fixed key name.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;

public class AccountValues extends KeyValues {
    public AccountValues(SqliteStorageBean db) {
        super(db);
    }

    public String getAci() { return getString("aci"); }
    public void setAci(String aci) { put("aci", aci); }
    public void setNumber(String number) { put("number", number); }
    public void setMasterKey(byte[] masterKey) { put("master_key", masterKey); }
    public void setDeviceName(String name) { put("device_name", name); }
    public byte[] getIdentityKeyPair() { return getBytes("identity_key_pair"); }
    public void setIdentityKeyPair(byte[] keyPair) { put("identity_key_pair", keyPair); }

    /** 0 until this device is linked. */
    public int getDeviceId() {
        String id = getString("device_id");
        // device_id is written as an int but read back as text and parsed, so an absent entry
        // yields 0.
        return id == null ? 0 : Integer.parseInt(id);
    }

    public void setDeviceId(int id) { put("device_id", id); }

    public void setUsernameLink(UsernameLink link) {
        // The two parts are kept under separate keys, with the server id stored as its UUID
        // string.
        put("username_link_entropy", link.entropy());
        put("username_link_server_id", link.serverId().toString());
    }
}
