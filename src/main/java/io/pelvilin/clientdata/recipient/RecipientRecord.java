/*
 * Holds a recipient's flags, expire timer, name, ACI, profile key and username.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientRecord(RecipientKey key, boolean isGroup, boolean blocked, int expireTimer, String name, String aci,
        byte[] profileKey, String username) {}
