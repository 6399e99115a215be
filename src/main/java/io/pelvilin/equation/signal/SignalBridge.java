/*
 * Sits between storage and the SignalServer. Incoming envelopes are parsed and their sync, data,
 * edit and call parts dispatched, and data messages are applied to storage as reactions, deletes,
 * timer changes, edits, group call updates or new messages. An outgoing data message takes one
 * timestamp, goes to the recipient, then as a sync transcript to our own ACI, and is then applied
 * locally through the same processDataMessage path as incoming ones.
 */
package io.pelvilin.equation.signal;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.util.List;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.EditMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupContextV2;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.StickerPackOperation;

import stubs.SignalServer;

public class SignalBridge {
    private static final Logger LOG = Logger.getLogger(SignalBridge.class.getName());

    private final EquationManager equation;
    private final SignalServer server;
    private final SqliteStorageBean storageBean;
    /**
     * Only read and written inside the synchronized nextTimestamp.
     */
    private long lastTimestamp;

    public SignalBridge(EquationManager equation, SignalServer server) {
        this.equation = equation;
        this.server = server;
        this.storageBean = equation.getSqliteStorageBean();
    }

    /** Each send timestamp of this device is at least the last one + 1. */
    public synchronized long nextTimestamp() {
        // Strictly increasing even if the clock repeats or goes back: last 1000 with clock 1000
        // gives 1001; clock 1005 gives 1005.
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    public void processEnvelope(Envelope envelope) throws Exception {
        // Malformed content bytes make parseFrom throw, which is why the method declares
        // Exception.
        Content content = Content.parseFrom(envelope.getContent());
        // An unknown sender becomes a new user row here.
        UserRecord sender = equation.getUserService().getUserByServiceId(UserService.aci(envelope.getSourceServiceId()));
        // The parts are checked independently, so content carrying several runs each in this
        // order: sync, data, edit, call.
        if (content.hasSyncMessage()) {
            equation.getSyncMessageProcessor().processSyncMessage(envelope, content.getSyncMessage(), sender, sender.recipient());
        }
        if (content.hasDataMessage()) {
            processDataMessage(envelope, content.getDataMessage(), sender, destination(content.getDataMessage(), sender));
        }
        if (content.hasEditMessage()) {
            EditMessage edit = content.getEditMessage();
            processDataMessage(envelope, edit.getDataMessage(), sender, destination(edit.getDataMessage(), sender), edit.getTargetSentTimestamp());
        }
        if (content.hasCallMessage()) {
            equation.getWaveCallManager().processCallMessage(sender, content.getCallMessage());
        }
    }

    private RecipientRecord destination(DataMessage dm, UserRecord sender) {
        // A group message counts as group-addressed only if the master key matches a known group;
        // otherwise it falls back to the sender's one-to-one recipient.
        return dm.hasGroupV2() ? equation.getGroupByMasterKey(dm.getGroupV2().getMasterKey().toByteArray())
                .map(GroupRecord::recipient).orElse(sender.recipient()) : sender.recipient();
    }

    public void processDataMessage(Envelope envelope, DataMessage dm, UserRecord sender, RecipientRecord destination) {
        processDataMessage(envelope, dm, sender, destination, 0);
    }

    /** A targetSentTimestamp other than 0 makes the message an edit of the sender's message with that timestamp. */
    public void processDataMessage(Envelope envelope, DataMessage dm, UserRecord sender, RecipientRecord destination, long targetSentTimestamp) {
        // The branches exclude each other in this order: reaction, delete, flags exactly 2, edit,
        // group call, plain message. An edit carrying a reaction is therefore handled only as a
        // reaction.
        if (dm.hasReaction()) {
            DataMessage.Reaction r = dm.getReaction();
            UserRecord author = equation.getUserService().getUserByServiceId(UserService.aci(r.getTargetAuthorAci()));
            // The target is found by its author and sent time, while the reaction is keyed by the
            // reacting sender; an unknown target changes nothing.
            MessageDbRecord target = findSentBy(author, r.getTargetSentTimestamp());
            if (target != null) {
                if (r.getRemove()) {
                    storageBean.getMessageData().removeReaction(target.key(), sender.key());
                } else {
                    storageBean.getMessageData().setReaction(new CreateReactionRequest(target.key(), sender.key(), r.getEmoji(), dm.getTimestamp()));
                }
                equation.getMessageService().notifyChanged(target.key());
            }
        } else if (dm.hasDelete()) {
            // The target is searched only among the sender's own messages, so a delete only
            // removes messages its sender wrote.
            MessageDbRecord target = findSentBy(sender, dm.getDelete().getTargetSentTimestamp());
            if (target != null) {
                equation.getMessageService().delete(target.key());
            }
        } else if (dm.getFlags() == 2) {
            storageBean.getRecipientData().setExpireTimer(destination.key(), dm.getExpireTimer());
        } else if (targetSentTimestamp != 0) {
            MessageDbRecord target = findSentBy(sender, targetSentTimestamp);
            if (target != null) {
                // An edit replaces only the body; attachments, quote and timer stay as first
                // stored.
                storageBean.getMessageData().updateBody(target.key(), dm.getBody());
                equation.getMessageService().notifyChanged(target.key());
            }
        } else if (dm.hasGroupCallUpdate()) {
            equation.getWaveCallManager().processGroupCallUpdate(destination, dm.getGroupCallUpdate());
        } else {
            equation.getMessageService().store(destination, sender, dm);
        }
    }

    private MessageDbRecord findSentBy(UserRecord author, long timestamp) {
        // Matches on the author's recipient key and sent timestamp; a miss is logged and returns
        // null.
        MessageDbRecord m = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(author.recipient().key(), timestamp);
        if (m == null) {
            LOG.info("No message of " + author.key() + " sent at " + timestamp);
        }
        return m;
    }

    public void processStickerPackOperationMessage(List<StickerPackOperation> operations) {
        for (StickerPackOperation op : operations) {
            byte[] packId = op.getPackId().toByteArray();
            // Removal works locally and never contacts the server.
            if (op.getType() == StickerPackOperation.Type.REMOVE) {
                storageBean.getStickerData().removePack(packId);
                continue;
            }
            SignalServer.StickerPack pack = server.getStickerPack(packId);
            // An unknown pack is logged and skipped, and the remaining operations still run.
            if (pack == null) {
                LOG.warning("Can't install unknown sticker pack " + op.getPackId());
            } else {
                storageBean.getStickerData().installPack(new StickerPackRecord(packId, op.getPackKey().toByteArray(), pack.title()), pack.emojiById());
            }
        }
    }

    /**
     * Sends dm (an edit of the message sent at editTarget, when that is not 0) to the recipient, its transcript to our
     * other devices, and applies it here as its transcript would be.
     */
    public DataMessage sendDataMessage(RecipientRecord to, DataMessage.Builder dm, long editTarget) {
        // The message, the transcript and the envelopes share this timestamp, so recipients and
        // our other devices key the message the same way.
        long timestamp = nextTimestamp();
        if (to.isGroup()) {
            // The master key lets receivers find the group, as destination does on the receiving
            // side.
            dm.setGroupV2(GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(group(to).masterKey())));
        }
        DataMessage message = dm.setTimestamp(timestamp).build();
        Content.Builder content = Content.newBuilder();
        SyncMessage.Sent.Builder sent = SyncMessage.Sent.newBuilder().setTimestamp(timestamp);
        // For an edit, the same EditMessage goes both to the recipient and into the transcript.
        if (editTarget != 0) {
            EditMessage edit = EditMessage.newBuilder().setTargetSentTimestamp(editTarget).setDataMessage(message).build();
            content.setEditMessage(edit);
            sent.setEditMessage(edit);
        } else {
            content.setDataMessage(message);
            sent.setMessage(message);
        }
        // Only a one-to-one transcript names the destination; a group one is found by its group
        // context.
        if (!to.isGroup()) {
            sent.setDestinationServiceId(to.aci());
        }
        // The order is: send, then transcript, then local apply.
        send(to, content.build(), timestamp);
        sendSyncMessage(SyncMessage.newBuilder().setSent(sent).build());
        // The local apply passes a null envelope, which processDataMessage never reads; with our
        // own user as sender, the stored message counts as ours.
        processDataMessage(null, message, equation.getAccount().getUser(), to, editTarget);
        return message;
    }

    /** Sends to the user, or to every member of the group but ourselves. */
    public void send(RecipientRecord to, Content content, long timestamp) {
        // A one-to-one recipient gets one envelope. A group gets one per member with the same
        // content and timestamp, skipping our own ACI.
        if (!to.isGroup()) {
            sendTo(to.aci(), content, timestamp);
            return;
        }
        String self = storageBean.account().getAci();
        for (ServiceId.Aci member : group(to).members()) {
            String aci = member.getRawUUID().toString();
            if (!aci.equals(self)) {
                sendTo(aci, content, timestamp);
            }
        }
    }

    /** To our own other devices. */
    public void sendSyncMessage(SyncMessage syncMessage) {
        // The transcript gets its own fresh timestamp, later than the message's.
        sendTo(storageBean.account().getAci(), Content.newBuilder().setSyncMessage(syncMessage).build(), nextTimestamp());
    }

    private void sendTo(String aci, Content content, long timestamp) {
        // Each envelope names our ACI and device id as its source.
        server.send(aci, Envelope.newBuilder().setSourceServiceId(storageBean.account().getAci())
                .setSourceDevice(storageBean.account().getDeviceId()).setTimestamp(timestamp).setContent(content.toByteString()).build());
    }

    private GroupRecord group(RecipientRecord recipient) {
        // Returns null for a recipient key without a group row.
        return equation.getGroupService().getGroupByRecipientKey(recipient.key());
    }
}
