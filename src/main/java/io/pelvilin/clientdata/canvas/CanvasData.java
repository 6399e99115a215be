/*
 * Stores canvases per channel, each with a content string and a gid counter that every update
 * raises by one.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;

public class CanvasData {
    private final SqliteStorageBean db;

    public CanvasData(SqliteStorageBean db) {
        this.db = db;
    }

    public CanvasDbRecord findByKey(CanvasKey key) {
        // Null when no canvas has that id.
        return db.queryOne("SELECT * FROM canvas WHERE id = ?", rs -> new CanvasDbRecord(key, new ChannelKey(rs.getLong("channel_id")),
                rs.getString("uuid"), rs.getString("content"), rs.getLong("gid")), key.id());
    }

    public CanvasKey insert(ChannelKey channelKey, String uuid) {
        // A new canvas starts with empty content and gid 0; the returned key wraps the new row id.
        return new CanvasKey(db.insert("INSERT INTO canvas (channel_id, uuid, content, gid) VALUES (?, ?, '', 0)", channelKey.id(), uuid));
    }

    public void update(CanvasKey key, String content) {
        // gid rises by one per call, so after two updates it is 2. An unknown key changes no row
        // and raises nothing.
        db.update("UPDATE canvas SET content = ?, gid = gid + 1 WHERE id = ?", content, key.id());
    }
}
