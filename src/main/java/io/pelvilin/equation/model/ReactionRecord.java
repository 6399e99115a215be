/*
 * One user's emoji reaction to a message, with its timestamp.
 */
package io.pelvilin.equation.model;

import io.pelvilin.equation.user.UserRecord;

public record ReactionRecord(UserRecord author, String emoji, long timestamp) {}
