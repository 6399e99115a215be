/*
 * Reads and writes rows of the thread table and turns each row into a ThreadDbRecord through map.
 * A thread can be found by its generated id or by the original hash given at creation, or listed
 * per channel in id order. In this class, status flags are the only value that changes after
 * creation.
 */
package io.pelvilin.clientdata.thread;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.MessageKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ThreadData {
    private final SqliteStorageBean db;

    public ThreadData(SqliteStorageBean db) {
        this.db = db;
    }

    /**
     * The channel key built from channel_id is also used for the first message key, whose
     * timestamp comes from first_message_ts. original_hash is stored but not read back into the
     * record.
     */
    private static ThreadDbRecord map(ResultSet rs) throws SQLException {
        ChannelKey channelKey = new ChannelKey(rs.getLong("channel_id"));
        return new ThreadDbRecord(new ThreadKey(rs.getLong("id")), channelKey, new MessageKey(channelKey, rs.getLong("first_message_ts")),
                rs.getInt("position"), rs.getInt("status_flags"));
    }

    /**
     * The channel key becomes its id and the first message key becomes its timestamp. The value
     * db.insert returns becomes the new ThreadKey.
     */
    public ThreadKey createThread(CreateThreadRequest r) {
        return new ThreadKey(db.insert("INSERT INTO thread (channel_id, first_message_ts, original_hash, position, status_flags) "
                + "VALUES (?, ?, ?, ?, ?)", r.channelKey().id(), r.firstMessageKey().timestamp(), r.originalHash(), r.position(),
                r.statusFlags()));
    }

    public ThreadDbRecord findByKey(ThreadKey key) {
        return db.queryOne("SELECT * FROM thread WHERE id = ?", ThreadData::map, key.id());
    }

    /**
     * The hash is the one passed in CreateThreadRequest.originalHash when the thread was created.
     */
    public ThreadDbRecord findByOriginalHash(byte[] hash) {
        return db.queryOne("SELECT * FROM thread WHERE original_hash = ?", ThreadData::map, hash);
    }

    public List<ThreadDbRecord> findByChannel(ChannelKey channelKey) {
        return db.query("SELECT * FROM thread WHERE channel_id = ? ORDER BY id", ThreadData::map, channelKey.id());
    }

    /**
     * Replaces the stored flags value as a whole; it does not merge with the old flags.
     */
    public void updateStatusFlags(ThreadKey key, int statusFlags) {
        db.update("UPDATE thread SET status_flags = ? WHERE id = ?", statusFlags, key.id());
    }
}
