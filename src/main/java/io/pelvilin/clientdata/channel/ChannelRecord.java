/*
 * A channel as listed, with its recipient's name and unread count.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.RecipientKey;

public record ChannelRecord(ChannelKey key, RecipientKey recipientKey, String name, long lastRead, int unreadCount) {}
