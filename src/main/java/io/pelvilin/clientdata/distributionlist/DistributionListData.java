/*
 * Stores distribution lists, packing their members into one comma-separated text column of
 * recipient ids.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class DistributionListData {
    private final SqliteStorageBean db;

    public DistributionListData(SqliteStorageBean db) {
        this.db = db;
    }

    public long insert(String name, Set<RecipientKey> members) {
        // Joins the ids in the set's iteration order, so {3, 7} may be stored as "3,7"; an empty
        // set stores an empty string.
        return db.insert("INSERT INTO distribution_list (name, members) VALUES (?, ?)", name,
                members.stream().map(k -> String.valueOf(k.id())).collect(Collectors.joining(",")));
    }

    public DistributionListDbRecord findById(long id) {
        // Splitting "" gives one empty piece, which the filter drops, so an empty list reads back
        // as an empty set. Null when no row has that id.
        return db.queryOne("SELECT * FROM distribution_list WHERE id = ?", rs -> new DistributionListDbRecord(id, rs.getString("name"),
                Arrays.stream(rs.getString("members").split(",")).filter(s -> !s.isEmpty())
                        .map(s -> new RecipientKey(Long.parseLong(s))).collect(Collectors.toSet())), id);
    }
}
