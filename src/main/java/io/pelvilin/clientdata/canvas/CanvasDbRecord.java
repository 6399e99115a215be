/*
 * A canvas row as read back by CanvasData, with its update counter.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.channel.ChannelKey;

public record CanvasDbRecord(CanvasKey key, ChannelKey channelKey, String uuid, String content, long gid) {}
