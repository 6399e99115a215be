/*
 * Finds group records in recipient data by recipient id, master key or group identifier, and
 * stores groups learned from the storage service. storeGroup inserts or updates, keyed by master
 * key, and returns the row as re-read from storage.
 */
package io.pelvilin.equation.groups;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.List;

import stubs.SignalServer;

public class GroupService {
    private final RecipientData recipients;

    public GroupService(SqliteStorageBean storageBean) {
        this.recipients = storageBean.getRecipientData();
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey key) {
        return recipients.findGroup("id", key.id());
    }

    public GroupRecord getGroupByMasterKey(byte[] masterKey) {
        return recipients.findGroup("master_key", masterKey);
    }

    public GroupRecord getGroupByGroupIdentifier(byte[] groupId) {
        return recipients.findGroup("group_id", groupId);
    }

    public List<GroupRecord> getAllGroups() {
        return recipients.findGroups();
    }

    /** Stores a group record of the storage service, or updates the known group with its master key. */
    public synchronized GroupRecord storeGroup(SignalServer.Group g) {
        // Members are stored as one comma-joined ACI string; an empty member list gives an empty
        // string.
        String members = String.join(",", g.memberAcis());
        GroupRecord known = getGroupByMasterKey(g.masterKey());
        if (known == null) {
            // A temporary record with a null recipient and no members exists only to derive the
            // group identifier from the master key.
            byte[] groupId = new GroupRecord(null, g.masterKey(), g.title(), List.of()).getGroupIdentifier().serialize();
            recipients.insertGroup(g.masterKey(), groupId, g.title(), members);
        } else {
            // On update, only the title and members change; the master key and group id stay.
            recipients.updateGroup(known.recipient().key(), g.title(), members);
        }
        // Re-reading returns the stored state, including the recipient key of a newly inserted
        // group.
        return getGroupByMasterKey(g.masterKey());
    }
}
