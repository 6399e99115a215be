/*
 * Addresses a message by its channel and send timestamp.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.channel.ChannelKey;

public record MessageKey(ChannelKey channelKey, long timestamp) {}
