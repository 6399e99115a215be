/*
 * Users and groups share the recipient table and are told apart by is_group. A group keeps its
 * title in name and its members as comma-separated ACI strings in members. map builds the common
 * RecipientRecord, and mapGroup adds the group fields on top of it. Both insert methods create the
 * recipient row first and only then its channel row.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.signal.libsignal.protocol.ServiceId;

/** Users and groups, one row each; every recipient gets its channel when it is inserted. */
public class RecipientData {
    private final SqliteStorageBean db;

    public RecipientData(SqliteStorageBean db) {
        this.db = db;
    }

    /**
     * Reads the columns shared by users and groups; mapGroup calls it for group rows.
     */
    static RecipientRecord map(ResultSet rs) throws SQLException {
        return new RecipientRecord(new RecipientKey(rs.getLong("id")), rs.getBoolean("is_group"), rs.getBoolean("blocked"),
                rs.getInt("expire_timer"), rs.getString("name"), rs.getString("aci"), rs.getBytes("profile_key"), rs.getString("username"));
    }

    static GroupRecord mapGroup(ResultSet rs) throws SQLException {
        // members must be non-null for a group row. An empty string gives no members; otherwise
        // each comma-separated piece must parse as a UUID.
        String members = rs.getString("members");
        List<ServiceId.Aci> acis = members.isEmpty() ? List.of()
                : Arrays.stream(members.split(",")).map(s -> new ServiceId.Aci(UUID.fromString(s))).toList();
        return new GroupRecord(map(rs), rs.getBytes("master_key"), rs.getString("name"), acis);
    }

    public RecipientRecord findByKey(RecipientKey key) {
        return db.queryOne("SELECT * FROM recipient WHERE id = ?", RecipientData::map, key.id());
    }

    public RecipientRecord findByAci(String aci) {
        // aci is UNIQUE, so at most one row matches; null when none does.
        return db.queryOne("SELECT * FROM recipient WHERE aci = ?", RecipientData::map, aci);
    }

    public List<RecipientRecord> findUsers() {
        return db.query("SELECT * FROM recipient WHERE is_group = 0 ORDER BY id", RecipientData::map);
    }

    public RecipientKey insertUser(String aci) {
        // Only aci is set, and the other columns take their defaults or null. A duplicate aci
        // violates the UNIQUE constraint and throws before any channel is created.
        return withChannel(db.insert("INSERT INTO recipient (aci) VALUES (?)", aci));
    }

    /** column is one of id, master_key, group_id. */
    public GroupRecord findGroup(String column, Object value) {
        // The column name is spliced in while the value is bound. master_key is UNIQUE, so a
        // lookup by it finds at most one group.
        return db.queryOne("SELECT * FROM recipient WHERE is_group = 1 AND " + column + " = ?", RecipientData::mapGroup, value);
    }

    public List<GroupRecord> findGroups() {
        return db.query("SELECT * FROM recipient WHERE is_group = 1 ORDER BY id", RecipientData::mapGroup);
    }

    public RecipientKey insertGroup(byte[] masterKey, byte[] groupId, String title, String members) {
        // members arrives already joined, in the form mapGroup splits. A repeated master key fails
        // the UNIQUE constraint before the channel insert runs.
        return withChannel(db.insert("INSERT INTO recipient (is_group, master_key, group_id, name, members) VALUES (1, ?, ?, ?, ?)",
                masterKey, groupId, title, members));
    }

    public void updateGroup(RecipientKey key, String title, String members) {
        // Replaces title and members together, without checking is_group.
        db.update("UPDATE recipient SET name = ?, members = ? WHERE id = ?", title, members, key.id());
    }

    public void setBlocked(RecipientKey key, boolean blocked) {
        db.update("UPDATE recipient SET blocked = ? WHERE id = ?", blocked, key.id());
    }

    public void setProfile(RecipientKey key, byte[] profileKey, String name) {
        // Profile key and name are always written together, so passing null for either one clears
        // it.
        db.update("UPDATE recipient SET profile_key = ?, name = ? WHERE id = ?", profileKey, name, key.id());
    }

    public void setUsername(RecipientKey key, String username) {
        db.update("UPDATE recipient SET username = ? WHERE id = ?", username, key.id());
    }

    public void setExpireTimer(RecipientKey key, int seconds) {
        db.update("UPDATE recipient SET expire_timer = ? WHERE id = ?", seconds, key.id());
    }

    private RecipientKey withChannel(long id) {
        // recipient_id is UNIQUE in channel, so a recipient can have at most one channel.
        db.update("INSERT INTO channel (recipient_id) VALUES (?)", id);
        return new RecipientKey(id);
    }
}
