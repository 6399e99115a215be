package io.pelvilin.clientdata.user;

/** Holds the same id as the user's RecipientKey. */
public record UserKey(long id) {}
