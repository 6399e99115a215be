package io.pelvilin.clientdata.recipient;

/**
 * Wraps a recipient's row id; users and groups share this id space.
 */
public record RecipientKey(long id) {}
