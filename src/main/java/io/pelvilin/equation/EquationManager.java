/*
 * Sets up the account's store under the storage root and the services built on it. Each API call
 * then either reads or writes that store directly or hands the work to a service, while the
 * SignalServer does the network work. The store and services stay null until initialize runs, so
 * initialize must come first. Linking runs startProvisioning and then createAccount with the
 * received provision message, which stores the account values and profile and then syncs contacts
 * and groups. startListening then passes each received envelope to the bridge on its own thread,
 * and updates go to whichever MessagingClient setMessageListener set last.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.equation.attachment.AttachmentService;
import io.pelvilin.equation.attachment.BackfillRequestUpdate;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.call.WaveCallManager;
import io.pelvilin.equation.groups.GroupService;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.message.MessageCollector;
import io.pelvilin.equation.message.MessageService;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.model.ThreadRecord;
import io.pelvilin.equation.model.UpdateCanvasRequest;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.BaseUsernameException;
import org.signal.libsignal.usernames.Username;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

import stubs.SignalServer;

/**
 * The account's operations on a storage root and a server: creates every part and joins them.
 */
public class EquationManager implements EquationAPI {
    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());

    private final Path storageRoot;
    private final SignalServer server;
    /**
     * The listen thread tells each listener true once when it starts; no code in this class passes
     * false. The copy-on-write list lets addNetworkListener run while that thread iterates over
     * the list.
     */
    private final List<Consumer<Boolean>> networkListeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as an anonymous MessagingClient that overrides no method, so updates sent before
     * setMessageListener reach the type's own method bodies. The field is volatile so the listen
     * thread and the async futures see a replacement.
     */
    private volatile MessagingClient client = new MessagingClient() {};
    /**
     * Null until initialize finds a provisioned store or createAccount finishes.
     * confirmReservation and sendExpireTimerMessage read it and need it set.
     */
    private volatile Account account;
    /**
     * This field and the service fields below stay null until initialize runs, so any method that
     * uses them, isProvisioned included, must come after initialize.
     */
    private SqliteStorageBean storageBean;
    private UserService userService;
    private GroupService groupService;
    private MessageService messageService;
    private SignalBridge signalBridge;
    private AttachmentService attachmentService;
    private WaveCallManager waveCallManager;
    private MessageCollector messageCollector;
    private ThreadService threadService;
    private SyncMessageProcessor syncMessageProcessor;

    public EquationManager(Path storageRoot, SignalServer server) {
        this.storageRoot = storageRoot;
        this.server = server;
    }

    @Override
    public boolean initialize(boolean createIdentity) {
        try {
            // A failure to create the root directory is rethrown unchecked, before any service
            // exists.
            Files.createDirectories(storageRoot);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        storageBean = new SqliteStorageBean(storageRoot.resolve("equation.db"));
        userService = new UserService(storageBean);
        groupService = new GroupService(storageBean);
        // The services built from here on receive this manager. AttachmentService, for one,
        // reaches the store and the other services through the getters at the end of this class.
        messageService = new MessageService(this);
        signalBridge = new SignalBridge(this, server);
        attachmentService = new AttachmentService(this, server);
        waveCallManager = new WaveCallManager(this);
        messageCollector = new MessageCollector(this);
        // Built after messageService and userService because it receives both directly.
        threadService = new ThreadService(this, storageBean, messageService, userService);
        syncMessageProcessor = new SyncMessageProcessor(this);
        // A key pair is generated only when one is requested and none is stored yet, so repeated
        // calls keep the existing identity.
        if (createIdentity && storageBean.account().getIdentityKeyPair() == null) {
            storageBean.account().setIdentityKeyPair(IdentityKeyPair.generate().serialize());
        }
        // The account is loaded only when an ACI and a non-zero device id are both stored.
        // Otherwise account stays null and false is returned.
        if (isProvisioned()) {
            account = new Account(userService.getUserByServiceId(UserService.aci(storageBean.account().getAci())));
        }
        return isProvisioned();
    }

    @Override
    public boolean initialize() {
        return initialize(false);
    }

    @Override
    public boolean isProvisioned() {
        // createAccount writes both values. A stored device id of 0 counts as not linked, even
        // when an ACI is present.
        return storageBean.account().getAci() != null && storageBean.account().getDeviceId() != 0;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public Path getStorageRoot() {
        return storageRoot;
    }

    @Override
    public void startProvisioning(ProvisioningClient client) {
        String address = server.newProvisioningAddress();
        client.gotProvisioningUrl("sgnl://linkdevice?uuid=" + address);
        CompletableFuture.runAsync(() -> {
            try {
                client.gotProvisionMessage(server.awaitProvisionMessage(address));
            } catch (InterruptedException e) {
                // On interrupt the client never receives a provision message; only this log line
                // records it.
                LOG.info("Provisioning interrupted");
            }
        });
    }

    @Override
    public void createAccount(ProvisionMessage message, String deviceName, DeviceLinkOptions linkOptions,
                              Consumer<String> progressListener) throws IOException {
        progressListener.accept("Linking device");
        // Linking comes first because the device id the server returns is stored with the account
        // values below.
        int deviceId = server.linkDevice(message.getAci(), deviceName);
        AccountValues values = storageBean.account();
        values.setAci(message.getAci());
        values.setNumber(message.getNumber());
        byte[] masterKey = message.getMasterKey().toByteArray();
        values.setMasterKey(masterKey);
        // The storage key is derived from the master key here so that syncStorage at the end finds
        // it. Without a key, the sync only logs and returns.
        storageBean.storage().setStorageKey(new MasterKey(masterKey).deriveStorageServiceKey());
        values.setDeviceName(deviceName);
        values.setDeviceId(deviceId);
        progressListener.accept("Creating account");
        // join blocks until the profile is fetched and stored, so account is set by the time this
        // method returns. A failed fetch surfaces as an unchecked CompletionException before the
        // sync starts.
        account = new Account(retrieveAndStoreProfile(UserService.aci(message.getAci()), message.getProfileKey().toByteArray()).join());
        progressListener.accept("Syncing storage");
        syncStorage();
    }

    @Override
    public void startListening() {
        // The ACI and device id are read once, so the thread keeps receiving for the values
        // present when it started.
        String aci = storageBean.account().getAci();
        int deviceId = storageBean.account().getDeviceId();
        // Each pass of the loop blocks in server.receive until one envelope arrives and then hands
        // it to the bridge.
        Thread t = new Thread(() -> {
            networkListeners.forEach(l -> l.accept(true));
            while (true) {
                try {
                    signalBridge.processEnvelope(server.receive(aci, deviceId));
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Could not process an envelope", e);
                }
            }
        }, "listen");
        // Marked as a daemon, so this thread alone does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public boolean addNetworkListener(Consumer<Boolean> callback) {
        // CopyOnWriteArrayList.add always returns true. A callback added twice is told about each
        // event twice.
        return networkListeners.add(callback);
    }

    @Override
    public void setMessageListener(MessagingClient callback) {
        client = callback;
    }

    @Override
    public MessagingClient getWaveClient() {
        return client;
    }

    /**
     * Runs on the common pool. It resolves the user for the ACI, stores the profile key with the
     * name the server returns for the ACI's UUID string, then rereads the user so the result
     * carries the new profile.
     */
    public CompletableFuture<UserRecord> retrieveAndStoreProfile(ServiceId.Aci aci, byte[] profileKey) {
        return CompletableFuture.supplyAsync(() -> {
            RecipientKey key = userService.getUserByServiceId(aci).recipient().key();
            storageBean.getRecipientData().setProfile(key, profileKey, server.getProfileName(aci.getRawUUID().toString()));
            return userService.getUserByRecipientKey(key);
        });
    }

    @Override
    public void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] profileKey) {
        // The client field is read when the future completes, so the listener set at that moment
        // gets the update. If the fetch fails, thenAccept does not run and no update is sent.
        retrieveAndStoreProfile(new ServiceId.Aci(uuid), profileKey).thenAccept(u -> client.updateUser(u));
    }

    @Override
    public List<UserRecord> getAllUsers() {
        return userService.getAllUsers();
    }

    @Override
    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        return userService.getUserByRecipientKey(recipientKey);
    }

    @Override
    public Username reserveUsername(String name) {
        try {
            // candidatesFrom turns the nickname into candidate usernames with nickname length
            // bounds 3 and 32. Each candidate is tried in order, and the first one the server
            // reserves for this ACI is returned.
            for (Username candidate : Username.candidatesFrom(name, 3, 32)) {
                if (server.reserveUsername(storageBean.account().getAci(), candidate.getHash())) {
                    return candidate;
                }
            }
        } catch (BaseUsernameException e) {
            // An invalid nickname is logged and falls through to return null, the same result as
            // when the server refuses every candidate.
            LOG.info("Invalid nickname " + name + ": " + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean confirmReservation(Username username) {
        // Nothing is stored unless the server confirms. On success the username is written locally
        // and the account's user record is reread so it shows the new name.
        if (!server.confirmUsername(storageBean.account().getAci(), username.getHash())) {
            return false;
        }
        storageBean.getRecipientData().setUsername(account.getUser().recipient().key(), username.getUsername());
        account.setUser(userService.getUserByRecipientKey(account.getUser().recipient().key()));
        return true;
    }

    @Override
    public UserRecord searchByUsername(String username) {
        try {
            // Only the hash goes to the server, and a null ACI means no match. A
            // BaseUsernameException from an invalid name also returns null.
            String aci = server.lookupUsername(Username.hash(username));
            if (aci == null) {
                return null;
            }
            RecipientKey key = userService.getUserByServiceId(UserService.aci(aci)).recipient().key();
            // The searched name is saved on the found recipient, so later reads of that user
            // include it.
            storageBean.getRecipientData().setUsername(key, username);
            return userService.getUserByRecipientKey(key);
        } catch (BaseUsernameException e) {
            return null;
        }
    }

    @Override
    public void updateUsernameLink(UsernameLink usernameLink) {
        storageBean.account().setUsernameLink(usernameLink);
    }

    public void syncStorage() {
        StorageKey storageKey = storageBean.storage().getStorageKey();
        // No key exists until createAccount derives one, so before that the sync is skipped with
        // only a log line.
        if (storageKey == null) {
            LOG.info("No storage key yet, no storage sync");
            return;
        }
        // Contacts come first: each one is stored and pushed to the client before the next. Groups
        // follow, and both fetches use the serialized storage key.
        for (SignalServer.Contact c : server.getContacts(storageKey.serialize())) {
            RecipientKey key = userService.getUserByServiceId(UserService.aci(c.aci())).recipient().key();
            storageBean.getRecipientData().setProfile(key, c.profileKey(), c.name());
            client.updateUser(userService.getUserByRecipientKey(key));
        }
        for (SignalServer.Group g : server.getGroups(storageKey.serialize())) {
            // The client receives the record that storeGroup returns.
            client.updateGroupRecord(groupService.storeGroup(g));
        }
    }

    @Override
    public List<GroupRecord> getAllGroups() {
        return groupService.getAllGroups();
    }

    @Override
    public GroupRecord getGroupRecordByRecipientKey(RecipientKey groupRecipientKey) {
        return groupService.getGroupByRecipientKey(groupRecipientKey);
    }

    public Optional<GroupRecord> getGroupByMasterKey(byte[] masterKey) {
        return Optional.ofNullable(groupService.getGroupByMasterKey(masterKey));
    }

    public GroupRecord getGroupByGroupIdentifier(byte[] groupIdentifier) {
        return groupService.getGroupByGroupIdentifier(groupIdentifier);
    }

    @Override
    public List<ChannelRecord> getAllChannels() {
        return storageBean.getChannelData().findAll();
    }

    @Override
    public ChannelRecord getChannelByKey(ChannelKey key) {
        return storageBean.getChannelData().findByKey(key);
    }

    @Override
    public ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey) {
        ChannelKey key = storageBean.getChannelData().findByRecipientKey(recipientKey);
        // Returns null when the recipient has no channel, instead of passing a null key to
        // findByKey.
        return key == null ? null : getChannelByKey(key);
    }

    @Override
    public List<ChannelRecord> searchChannels(String searchTerm, int from, int len) {
        return storageBean.getChannelData().search(searchTerm, from, len);
    }

    @Override
    public MessageRecord getMessageByKey(MessageKey messageKey) {
        return messageService.getMessageRecord(messageKey);
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey) {
        // Delegates with from 0 and len -1; MessageData.findByChannel decides what those bounds
        // select.
        return getMessagesForRecipientKey(recipientKey, 0, -1);
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey, long from, int len) {
        // Resolves the recipient's channel first, then turns each stored message into a
        // MessageRecord through messageService.toRecord.
        return storageBean.getMessageData().findByChannel(storageBean.getChannelData().findByRecipientKey(recipientKey), from, len)
                .stream().map(messageService::toRecord).toList();
    }

    @Override
    public List<SearchMessageRecord> searchMessages(String searchTerm) {
        // Passes null where searchMessagesByRecipientKey passes a recipient key.
        return storageBean.getMessageData().search(searchTerm, null);
    }

    @Override
    public List<SearchMessageRecord> searchMessagesByRecipientKey(String searchTerm, RecipientKey recipientKey) {
        return storageBean.getMessageData().search(searchTerm, recipientKey);
    }

    @Override
    public FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey) {
        MessageDbRecord m = messageService.findByMessageKey(messageKey);
        // Returns null both for an unknown message and for a message with no quote author.
        // Otherwise the author is resolved from the stored ACI string.
        return m == null || m.quoteAuthor() == null ? null
                : new FullQuoteRecord(m.quoteId(), userService.getUserByServiceId(UserService.aci(m.quoteAuthor())), m.quoteText());
    }

    @Override
    public List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey) {
        // Each reaction's author key is resolved to a full user record.
        return storageBean.getMessageData().findReactions(messageKey).stream()
                .map(r -> new ReactionRecord(userService.getUserByUserKey(r.authorKey()), r.emoji(), r.timestamp())).toList();
    }

    @Override
    public List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey) {
        return storageBean.getMessageData().findAttachments(messageKey);
    }

    @Override
    public long sendMessage(RecipientKey recipientKey, Message message, long timestamp, List<Attachment> attachments) throws IOException {
        RecipientRecord to = storageBean.getRecipientData().findByKey(recipientKey);
        // The recipient's expire timer is copied onto the message. Attachments are uploaded before
        // anything is sent, so a file read failure aborts with IOException and no message goes
        // out.
        DataMessage.Builder dm = DataMessage.newBuilder().setBody(message.text()).setExpireTimer(to.expireTimer())
                .addAllAttachments(attachmentService.upload(attachments));
        // A quote reuses the quoted message's dateSent as its id, its body as its text and its
        // sender's ACI as its author.
        if (message.quote() != null) {
            MessageDbRecord quoted = messageService.findByMessageKey(message.quote());
            dm.setQuote(DataMessage.Quote.newBuilder().setId(quoted.dateSent()).setText(quoted.body())
                    .setAuthorAci(userService.getUserByUserKey(quoted.senderKey()).aci().getRawUUID().toString()));
        }
        DataMessage sent = signalBridge.sendDataMessage(to, dm, timestamp);
        // A non-zero caller timestamp is returned as given; for example, 1700 returns 1700. With
        // 0, the timestamp on the message the bridge sent is returned.
        return timestamp != 0 ? timestamp : sent.getTimestamp();
    }

    @Override
    public long sendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage, List<Attachment> uploadAttachments) throws IOException {
        // Group sends take the same path with timestamp 0, so the result is always the sent
        // message's timestamp.
        return sendMessage(groupRecipientKey, waveMessage, 0, uploadAttachments);
    }

    @Override
    public void storeReactionRecord(CreateReactionRequest reaction) {
        storageBean.getMessageData().setReaction(reaction);
    }

    @Override
    public void sendReaction(RecipientKey targetRecipientKey, RecipientKey targetUserKey, String reaction, MessageKey reactToMessageKey,
                             boolean remove) {
        // Resolves the conversation's recipient record. Unlike the group variant, it discards the
        // sent timestamp.
        sendReaction(storageBean.getRecipientData().findByKey(targetRecipientKey), reaction, reactToMessageKey, remove);
    }

    @Override
    public long sendGroupReaction(GroupRecord groupRecord, RecipientKey targetUserKey, String emoji, MessageKey targetMessageKey, boolean remove) {
        // The group's own recipient record is the conversation the reaction is sent to.
        return sendReaction(groupRecord.recipient(), emoji, targetMessageKey, remove);
    }

    /** The reaction's author is the target message's sender. */
    private long sendReaction(RecipientRecord conversation, String emoji, MessageKey target, boolean remove) {
        // Others identify the target by its sender's ACI and its dateSent. The send passes
        // timestamp 0, and the timestamp on the sent message is returned.
        MessageDbRecord m = messageService.findByMessageKey(target);
        DataMessage.Reaction.Builder reaction = DataMessage.Reaction.newBuilder().setEmoji(emoji).setRemove(remove)
                .setTargetAuthorAci(userService.getUserByUserKey(m.senderKey()).aci().getRawUUID().toString()).setTargetSentTimestamp(m.dateSent());
        return signalBridge.sendDataMessage(conversation, DataMessage.newBuilder().setReaction(reaction), 0).getTimestamp();
    }

    @Override
    public void clientRead(ChannelKey channelKey, long timestamp) {
        MessageData messages = storageBean.getMessageData();
        // One timestamp is taken for the whole batch, so every message whose timer starts here
        // gets the same expire start.
        long now = System.currentTimeMillis();
        SyncMessage.Builder sync = SyncMessage.newBuilder();
        // Each message unread up to the given timestamp is marked read and added to one sync
        // message, identified by its dateSent and its sender's ACI.
        for (MessageDbRecord m : messages.findUnreadUpTo(channelKey, timestamp)) {
            messageService.markRead(m.key(), true);
            // An expiring message starts its timer only on its first read; a non-zero
            // expireStarted is kept.
            if (m.expiresIn() > 0 && m.expireStarted() == 0) {
                messages.updateExpireStarted(m.key(), now);
            }
            sync.addRead(SyncMessage.Read.newBuilder().setTimestamp(m.dateSent())
                    .setSenderAci(userService.getUserByUserKey(m.senderKey()).aci().getRawUUID().toString()));
        }
        // Runs after the expire starts are written. The channel's last-read mark then moves to the
        // given timestamp, even when nothing was unread.
        messageCollector.trigger();
        storageBean.getChannelData().setLastRead(channelKey, timestamp);
        // No sync message is sent when nothing was unread, for example when the channel was
        // already fully read.
        if (sync.getReadCount() > 0) {
            signalBridge.sendSyncMessage(sync.build());
        }
    }

    public void checkUnreadMessagesForChannel(ChannelKey channelKey) {
        // Sets the last-read mark to the newest read message's dateSent, then pushes the refreshed
        // channel to the client.
        storageBean.getChannelData().setLastRead(channelKey, storageBean.getMessageData().findNewestReadDateSent(channelKey));
        client.updateChannel(getChannelByKey(channelKey));
    }

    @Override
    public void deleteMessage(MessageKey messageKey, boolean everywhere) {
        MessageDbRecord m = messageService.findByMessageKey(messageKey);
        // A delete for everyone needs the stored message for its receiver and its dateSent. The
        // local delete below runs in every case, even when the message is unknown.
        if (everywhere && m != null) {
            signalBridge.sendDataMessage(storageBean.getRecipientData().findByKey(m.receiverKey()), DataMessage.newBuilder()
                    .setDelete(DataMessage.Delete.newBuilder().setTargetSentTimestamp(m.dateSent())), 0);
        }
        messageService.delete(messageKey);
    }

    @Override
    public MessageRecord sendExpireTimerMessage(RecipientKey recipientKey, int expireSeconds) {
        RecipientRecord to = storageBean.getRecipientData().findByKey(recipientKey);
        // The sent message is stored with the account's user as its sender, so account must be
        // set; the stored record is returned.
        DataMessage sent = signalBridge.sendDataMessage(to, DataMessage.newBuilder().setFlags(2).setExpireTimer(expireSeconds), 0);
        return messageService.store(to, account.getUser(), sent);
    }

    @Override
    public Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey) {
        // A null draft text becomes an empty Optional, so the null written by clearDraft reads
        // back as no draft.
        return Optional.ofNullable(storageBean.getChannelData().getDraft(channelKey)).map(text -> new DraftRecord(channelKey, text));
    }

    @Override
    public void updateDraft(ChannelKey channelKey, UpdateDraftRequest request) {
        storageBean.getChannelData().setDraft(channelKey, request.text());
    }

    @Override
    public void clearDraft(ChannelKey channelKey) {
        storageBean.getChannelData().setDraft(channelKey, null);
    }

    @Override
    public Map<StickerPackRecord, List<StickerRecord>> getStickerPacks() {
        return storageBean.getStickerData().findAll();
    }

    @Override
    public long sendStickerMessage(RecipientKey recipientKey, SendStickerRequest request) {
        RecipientRecord to = storageBean.getRecipientData().findByKey(recipientKey);
        // Pack id and pack key are copied into ByteStrings. The recipient's expire timer is
        // applied, as for text messages, and the sent message's timestamp is returned.
        DataMessage.Sticker.Builder sticker = DataMessage.Sticker.newBuilder().setPackId(ByteString.copyFrom(request.packId()))
                .setPackKey(ByteString.copyFrom(request.packKey())).setStickerId(request.stickerId()).setEmoji(request.emoji());
        return signalBridge.sendDataMessage(to, DataMessage.newBuilder().setSticker(sticker).setExpireTimer(to.expireTimer()), 0).getTimestamp();
    }

    @Override
    public DistributionListDbRecord createDistributionList(String name, Set<RecipientKey> recipientKeys) {
        // Inserts the list, then rereads it by the returned id so the caller gets the stored
        // record.
        return storageBean.getDistributionListData().findById(storageBean.getDistributionListData().insert(name, recipientKeys));
    }

    @Override
    public CanvasDbRecord createCanvas(ChannelKey channelKey) {
        // Each canvas gets a fresh random UUID string when it is inserted, and the stored record
        // is read back by its new key.
        return storageBean.getCanvasData().findByKey(storageBean.getCanvasData().insert(channelKey, UUID.randomUUID().toString()));
    }

    @Override
    public CanvasDbRecord updateCanvas(UpdateCanvasRequest request) {
        // Writes first and then rereads, so the returned record shows the stored content.
        storageBean.getCanvasData().update(request.canvasKey(), request.content());
        return storageBean.getCanvasData().findByKey(request.canvasKey());
    }

    @Override
    public void exportFileBackup(BackupStatus progress, Path finalBackupPath) {
        // Progress jumps from 0 to 1 with no steps between. If backup throws, 1 is never reported.
        progress.update(0);
        storageBean.backup(finalBackupPath);
        progress.update(1);
    }

    @Override
    public void exportCloudBackup(BackupStatus progress) {
        // The backup is written to a temporary file under the storage root, read fully into memory
        // and uploaded for this ACI.
        Path file = storageRoot.resolve("cloud-backup.tmp");
        try {
            exportFileBackup(progress, file);
            server.uploadBackup(storageBean.account().getAci(), Files.readAllBytes(file));
            // The delete runs only after a successful upload. An IOException leaves the file in
            // place and is rethrown unchecked.
            Files.delete(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<CallRecord> getAllCalls() {
        return storageBean.getCallData().findAll();
    }

    @Override
    public Call prepareOutgoingCall(RecipientKey recipientKey, boolean video) {
        // The third argument marks a group call; prepareOutgoingGroupCall passes true with the
        // same arguments.
        return waveCallManager.prepare(recipientKey, video, false);
    }

    @Override
    public Call prepareOutgoingGroupCall(RecipientKey recipientKey, boolean video) {
        return waveCallManager.prepare(recipientKey, video, true);
    }

    @Override
    public void startOutgoingCall() {
        waveCallManager.startOutgoingCall();
    }

    @Override
    public void startOutgoingGroupCall() {
        waveCallManager.startOutgoingGroupCall();
    }

    @Override
    public void acceptCall() {
        waveCallManager.acceptCall();
    }

    @Override
    public void sendCallHangupMessage(Call call) {
        waveCallManager.sendCallHangupMessage(call);
    }

    @Override
    public void hangupCall(Call call) {
        waveCallManager.hangupCall(call);
    }

    @Override
    public void ignoreCall() {
        waveCallManager.ignoreCall();
    }

    @Override
    public void enableVideoCall(boolean videoEnabled) {
        waveCallManager.enableVideoCall(videoEnabled);
    }

    @Override
    public void requestBackfill(MessageKey messageKey, Consumer<BackfillRequestUpdate> listener) {
        // The listener is registered before the request goes out, so an early response still finds
        // it. AttachmentService removes it after one response.
        attachmentService.addBackfillListener(messageKey, listener);
        syncMessageProcessor.requestBackfill(getMessageByKey(messageKey));
    }

    @Override
    public CompletableFuture<ThreadKey> createThreadRoot(MessageKey messageKey) {
        // The thread work runs on the caller's thread, and the future is already complete when it
        // is returned; the other thread methods below follow the same pattern.
        return CompletableFuture.completedFuture(threadService.createThread(messageKey));
    }

    @Override
    public MessageRecord getCurrentThreadRoot(ThreadKey threadKey) {
        // Turns the current root's stored message into a MessageRecord.
        return messageService.toRecord(threadService.getCurrentRoot(threadKey));
    }

    @Override
    public CompletableFuture<List<ThreadRecord>> getOpenThreads(ChannelKey channelKey) {
        return CompletableFuture.completedFuture(threadService.findOpenThreads(channelKey));
    }

    @Override
    public CompletableFuture<ThreadRecord> openThread(ThreadKey thread, boolean val) {
        return CompletableFuture.completedFuture(threadService.openThread(thread, val));
    }

    /**
     * These getters let the services built with this manager reach the store and each other. Each
     * returns null before initialize.
     */
    public SqliteStorageBean getSqliteStorageBean() { return storageBean; }
    public UserService getUserService() { return userService; }
    public GroupService getGroupService() { return groupService; }
    public MessageService getMessageService() { return messageService; }
    public SignalBridge getSignalBridge() { return signalBridge; }
    public AttachmentService getAttachmentService() { return attachmentService; }
    public WaveCallManager getWaveCallManager() { return waveCallManager; }
    public MessageCollector getMessageCollector() { return messageCollector; }
    public SyncMessageProcessor getSyncMessageProcessor() { return syncMessageProcessor; }
}
