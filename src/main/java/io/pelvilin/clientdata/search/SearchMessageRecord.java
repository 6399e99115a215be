/*
 * A search hit: the message's key, its receiving recipient's key and the message body.
 */
package io.pelvilin.clientdata.search;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

public record SearchMessageRecord(MessageKey key, RecipientKey receiverKey, String body) {}
