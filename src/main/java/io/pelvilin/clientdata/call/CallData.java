/*
 * Keeps the call log in one table keyed by call id. store writes or overwrites entries, and
 * findAll returns every entry newest first.
 */
package io.pelvilin.clientdata.call;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.call.CallRecord;

import java.util.List;

public class CallData {
    private final SqliteStorageBean db;

    public CallData(SqliteStorageBean db) {
        this.db = db;
    }

    public void store(CallRecord c) {
        // INSERT OR REPLACE means that storing a record with an existing call id overwrites that
        // row.
        db.update("INSERT OR REPLACE INTO call_log (call_id, recipient_id, type, direction, event, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
                c.callId(), c.recipientKey().id(), c.type(), c.direction(), c.event(), c.timestamp());
    }

    public void delete(long callId) {
        db.update("DELETE FROM call_log WHERE call_id = ?", callId);
    }

    public void deleteUpTo(long timestamp) {
        // Inclusive: deleteUpTo(100) also removes an entry stamped exactly 100.
        db.update("DELETE FROM call_log WHERE timestamp <= ?", timestamp);
    }

    public List<CallRecord> findAll() {
        // Ordered by timestamp, descending.
        return db.query("SELECT * FROM call_log ORDER BY timestamp DESC", rs -> new CallRecord(rs.getLong("call_id"),
                new RecipientKey(rs.getLong("recipient_id")), rs.getString("type"), rs.getString("direction"), rs.getString("event"),
                rs.getLong("timestamp")));
    }
}
