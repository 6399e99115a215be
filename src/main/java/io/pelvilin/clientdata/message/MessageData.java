/*
 * Every message row is unique per channel and send timestamp. Attachments and reactions point at
 * their message through the same pair, stored as channel_id and message_ts. Reads turn rows into
 * MessageDbRecord through map, single-column changes go through set, and delete clears the message
 * and then both dependent tables.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.clientdata.user.UserKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Messages with their attachments and reactions, all addressed by the message key: channel and send timestamp. */
public class MessageData {
    /**
     * BY_KEY matches the message table's date_sent column and BY_MESSAGE matches the message_ts
     * column of attachment and reaction. Both start with a space so they can be appended to a
     * table name.
     */
    private static final String BY_KEY = " WHERE channel_id = ? AND date_sent = ?";
    private static final String BY_MESSAGE = " WHERE channel_id = ? AND message_ts = ?";

    private final SqliteStorageBean db;

    public MessageData(SqliteStorageBean db) {
        this.db = db;
    }

    /**
     * The key's timestamp and dateSent both come from date_sent. getLong and getInt give 0 for SQL
     * NULL, so a message without a quote reads back with quoteId 0.
     */
    private static MessageDbRecord map(ResultSet rs) throws SQLException {
        return new MessageDbRecord(new MessageKey(new ChannelKey(rs.getLong("channel_id")), rs.getLong("date_sent")),
                new RecipientKey(rs.getLong("receiver_id")), new UserKey(rs.getLong("sender_id")), rs.getLong("date_sent"),
                rs.getString("body"), rs.getBoolean("read"), rs.getInt("expires_in"), rs.getLong("expire_started"),
                rs.getLong("quote_id"), rs.getString("quote_author"), rs.getString("quote_text"));
    }

    public void insert(MessageDbRecord m) {
        // UNIQUE (channel_id, date_sent) makes a second insert with the same key fail, and run
        // turns that failure into an IllegalStateException. thread_id is left null until
        // updateThread sets it.
        db.update("INSERT INTO message (channel_id, receiver_id, sender_id, date_sent, body, read, expires_in, expire_started, "
                + "quote_id, quote_author, quote_text) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", m.key().channelKey().id(),
                m.receiverKey().id(), m.senderKey().id(), m.dateSent(), m.body(), m.read(), m.expiresIn(), m.expireStarted(),
                m.quoteId(), m.quoteAuthor(), m.quoteText());
    }

    public MessageDbRecord findByKey(MessageKey key) {
        // Null when no message has that key.
        return db.queryOne("SELECT * FROM message" + BY_KEY, MessageData::map, key.channelKey().id(), key.timestamp());
    }

    /** Oldest first; a negative len means all. */
    public List<MessageDbRecord> findByChannel(ChannelKey channelKey, long from, int len) {
        // len binds to LIMIT and from to OFFSET, so from = 40 and len = 20 give the 41st to 60th
        // oldest messages.
        return db.query("SELECT * FROM message WHERE channel_id = ? ORDER BY date_sent LIMIT ? OFFSET ?", MessageData::map,
                channelKey.id(), len, from);
    }

    public MessageDbRecord getByFromRecipientKeyAndDateSent(RecipientKey sender, long dateSent) {
        // Matches across all channels; if several rows share sender and time, the first one
        // returned wins.
        return db.queryOne("SELECT * FROM message WHERE sender_id = ? AND date_sent = ?", MessageData::map, sender.id(), dateSent);
    }

    public List<MessageDbRecord> findUnreadUpTo(ChannelKey channelKey, long timestamp) {
        // Includes messages at exactly the given timestamp, oldest first.
        return db.query("SELECT * FROM message WHERE channel_id = ? AND read = 0 AND date_sent <= ? ORDER BY date_sent",
                MessageData::map, channelKey.id(), timestamp);
    }

    public long findNewestReadDateSent(ChannelKey channelKey) {
        // max over no rows is SQL NULL, which getLong reads as 0, so a channel with no read
        // messages gives 0. The aggregate always returns a row, so queryOne never hands back null
        // to unbox here.
        return db.queryOne("SELECT max(date_sent) FROM message WHERE channel_id = ? AND read = 1", rs -> rs.getLong(1), channelKey.id());
    }

    public List<MessageDbRecord> findExpiring() {
        // Only messages with a timer whose countdown has started.
        return db.query("SELECT * FROM message WHERE expires_in > 0 AND expire_started > 0", MessageData::map);
    }

    /** A null recipient key searches every channel. */
    public List<SearchMessageRecord> search(String term, RecipientKey recipientKey) {
        Long id = recipientKey == null ? null : recipientKey.id();
        // The id is bound twice. When it is null, "? IS NULL" is true and every message matches;
        // for key 5, only messages with receiver_id 5 are kept.
        return db.query("SELECT * FROM message WHERE instr(body, ?) > 0 AND (? IS NULL OR receiver_id = ?) ORDER BY date_sent",
                rs -> new SearchMessageRecord(map(rs).key(), new RecipientKey(rs.getLong("receiver_id")), rs.getString("body")),
                term, id, id);
    }

    /**
     * This method and the next three each change one column of the row with this key through set;
     * an unknown key changes nothing.
     */
    public void markRead(MessageKey key, boolean read) {
        set("read", read, key);
    }

    public void updateBody(MessageKey key, String body) {
        set("body", body, key);
    }

    public void updateExpireStarted(MessageKey key, long expireStarted) {
        set("expire_started", expireStarted, key);
    }

    public void updateThread(MessageKey key, ThreadKey threadKey) {
        set("thread_id", threadKey.id(), key);
    }

    public int countUnreadMessagesByThread(ThreadKey threadKey) {
        // Messages never given a thread have a null thread_id and are not counted.
        return db.queryOne("SELECT count(*) FROM message WHERE thread_id = ? AND read = 0", rs -> rs.getInt(1), threadKey.id());
    }

    public void delete(MessageKey key) {
        // Deletes the message row, then the attachments and reactions that carry the same channel
        // and timestamp, as three separate statements.
        db.update("DELETE FROM message" + BY_KEY, key.channelKey().id(), key.timestamp());
        deleteAttachments(key);
        db.update("DELETE FROM reaction" + BY_MESSAGE, key.channelKey().id(), key.timestamp());
    }

    public void insertAttachment(AttachmentRecord a) {
        db.update("INSERT INTO attachment (channel_id, message_ts, content_type, file_name, size, cdn_key) VALUES (?, ?, ?, ?, ?, ?)",
                a.messageKey().channelKey().id(), a.messageKey().timestamp(), a.contentType(), a.fileName(), a.size(), a.cdnKey());
    }

    public List<AttachmentRecord> findAttachments(MessageKey key) {
        // Ordered by row id, which is insertion order. The given key is copied into each record
        // instead of being read back.
        return db.query("SELECT * FROM attachment" + BY_MESSAGE + " ORDER BY id", rs -> new AttachmentRecord(
                new AttachmentKey(rs.getLong("id")), key, rs.getString("content_type"), rs.getString("file_name"), rs.getLong("size"),
                rs.getString("cdn_key")), key.channelKey().id(), key.timestamp());
    }

    public void deleteAttachments(MessageKey key) {
        db.update("DELETE FROM attachment" + BY_MESSAGE, key.channelKey().id(), key.timestamp());
    }

    public void setReaction(CreateReactionRequest r) {
        // The reaction's primary key is channel, message timestamp and author, so each author
        // keeps at most one reaction per message and a new emoji replaces the old one.
        db.update("INSERT OR REPLACE INTO reaction (channel_id, message_ts, author_id, emoji, timestamp) VALUES (?, ?, ?, ?, ?)",
                r.messageKey().channelKey().id(), r.messageKey().timestamp(), r.authorKey().id(), r.emoji(), r.timestamp());
    }

    public void removeReaction(MessageKey key, UserKey author) {
        // Removes only this author's reaction.
        db.update("DELETE FROM reaction" + BY_MESSAGE + " AND author_id = ?", key.channelKey().id(), key.timestamp(), author.id());
    }

    public List<CreateReactionRequest> findReactions(MessageKey key) {
        return db.query("SELECT * FROM reaction" + BY_MESSAGE + " ORDER BY timestamp", rs -> new CreateReactionRequest(key,
                new UserKey(rs.getLong("author_id")), rs.getString("emoji"), rs.getLong("timestamp")), key.channelKey().id(), key.timestamp());
    }

    private void set(String column, Object value, MessageKey key) {
        // The column name is spliced into the SQL text, so only fixed column names from this class
        // may be passed. The value binds first, then the channel id, then the timestamp.
        db.update("UPDATE message SET " + column + " = ?" + BY_KEY, value, key.channelKey().id(), key.timestamp());
    }
}
