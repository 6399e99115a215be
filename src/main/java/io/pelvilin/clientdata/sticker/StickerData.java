/*
 * Stores sticker packs and their stickers in two tables linked by pack id, and reads them back
 * grouped by pack in title order. Installing a pack replaces any pack that has the same id.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.SqliteStorageBean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StickerData {
    private final SqliteStorageBean db;

    public StickerData(SqliteStorageBean db) {
        this.db = db;
    }

    /**
     * Removing first means a reinstall replaces the pack and its stickers rather than adding rows
     * beside the old ones. Each map entry becomes one sticker row.
     */
    public void installPack(StickerPackRecord pack, Map<Integer, String> emojiById) {
        removePack(pack.packId());
        db.update("INSERT INTO sticker_pack (pack_id, pack_key, title) VALUES (?, ?, ?)", pack.packId(), pack.packKey(), pack.title());
        emojiById.forEach((id, emoji) -> db.update("INSERT INTO sticker (pack_id, sticker_id, emoji) VALUES (?, ?, ?)", pack.packId(), id, emoji));
    }

    public void removePack(byte[] packId) {
        db.update("DELETE FROM sticker WHERE pack_id = ?", packId);
        db.update("DELETE FROM sticker_pack WHERE pack_id = ?", packId);
    }

    public Map<StickerPackRecord, List<StickerRecord>> findAll() {
        // LinkedHashMap keeps the packs in title order. The keys are records with byte-array
        // fields, and equals compares those arrays by reference, so each pack read here is a
        // distinct key.
        Map<StickerPackRecord, List<StickerRecord>> answer = new LinkedHashMap<>();
        for (StickerPackRecord pack : db.query("SELECT * FROM sticker_pack ORDER BY title", rs -> new StickerPackRecord(
                rs.getBytes("pack_id"), rs.getBytes("pack_key"), rs.getString("title")))) {
            // Runs one sticker query per pack, with the stickers ordered by sticker id.
            answer.put(pack, db.query("SELECT * FROM sticker WHERE pack_id = ? ORDER BY sticker_id", rs -> new StickerRecord(
                    rs.getInt("sticker_id"), rs.getString("emoji")), pack.packId()));
        }
        return answer;
    }
}
