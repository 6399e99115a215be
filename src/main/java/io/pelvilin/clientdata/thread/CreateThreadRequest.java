/*
 * Values that ThreadData.createThread writes into a new thread row, with the keys reduced to an id
 * and a timestamp.
 */
package io.pelvilin.clientdata.thread;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.MessageKey;

public record CreateThreadRequest(ChannelKey channelKey, MessageKey firstMessageKey, byte[] originalHash, int position, int statusFlags) {}
