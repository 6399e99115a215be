/*
 * Pairs a message key with the attachment records that belong to that message.
 */
package io.pelvilin.equation.attachment;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.MessageKey;

import java.util.List;

public record BackfillRequestUpdate(MessageKey messageKey, List<AttachmentRecord> attachments) {}
