/*
 * Entropy bytes and server UUID, stored by AccountValues under two keys.
 */
package io.pelvilin.clientdata.keyvalue;

import java.util.UUID;

public record UsernameLink(byte[] entropy, UUID serverId) {}
