/*
 * Reads and updates channel rows, one per recipient, each joined to its recipient's name and given
 * a live count of unread messages. Every lookup and list shares one SELECT prefix and one row
 * mapper, so each ChannelRecord is built the same way.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ChannelData {
    /**
     * The unread count is recomputed on every read by counting the channel's messages with read =
     * 0. The prefix ends in a space so callers can append a WHERE or ORDER BY clause.
     */
    private static final String SELECT = "SELECT c.id, c.recipient_id, r.name, c.last_read, "
            + "(SELECT count(*) FROM message m WHERE m.channel_id = c.id AND m.read = 0) AS unread "
            + "FROM channel c JOIN recipient r ON r.id = c.recipient_id ";

    private final SqliteStorageBean db;

    public ChannelData(SqliteStorageBean db) {
        this.db = db;
    }

    private static ChannelRecord map(ResultSet rs) throws SQLException {
        return new ChannelRecord(new ChannelKey(rs.getLong("id")), new RecipientKey(rs.getLong("recipient_id")), rs.getString("name"),
                rs.getLong("last_read"), rs.getInt("unread"));
    }

    public ChannelKey findByRecipientKey(RecipientKey recipientKey) {
        // recipient_id is UNIQUE in channel, so at most one row matches; null when the recipient
        // has none.
        return db.queryOne("SELECT id FROM channel WHERE recipient_id = ?", rs -> new ChannelKey(rs.getLong(1)), recipientKey.id());
    }

    public ChannelRecord findByKey(ChannelKey key) {
        return db.queryOne(SELECT + "WHERE c.id = ?", ChannelData::map, key.id());
    }

    public List<ChannelRecord> findAll() {
        return db.query(SELECT + "ORDER BY c.id", ChannelData::map);
    }

    public List<ChannelRecord> search(String term, int from, int len) {
        // instr makes this a case-sensitive substring match, and a null name never matches.
        // Arguments bind in placeholder order term, len, from, so from = 20 and len = 10 return
        // the 21st to 30th matches by name.
        return db.query(SELECT + "WHERE instr(r.name, ?) > 0 ORDER BY r.name LIMIT ? OFFSET ?", ChannelData::map, term, len, from);
    }

    public void setLastRead(ChannelKey key, long lastRead) {
        // An unknown key updates no row and raises nothing.
        db.update("UPDATE channel SET last_read = ? WHERE id = ?", lastRead, key.id());
    }

    public String getDraft(ChannelKey key) {
        // Null both for an unknown channel and for a channel with no draft.
        return db.queryOne("SELECT draft FROM channel WHERE id = ?", rs -> rs.getString(1), key.id());
    }

    public void setDraft(ChannelKey key, String text) {
        db.update("UPDATE channel SET draft = ? WHERE id = ?", text, key.id());
    }
}
