/*
 * Carries the new text for a draft update.
 */
package io.pelvilin.clientdata.draft;

public record UpdateDraftRequest(String text) {}
