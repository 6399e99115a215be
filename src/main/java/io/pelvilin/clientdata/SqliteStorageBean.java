/*
 * Opens one SQLite database file per account, creates any missing tables, and hands every data
 * class the same small JDBC layer. The data classes are built with this instance and call update,
 * insert, query and queryOne. All four go through run, which prepares the statement, binds the
 * arguments in order and wraps any SQLException in an IllegalStateException that carries the SQL.
 * Because run is synchronized, the one Connection serves a single statement at a time.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.distributionlist.DistributionListData;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.clientdata.keyvalue.StorageValues;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.sticker.StickerData;
import io.pelvilin.clientdata.thread.ThreadData;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One SQLite connection for the whole account, with the helpers that every data class uses.
 */
public class SqliteStorageBean {
    /**
     * Converts the row the ResultSet is currently on; query calls it once per row, after advancing
     * the cursor.
     */
    public interface Mapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * The work run performs on a statement once its parameters are bound.
     */
    private interface StatementCall<T> {
        T apply(PreparedStatement ps) throws SQLException;
    }

    /**
     * Table bodies only. The constructor prefixes each with CREATE TABLE IF NOT EXISTS, so a table
     * already in the file keeps its old columns when a definition here changes.
     */
    private static final String[] SCHEMA = {
        "recipient (id INTEGER PRIMARY KEY, is_group INTEGER DEFAULT 0, "
            + "blocked INTEGER DEFAULT 0, expire_timer INTEGER DEFAULT 0, name TEXT, aci TEXT UNIQUE, "
            + "profile_key BLOB, username TEXT, master_key BLOB UNIQUE, group_id BLOB, members TEXT)",
        "channel (id INTEGER PRIMARY KEY, recipient_id INTEGER UNIQUE, "
            + "last_read INTEGER DEFAULT 0, draft TEXT)",
        "message (id INTEGER PRIMARY KEY, channel_id INTEGER, receiver_id INTEGER, "
            + "sender_id INTEGER, date_sent INTEGER, body TEXT, read INTEGER, expires_in INTEGER, "
            + "expire_started INTEGER, thread_id INTEGER, quote_id INTEGER, quote_author TEXT, quote_text TEXT, "
            + "UNIQUE (channel_id, date_sent))",
        "attachment (id INTEGER PRIMARY KEY, channel_id INTEGER, message_ts INTEGER, "
            + "content_type TEXT, file_name TEXT, size INTEGER, cdn_key TEXT)",
        "reaction (channel_id INTEGER, message_ts INTEGER, author_id INTEGER, "
            + "emoji TEXT, timestamp INTEGER, PRIMARY KEY (channel_id, message_ts, author_id))",
        "thread (id INTEGER PRIMARY KEY, channel_id INTEGER, first_message_ts INTEGER, "
            + "original_hash BLOB, position INTEGER, status_flags INTEGER)",
        "sticker_pack (pack_id BLOB PRIMARY KEY, pack_key BLOB, title TEXT)",
        "sticker (pack_id BLOB, sticker_id INTEGER, emoji TEXT, "
            + "PRIMARY KEY (pack_id, sticker_id))",
        "canvas (id INTEGER PRIMARY KEY, channel_id INTEGER, uuid TEXT, content TEXT, "
            + "gid INTEGER)",
        "distribution_list (id INTEGER PRIMARY KEY, name TEXT, members TEXT)",
        "call_log (call_id INTEGER PRIMARY KEY, recipient_id INTEGER, type TEXT, direction TEXT, "
            + "event TEXT, timestamp INTEGER)",
        "key_value (key TEXT PRIMARY KEY, value BLOB)"};

    /**
     * Shared by every data object below; run's lock serializes the statements on it.
     */
    private final Connection connection;
    /**
     * These are created during construction, before the connection is opened, so their
     * constructors must not issue statements.
     */
    private final RecipientData recipientData = new RecipientData(this);
    private final ChannelData channelData = new ChannelData(this);
    private final MessageData messageData = new MessageData(this);
    private final ThreadData threadData = new ThreadData(this);
    private final StickerData stickerData = new StickerData(this);
    private final CanvasData canvasData = new CanvasData(this);
    private final CallData callData = new CallData(this);
    private final DistributionListData distributionListData = new DistributionListData(this);
    private final AccountValues account = new AccountValues(this);
    private final StorageValues storage = new StorageValues(this);

    public SqliteStorageBean(Path dbFile) {
        try {
            // Opens the file named by the path; SQLite creates the file if it does not exist.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
            try (Statement st = connection.createStatement()) {
                for (String sql : SCHEMA) {
                    st.execute("CREATE TABLE IF NOT EXISTS " + sql);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Can't open " + dbFile, e);
        }
    }

    /**
     * Returns the affected row count from executeUpdate.
     */
    public int update(String sql, Object... args) {
        return run(sql, args, PreparedStatement::executeUpdate);
    }

    public long insert(String sql, Object... args) {
        return run(sql, args, ps -> {
            ps.executeUpdate();
            // last_insert_rowid is tracked per connection. Since run holds the lock, no other
            // statement on this connection can run between the insert and this query, so the id
            // belongs to this insert.
            try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
                return rs.getLong(1);
            }
        });
    }

    /**
     * Returns an empty list when no row matches. The mapper comes before the varargs, so the SQL
     * arguments follow it.
     */
    public <T> List<T> query(String sql, Mapper<T> m, Object... args) {
        return run(sql, args, ps -> {
            List<T> answer = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    answer.add(m.map(rs));
                }
            }
            return answer;
        });
    }

    /**
     * Null when the query returns no rows, and any rows after the first are ignored. Aggregate
     * queries such as count or max always return one row, so they never yield null here.
     */
    public <T> T queryOne(String sql, Mapper<T> m, Object... args) {
        List<T> answer = query(sql, m, args);
        return answer.isEmpty() ? null : answer.get(0);
    }

    public void backup(Path target) {
        // SQLite's VACUUM INTO writes a compacted copy of the whole database to the target file,
        // which must not already exist or must be empty.
        update("VACUUM INTO ?", target.toString());
    }

    /**
     * Synchronized on this instance. Try-with-resources closes the statement, and with it any
     * result set, after call returns.
     */
    private synchronized <T> T run(String sql, Object[] args, StatementCall<T> call) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based, so args[0] binds the first ?; setObject lets the
                // driver pick the SQL type from the Java type.
                ps.setObject(i + 1, args[i]);
            }
            return call.apply(ps);
        } catch (SQLException e) {
            // Including the SQL text lets a failure be traced to its statement.
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public RecipientData getRecipientData() { return recipientData; }
    public ChannelData getChannelData() { return channelData; }
    public MessageData getMessageData() { return messageData; }
    public ThreadData getThreadData() { return threadData; }
    public StickerData getStickerData() { return stickerData; }
    public CanvasData getCanvasData() { return canvasData; }
    public CallData getCallData() { return callData; }
    public DistributionListData getDistributionListData() { return distributionListData; }
    public AccountValues account() { return account; }
    public StorageValues storage() { return storage; }
}
