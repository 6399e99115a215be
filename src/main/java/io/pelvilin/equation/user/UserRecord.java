/*
 * A user as the client sees it: keys, backing recipient row, ACI, profile key, name and username.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;

import org.signal.libsignal.protocol.ServiceId;

public record UserRecord(UserKey key, RecipientRecord recipient, ServiceId.Aci aci, byte[] profileKey, String name, String username) {}
