/*
 * Uploads outgoing attachment files to the server and turns each one into a pointer for a data
 * message. It also applies attachment backfill responses to stored messages. Listeners registered
 * by message key wait in a concurrent map until processBackfillResponse finds that message, swaps
 * its attachments, and then removes and calls the listener. Store and service access goes through
 * the EquationManager given at construction.
 */
package io.pelvilin.equation.attachment;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.AttachmentBackfillResponse;

import stubs.SignalServer;

public class AttachmentService {
    private static final Logger LOG = Logger.getLogger(AttachmentService.class.getName());

    private final EquationManager equation;
    private final SignalServer server;
    /**
     * Holds at most one listener per message key, so adding another for the same key replaces the
     * earlier one.
     */
    private final Map<MessageKey, Consumer<BackfillRequestUpdate>> backfillListeners = new ConcurrentHashMap<>();

    public AttachmentService(EquationManager equation, SignalServer server) {
        this.equation = equation;
        this.server = server;
    }

    public List<AttachmentPointer> upload(List<Attachment> attachments) throws IOException {
        List<AttachmentPointer> pointers = new ArrayList<>();
        // Each file is read whole into memory and uploaded. Its pointer keeps the returned CDN
        // key, the content type, the byte count as size and the last path element as the file
        // name, in input order. An empty list gives an empty result. An IOException on any file
        // stops the loop after earlier files were already uploaded, and no list is returned.
        for (Attachment a : attachments) {
            byte[] data = Files.readAllBytes(a.file());
            pointers.add(AttachmentPointer.newBuilder().setCdnKey(server.uploadAttachment(data)).setContentType(a.contentType())
                    .setSize(data.length).setFileName(a.file().getFileName().toString()).build());
        }
        return pointers;
    }

    /** A null listener is allowed: then nobody hears of the response. */
    public void addBackfillListener(MessageKey key, Consumer<BackfillRequestUpdate> listener) {
        if (listener != null) {
            backfillListeners.put(key, listener);
        }
    }

    /** Replaces the target message's attachments with the response's, and tells its listener once. */
    public void processBackfillResponse(AttachmentBackfillResponse response) {
        // The author's service id string is resolved to a user. The message is then found by that
        // user's recipient key plus the target's sent timestamp.
        UserRecord author = equation.getUserService().getUserByServiceId(UserService.aci(response.getTargetMessage().getAuthorServiceId()));
        MessageData messages = equation.getSqliteStorageBean().getMessageData();
        MessageDbRecord m = messages.getByFromRecipientKeyAndDateSent(author.recipient().key(), response.getTargetMessage().getSentTimestamp());
        // An unknown target is logged and dropped, and its listener stays registered.
        if (m == null) {
            LOG.info("Backfill response for an unknown message " + response.getTargetMessage());
            return;
        }
        // The old attachments are deleted first, so the message ends up with only those in the
        // response.
        messages.deleteAttachments(m.key());
        equation.getMessageService().storeAttachments(m.key(), response.getAttachmentsList());
        // remove rather than get, so a later response cannot call the listener again. The update
        // carries the attachments reread from the store.
        Consumer<BackfillRequestUpdate> listener = backfillListeners.remove(m.key());
        if (listener != null) {
            listener.accept(new BackfillRequestUpdate(m.key(), messages.findAttachments(m.key())));
        }
    }
}
