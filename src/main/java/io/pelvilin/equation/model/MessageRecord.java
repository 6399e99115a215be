/*
 * Stored message as the client sees it, sender resolved to a user; expiresIn is in seconds, and
 * expireStarted in milliseconds or 0 until started.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.user.UserRecord;

public record MessageRecord(MessageKey key, RecipientKey receiverKey, UserRecord sender, long dateSent, String body, boolean read,
        int expiresIn, long expireStarted) {}
