/*
 * One author's emoji on one message, with the time it was set.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.user.UserKey;

public record CreateReactionRequest(MessageKey messageKey, UserKey authorKey, String emoji, long timestamp) {}
