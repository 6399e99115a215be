/*
 * Routes sync messages from the account's other devices to handlers and builds attachment backfill
 * requests for them. The constructor caches services from the manager. processSyncMessage checks
 * each optional part of the SyncMessage in a fixed order, and one message can hit several
 * handlers. Contacts and keys parts run on new threads, and a local-profile fetch finishes later
 * on a future; the other handlers run on the calling thread. The client is told of changes only
 * when getClient() returns non-null at that moment.
 */
package io.pelvilin.equation.incoming;

import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.groups.GroupService;
import io.pelvilin.equation.message.MessageService;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AddressableMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.ConversationIdentifier;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.EditMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Blocked;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Configuration;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Contacts;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.FetchLatest;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Keys;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Read;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Viewed;

/**
 * Deal with incoming syncMessages, which keep this device in sync with our other devices.
 */
public class SyncMessageProcessor{

    Logger LOG = Logger.getLogger(SyncMessageProcessor.class.getName());

    /**
     * Source of every collaborator. Besides the services cached below, it is also queried at call
     * time for the client, call manager, attachment service, channels, groups, account and storage
     * sync.
     */
    private final EquationManager equation;
    private final SqliteStorageBean sqliteStorageBean;
    private final SignalBridge signalBridge;
    private final UserService userService;
    private final GroupService groupService;
    private final MessageService messageService;

    /**
     * Reads each service from the manager once, so the manager must already hold them when this
     * processor is built; a service replaced later is not seen here.
     */
    public SyncMessageProcessor(EquationManager equation) {
        this.equation = equation;
        this.sqliteStorageBean = equation.getSqliteStorageBean();
        this.signalBridge = equation.getSignalBridge();
        this.userService = equation.getUserService();
        this.groupService = equation.getGroupService();
        this.messageService = equation.getMessageService();
    }

    /**
     * Looked up anew on each call and may be null, which is why every notification below checks it
     * first.
     */
    public MessagingClient getClient() {
        return equation.getWaveClient();
    }

    public void requestBackfill(MessageRecord message) {
        signalBridge.sendSyncMessage(createRequestBackfill(message));
    }

    /**
     * A recipient record must exist for the message's receiver key, since the lookup result is
     * used without a null check. The conversation is named by group identifier for a group
     * recipient, or by the other user's ACI otherwise. The target message is named by its author's
     * ACI and sent timestamp, which together pick out one message.
     */
    public SyncMessage createRequestBackfill(MessageRecord message) {
        RecipientKey recipientKey = message.receiverKey();
        RecipientRecord recipient = sqliteStorageBean.getRecipientData().findByKey(recipientKey);

        ConversationIdentifier.Builder ciBuilder = ConversationIdentifier.newBuilder();
        if (recipient.isGroup()) {
            byte[] groupId = groupService.getGroupByRecipientKey(recipientKey).getGroupIdentifier().serialize();
            ciBuilder.setThreadGroupId(ByteString.copyFrom(groupId));
        } else {
            ServiceId.Aci aci = userService.getUserByRecipientKey(recipientKey).aci();
            ciBuilder.setThreadServiceId(aci.toServiceIdString());
        }
        SyncMessage.AttachmentBackfillRequest abfr = SyncMessage.AttachmentBackfillRequest.newBuilder()
                .setTargetConversation(ciBuilder)
                .setTargetMessage(AddressableMessage.newBuilder()
                        .setAuthorServiceId(message.sender().aci().toServiceIdString())
                        .setSentTimestamp(message.dateSent())
                        .build())
                .build();
        return SyncMessage.newBuilder().setAttachmentBackfillRequest(abfr).build();
    }

    /**
     * Each branch is independent and sets processed, so a message with both a sent transcript and
     * a read list runs both handlers in this order. threadRecipient is passed only to the
     * sent-transcript handler. Exceptions from any handler stop the later branches.
     */
    public void processSyncMessage(Envelope envelope, SyncMessage sssm, UserRecord sender, RecipientRecord threadRecipient) throws InvalidMessageException, IOException {
        LOG.info("Processing incoming SyncMessage for threadRecipient = " + threadRecipient);
        boolean processed = false;
        if (sssm.hasContacts()) {
            asyncProcessContactsMessage(sssm.getContacts());
            processed = true;
        }
        if (sssm.hasSent()) {
            processSentTranscriptMessage(envelope, sssm.getSent(), sender, threadRecipient);
            processed = true;
        }
        if (sssm.hasKeys()) {
            asyncProcessKeysMessage(sssm.getKeys());
            processed = true;
        }
        if (sssm.getReadCount() > 0) {
            // The envelope timestamp becomes the start time for disappearing-message timers
            // started by these reads.
            processReadMessages(sssm.getReadList(), envelope.getTimestamp());
            processed = true;
        }
        if (sssm.getViewedCount() > 0) {
            processViewedStories(sssm.getViewedList());
            processed = true;
        }
        if (sssm.hasBlocked()) {
            // Always passes true, so every listed group is blocked.
            processSyncBlocked(sssm.getBlocked(), true);
            processed = true;
        }
        if (sssm.hasFetchLatest()) {
            processFetchTypeMessage(sssm.getFetchLatest());
            processed = true;
        }
        if (sssm.getStickerPackOperationCount() > 0) {
            signalBridge.processStickerPackOperationMessage(sssm.getStickerPackOperationList());
            processed = true;
        }
        if (sssm.hasConfiguration()) {
            processConfigurationMessage(sssm.getConfiguration());
            processed = true;
        }
        // Counted as processed only so that the check at the end does not throw; nothing else is
        // done with it.
        if (sssm.hasRequest()) {
            LOG.warning("Sync Request message received, we ignore that.");
            LOG.info("Request = " + sssm.getRequest());
            processed = true;
        }
        if (sssm.hasCallEvent()) {
            equation.getWaveCallManager().processCallEvent(sssm.getCallEvent());
            processed = true;
        }
        if (sssm.hasCallLinkUpdate()) {
            equation.getWaveCallManager().processCallLinkUpdate(sssm.getCallLinkUpdate());
            processed = true;
        }
        if (sssm.hasCallLogEvent()) {
            equation.getWaveCallManager().processCallLogEvent(sssm.getCallLogEvent());
            processed = true;
        }
        if (sssm.hasAttachmentBackfillResponse()) {
            equation.getAttachmentService().processBackfillResponse(sssm.getAttachmentBackfillResponse());
            processed = true;
        }
        // Reached only when none of the parts checked above was present. The message is printed to
        // stderr and the exception goes to the caller.
        if (!processed) {
            System.err.println("DIDN'T PROCESS " + sssm);
            throw new RuntimeException("Unprocessed sync msg ");
        }
        LOG.info("Processed INCOMING SyncMessage.");
    }

    /**
     * For each read entry, the message is found by the sender's recipient key and sent timestamp,
     * then marked read. The latest read timestamp is kept per conversation. Example: reads for
     * conversation A at 100 and 250 and B at 50 leave A→250 and B→50. If A's channel lastRead is
     * 200, only A gets an unread recheck, unless B's lastRead is below 50.
     */
    private void processReadMessages(List<Read> messages, long expireStarted) {
        Map<RecipientKey, Long> receiverKey_timestamp = new HashMap<>();
        boolean notifyCollector = false;
        for (Read msg : messages) {
            // The sender ACI must be a UUID string; otherwise UUID.fromString throws and the
            // remaining entries are not handled.
            ServiceId senderId = new ServiceId.Aci(UUID.fromString(msg.getSenderAci()));
            UserRecord sender = userService.getUserByServiceId(senderId);
            MessageDbRecord message = sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipient().key(), msg.getTimestamp());
            if (message == null) {
                LOG.info("Can't find message from read notification with senderkey " + sender.recipient().key() + " and timestamp = " + msg.getTimestamp() + ", might be expired and deleted");
                continue;
            } else {
                messageService.markRead(message.key(), true);
                LOG.info("Got read message for " + message.receiverKey() + " with expin = " + message.expiresIn() + " and started = " + message.expireStarted());
                // Only disappearing messages whose timer has not started yet get a start time, so
                // a timer already running is never reset.
                if (message.expiresIn() > 0 && message.expireStarted() == 0) {
                    sqliteStorageBean.getMessageData().updateExpireStarted(message.key(), expireStarted);
                    LOG.info("expireStarted = " + expireStarted + " and exp = " + message.expiresIn() + " for " + message.key());
                    notifyCollector = true;
                }
            }
            // keep the latest read timestamp per conversation
            Long v = receiverKey_timestamp.get(message.receiverKey());
            if (v == null || v < msg.getTimestamp()) {
                receiverKey_timestamp.put(message.receiverKey(), msg.getTimestamp());
            }
        }
        // The collector is triggered at most once per batch, after all timers are stored.
        if (notifyCollector) {
            equation.getMessageCollector().trigger();
        }
        for (Map.Entry<RecipientKey, Long> entry : receiverKey_timestamp.entrySet()) {
            RecipientKey receiverKey = entry.getKey();
            long time = entry.getValue();
            ChannelRecord channelRecord = equation.getChannelByRecipientKey(receiverKey);
            // Equal or older timestamps skip the recheck.
            if (time > channelRecord.lastRead()) {
                equation.checkUnreadMessagesForChannel(channelRecord.key());
            }
        }
    }

    /**
     * Handles a copy of a message this account sent from another device. The destination comes
     * from the string service id, read as an ACI. A binary id, when present and parseable,
     * replaces it. A known group's recipient then replaces both. realDestination stays null when
     * no id is given and no known group matches. The data message and the edit are each passed to
     * the signal bridge.
     */
    private void processSentTranscriptMessage(Envelope envelope, SyncMessage.Sent transcriptMsg, UserRecord sender, RecipientRecord channelRecipient) {
        LOG.info("ProcessSentTranscriptMessage for message with ID " + transcriptMsg.getTimestamp());
        LOG.info("sender = " + sender.key() + " and channelRecipient = " + channelRecipient.key());
        RecipientRecord realDestination = null;
        ServiceId destServiceId = null;
        if (transcriptMsg.hasDestinationServiceId()) {
            String destid = transcriptMsg.getDestinationServiceId();
            destServiceId = new ServiceId.Aci(UUID.fromString(destid));
        }
        if (transcriptMsg.hasDestinationServiceIdBinary()) {
            byte[] bytes = transcriptMsg.getDestinationServiceIdBinary().toByteArray();

            try {
                // If parsing fails, the string-derived id, if any, is kept.
                destServiceId = ServiceId.parseFromBinary(bytes);
            } catch (ServiceId.InvalidServiceIdException ex) {
                LOG.severe("Got wrong bytes, not much we can do.");
                ex.printStackTrace();
            }
        }
        if (destServiceId != null) {
            // The user lookup result is used without a null check.
            realDestination = userService.getUserByServiceId(destServiceId).recipient();
        }
        if (transcriptMsg.hasMessage()) {
            DataMessage message = transcriptMsg.getMessage();
            if (message.hasGroupCallUpdate()) {
                LOG.warning("GROUPCALLUPDATE");
            }
            // The group is looked up by master key. An unknown group gives null and leaves the
            // per-user destination in place.
            GroupRecord group = message.hasGroupV2()
                    ? equation.getGroupByMasterKey(message.getGroupV2().getMasterKey().toByteArray()).orElse(null)
                    : null;
            if (group != null) {
                realDestination = group.recipient();
            }
            // The flag value only changes logging; the message is passed on the same way.
            if (message.hasFlags()) {
                if (message.getFlags() == 2) {
                    LOG.info("This is an update to the expiration timer");
                }
            }
            signalBridge.processDataMessage(envelope, message, sender, realDestination);
        }
        // Thrown after any data message in the same transcript has already been processed.
        if (transcriptMsg.hasStoryMessage()) {
            throw new RuntimeException("NYI");
        }
        if (transcriptMsg.hasEditMessage()) {
            EditMessage editMessage = transcriptMsg.getEditMessage();
            DataMessage dataMessage = editMessage.getDataMessage();
            // Resolved the same way as for plain data messages. The target sent timestamp tells
            // the bridge which earlier message is being edited.
            GroupRecord group = dataMessage.hasGroupV2()
                    ? equation.getGroupByMasterKey(dataMessage.getGroupV2().getMasterKey().toByteArray()).orElse(null)
                    : null;
            if (group != null) {
                realDestination = group.recipient();
            }
            this.signalBridge.processDataMessage(envelope, editMessage.getDataMessage(), sender, realDestination, editMessage.getTargetSentTimestamp());
        }
    }

    /**
     * Every ACI and group id is handled on its own. Unknown ones are logged and skipped, and the
     * boolean results are ignored.
     */
    private void processSyncBlocked(Blocked blocked, boolean block) {
        ProtocolStringList acisList = blocked.getAcisList();
        for (String aci : acisList) {
            blockUserByAci(new ServiceId.Aci(UUID.fromString(aci)), true);
        }
        List<ByteString> groupIdsList = blocked.getGroupIdsList();
        for (ByteString bs : groupIdsList) {
            blockGroupById(bs.toByteArray(), block);
        }
    }

    /**
     * Returns true only for a known user. The blocked flag is written first, and the user is read
     * again by key afterwards, so the client gets the record with the new flag.
     */
    private boolean blockUserByAci(ServiceId.Aci aci, boolean blocked) {
        Optional<UserRecord> user = userService.getOptionalUserByServiceId(aci);
        if (user.isPresent()) {
            LOG.info("We have to " + (blocked ? " block " : " accept ") + aci);
            sqliteStorageBean.getRecipientData().setBlocked(user.get().recipient().key(), blocked);
            if (getClient() != null) {
                getClient().updateUser(userService.getUserByUserKey(user.get().key()));
            }
            return true;
        } else {
            LOG.info("We have to " + (blocked ? " block " : " accept ") + aci + " but have no clue about this user.");
        }
        return false;
    }

    /**
     * The target is logged before the null check, so an unknown id logs "null". The group is
     * fetched again after the flag is written, so the client sees the updated record.
     */
    private boolean blockGroupById(byte[] groupIdentifier, boolean block) {
        GroupRecord target = equation.getGroupByGroupIdentifier(groupIdentifier);
        LOG.info("Need to " + (block ? "block " : "unblock ") + target);
        if (target == null) {
            LOG.info("We don't know a group with identifier " + Arrays.toString(groupIdentifier));
            return false;
        }
        sqliteStorageBean.getRecipientData().setBlocked(target.recipient().key(), block);
        if (getClient() != null) {
            getClient().updateGroupRecord(equation.getGroupByGroupIdentifier(groupIdentifier));
        }
        return true;
    }

    /**
     * Each setting is forwarded on its own as the string "true" or "false". With no client, the
     * value is only logged and nothing is stored here.
     */
    private void processConfigurationMessage(Configuration msg) {
        if (msg.hasReadReceipts()) {
            Boolean cf = msg.getReadReceipts();
            LOG.info("Process readReceipt configuration: " + cf);
            if (getClient() != null) {
                getClient().setConfigProperty("readReceiptEnable", cf.toString());
            }
        }
        if (msg.hasTypingIndicators()) {
            Boolean cf = msg.getTypingIndicators();
            LOG.info("Process typingIndicator configuration: " + cf);
            if (getClient() != null) {
                getClient().setConfigProperty("typingIndicatorEnable", cf.toString());
            }
        }
    }

    /**
     * LOCAL_PROFILE starts an async fetch. On success, the user record is reloaded by our ACI,
     * replaces the account's user and is pushed to the client. Failures are logged and swallowed.
     * STORAGE_MANIFEST starts a storage sync. Any other type does nothing but still counts as
     * processed in the dispatcher.
     */
    private void processFetchTypeMessage(FetchLatest fetchType) {
        if (FetchLatest.Type.LOCAL_PROFILE == fetchType.getType()) {
            LOG.info("Request our profile");
            Account account = equation.getAccount();
            equation.retrieveAndStoreProfile(account.getUser().aci(), account.getUser().profileKey()).thenAccept(myProfile -> {
                LOG.info("Got our profile/account, notify client");
                UserRecord userRecord = userService.getUserByServiceId(account.getUser().aci());
                account.setUser(userRecord);
                if (getClient() != null) {
                    getClient().updateProfile(userRecord);
                    getClient().updateAccount(account);
                }
            }).exceptionally(ex -> {
                LOG.severe("Error getting local profile: " + ex);
                return null;
            });
        }
        if (FetchLatest.Type.STORAGE_MANIFEST == fetchType.getType()) {
            equation.syncStorage();
        }
    }

    /**
     * Starts a new thread per message and does not wait for it, so processSyncMessage returns
     * before this work is done.
     */
    private void asyncProcessContactsMessage(Contacts msg) {
        Thread t = new Thread("asyncContact") {
            @Override
            public void run() {
                LOG.info("AsyncProcessContact scheduled processContactsMessage, execute now on " + this);
                processContactsMessage(msg);
                LOG.info("AsyncProcessContact scheduled processContactsMessage, executed.");
            }
        };
        LOG.info("Scheduling processContactsMessage, delegated to " + t);
        t.start();
    }

    /**
     * Only logs; the contacts payload is not read.
     */
    private void processContactsMessage(Contacts msg) {
        LOG.info("DONT Processing contactsync msg");
        LOG.info("WaveManager has done reading/sync contacts ");
    }

    /**
     * Runs on its own thread, so processSyncMessage can finish and other messages can be handled
     * while the key is still being stored.
     */
    private void asyncProcessKeysMessage(Keys msg) {
        Thread t = new Thread("asyncKeys") {
            @Override
            public void run() {
                LOG.info("AsyncProcessKeys scheduled processKeysMessage, execute now on " + this);
                processKeysMessage(msg);
                LOG.info("AsyncProcessKey scheduled processKeysMessage, executed.");
            }
        };
        LOG.info("Scheduling processKeysMessage, delegated to " + t);
        t.start();
    }

    /**
     * Does nothing unless a master key is present. The raw key is stored, and the storage service
     * key is derived from it and stored before syncStorage is called, so the sync can use the new
     * key.
     */
    private void processKeysMessage(Keys keysMessage) {
        LOG.info("ProcessKeysMessage");
        if (keysMessage.hasMaster()) {
            LOG.info("Set master key");
            byte[] mkb = keysMessage.getMaster().toByteArray();
            sqliteStorageBean.account().setMasterKey(mkb);
            MasterKey masterKey = new MasterKey(mkb);
            StorageKey storageKey = masterKey.deriveStorageServiceKey();
            sqliteStorageBean.storage().setStorageKey(storageKey);
            LOG.info("Also stored storage key");
            equation.syncStorage();
        }
    }

    /**
     * Each viewed entry is only logged; no state changes.
     */
    private void processViewedStories(List<Viewed> stories) {
        for (Viewed msg : stories) {
            LOG.info("TODO! process viewed story for " + msg);
        }
    }
}
