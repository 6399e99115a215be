/*
 * Converts stored message rows to MessageRecords for the client, stores sent and received data
 * messages with their attachments, and deletes messages. Storing and editing end in notifyChanged,
 * which reads the row again and passes it to the wave client; storing our own timed message also
 * starts the collector.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;

import java.util.List;

import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;

public class MessageService {
    private final EquationManager equation;
    private final MessageData messages;

    public MessageService(EquationManager equation) {
        this.equation = equation;
        this.messages = equation.getSqliteStorageBean().getMessageData();
    }

    public MessageDbRecord findByMessageKey(MessageKey key) {
        return messages.findByKey(key);
    }

    public void markRead(MessageKey key, boolean read) {
        messages.markRead(key, read);
    }

    /**
     * A null row gives null; the sender is resolved through the user service.
     */
    public MessageRecord toRecord(MessageDbRecord m) {
        return m == null ? null : new MessageRecord(m.key(), m.receiverKey(), equation.getUserService().getUserByUserKey(m.senderKey()),
                m.dateSent(), m.body(), m.read(), m.expiresIn(), m.expireStarted());
    }

    public MessageRecord getMessageRecord(MessageKey key) {
        return toRecord(messages.findByKey(key));
    }

    /**
     * Stores a data message in the destination's channel. Our own messages are stored read, their timer started; others
     * unread, their timer waiting for the read.
     */
    public MessageRecord store(RecipientRecord destination, UserRecord sender, DataMessage dm) {
        // A message is ours when the sender's ACI string equals the account's ACI.
        boolean mine = sender.recipient().aci().equals(equation.getSqliteStorageBean().account().getAci());
        // The key is the destination's channel plus the sender's timestamp, so both sides key the
        // same message alike.
        MessageKey key = new MessageKey(equation.getSqliteStorageBean().getChannelData().findByRecipientKey(destination.key()), dm.getTimestamp());
        // The timer starts now only for our own message with a positive timer; otherwise 0 means
        // not started.
        long expireStarted = mine && dm.getExpireTimer() > 0 ? System.currentTimeMillis() : 0;
        DataMessage.Quote q = dm.getQuote();
        // A sticker is stored as its emoji instead of the body. The read flag equals mine. The
        // quote id reads 0 without a quote, while the quote author and text become null.
        messages.insert(new MessageDbRecord(key, destination.key(), sender.key(), dm.getTimestamp(),
                dm.hasSticker() ? dm.getSticker().getEmoji() : dm.getBody(), mine, dm.getExpireTimer(), expireStarted, q.getId(),
                dm.hasQuote() ? q.getAuthorAci() : null, dm.hasQuote() ? q.getText() : null));
        storeAttachments(key, dm.getAttachmentsList());
        // Only a started timer needs the collector to schedule its expiry.
        if (expireStarted > 0) {
            equation.getMessageCollector().trigger();
        }
        return notifyChanged(key);
    }

    public void storeAttachments(MessageKey key, List<AttachmentPointer> pointers) {
        for (AttachmentPointer p : pointers) {
            // One row per pointer, in list order, with a null id.
            messages.insertAttachment(new AttachmentRecord(null, key, p.getContentType(), p.getFileName(), p.getSize(), p.getCdnKey()));
        }
    }

    public MessageRecord notifyChanged(MessageKey key) {
        // An unknown key gives a null record, and the client receives that null.
        MessageRecord record = getMessageRecord(key);
        equation.getWaveClient().gotMessage(record);
        return record;
    }

    /** Removes the message with its attachments and reactions; an unknown key changes nothing. */
    public void delete(MessageKey key) {
        // Checking first means the client only hears of deletions of rows that existed.
        if (messages.findByKey(key) != null) {
            messages.delete(key);
            equation.getWaveClient().messageDeleted(key);
        }
    }
}
