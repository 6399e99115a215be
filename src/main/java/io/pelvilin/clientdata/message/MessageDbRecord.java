/*
 * A message row as stored, including its quote fields, addressed by channel and send timestamp.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

public record MessageDbRecord(MessageKey key, RecipientKey receiverKey, UserKey senderKey, long dateSent, String body, boolean read,
        int expiresIn, long expireStarted, long quoteId, String quoteAuthor, String quoteText) {}
