/*
 * A thread row as ThreadData.map reads it, without the original hash.
 */
package io.pelvilin.clientdata.thread;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.MessageKey;

public record ThreadDbRecord(ThreadKey key, ChannelKey channelKey, MessageKey firstMessageKey, int position, int statusFlags) {}
