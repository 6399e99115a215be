/*
 * A group row from the recipient table, holding its master key, title and member ACIs, from which
 * the group identifier is derived.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;

import java.util.List;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

public record GroupRecord(RecipientRecord recipient, byte[] masterKey, String title, List<ServiceId.Aci> members) {
    /**
     * Derived anew on each call through GroupSecretParams; a master key that GroupMasterKey
     * rejects becomes an IllegalStateException. As masterKey is an array, the record's equals
     * compares it by reference.
     */
    public GroupIdentifier getGroupIdentifier() {
        try {
            return GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(masterKey)).getPublicParams().getGroupIdentifier();
        } catch (InvalidInputException e) {
            throw new IllegalStateException("Invalid group master key", e);
        }
    }
}
