/*
 * Row id of an attachment, as MessageData reads it back.
 */
package io.pelvilin.clientdata.attachment;

public record AttachmentKey(long id) {}
