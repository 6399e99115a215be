package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.channel.ChannelKey;

/** A message is known by its channel and its send timestamp. */
public record MessageKey(ChannelKey channelKey, long timestamp) {}
