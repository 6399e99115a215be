/*
 * Pairs a channel with its draft text.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.channel.ChannelKey;

public record DraftRecord(ChannelKey channelKey, String text) {}
