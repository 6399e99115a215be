/*
 * One attachment row, tied to its message by channel key and send timestamp.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.message.MessageKey;

public record AttachmentRecord(AttachmentKey key, MessageKey messageKey, String contentType, String fileName, long size, String cdnKey) {}
