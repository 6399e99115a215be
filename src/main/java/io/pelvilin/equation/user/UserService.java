/*
 * Maps recipient rows to UserRecords, skipping group rows, and finds or creates users by key or
 * service id. A UserKey and its RecipientKey share the same id number, which is how
 * getUserByUserKey converts between them.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.signal.libsignal.protocol.ServiceId;

public class UserService {
    private final RecipientData recipients;

    public UserService(SqliteStorageBean storageBean) {
        this.recipients = storageBean.getRecipientData();
    }

    /** ACIs travel as plain UUID strings. */
    public static ServiceId.Aci aci(String uuid) {
        // A malformed string makes UUID.fromString throw an IllegalArgumentException.
        return new ServiceId.Aci(UUID.fromString(uuid));
    }

    public UserRecord getUserByUserKey(UserKey key) {
        return getUserByRecipientKey(new RecipientKey(key.id()));
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        return toUser(recipients.findByKey(key));
    }

    /** The user of that service id, created when it is not known yet. */
    public synchronized UserRecord getUserByServiceId(ServiceId id) {
        return getOptionalUserByServiceId(id).orElseGet(() -> getUserByRecipientKey(recipients.insertUser(id.getRawUUID().toString())));
    }

    public Optional<UserRecord> getOptionalUserByServiceId(ServiceId id) {
        return Optional.ofNullable(toUser(recipients.findByAci(id.getRawUUID().toString())));
    }

    public List<UserRecord> getAllUsers() {
        // Group rows map to null and are filtered out, so only users remain.
        return recipients.findUsers().stream().map(UserService::toUser).filter(Objects::nonNull).toList();
    }

    private static UserRecord toUser(RecipientRecord r) {
        // A missing row and a group row both give null, so a group's recipient key yields no user.
        return r == null || r.isGroup() ? null
                : new UserRecord(new UserKey(r.key().id()), r, aci(r.aci()), r.profileKey(), r.name(), r.username());
    }
}
