/*
 * Wraps a channel's row id, used to address messages and drafts.
 */
package io.pelvilin.clientdata.channel;

public record ChannelKey(long id) {}
