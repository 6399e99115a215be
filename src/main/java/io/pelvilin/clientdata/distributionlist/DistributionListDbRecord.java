/*
 * A distribution list as read back, with members unpacked into recipient keys.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.Set;

public record DistributionListDbRecord(long id, String name, Set<RecipientKey> members) {}
