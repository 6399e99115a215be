/*
 * Thread within a channel starting at its first message, with position, status flags and unread
 * count.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.thread.ThreadKey;

public record ThreadRecord(ThreadKey key, ChannelKey channelKey, MessageKey firstMessageKey, int position, int statusFlags, int unreadCount) {}
