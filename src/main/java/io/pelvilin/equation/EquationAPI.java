package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasEntryDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.poll.PollKey;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.equation.attachment.BackfillRequestUpdate;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.export.ExportOptions;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.PollRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.model.ThreadRecord;
import io.pelvilin.equation.model.UpdateCanvasRequest;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.signal.MessageAnalysisEntry;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.internal.ProvisioningProtos;

/**
 * One account's operations in a single interface. Methods without a body must be implemented.
 * Default methods hand back fixed placeholders, such as null, 0, -1, false, true or an empty list,
 * without touching any data. Callers have to treat each method's placeholder as "not done here",
 * and the placeholder differs from method to method.
 */
public interface EquationAPI {
    
    /**
     * initialize the app. If the application is configured correctly, this will return true. If not, a
     * setup flow might have to be executed.
     *
     * @param createIdentity if true, an identity will be created.
     * @return true if the account is set up correctly, otherwise false.
     */
    boolean initialize(boolean createIdentity);

    /**
     * Initialize the app.
     *
     * @return true if initialized.
     */
    boolean initialize();

    /**
     * Start listening
     */
    default void startListening() {}

    /**
     * Returns true if this is a provisioned account. False otherwise.
     *
     * @return provisioned
     */
    boolean isProvisioned();

    /**
     * Provide the Account object to call various account-specific methods.
     *
     * @return the acount for this profile
     *
     */
    Account getAccount();

    /**
     * Create an account based on the provided data.
     *
     * @param provisionMessage the provisioning payload
     * @param deviceName the name of this device
     * @param linkOptions optional link behavior
     * @param progressListener callback for UI prompts
     */
    void createAccount(ProvisioningProtos.ProvisionMessage provisionMessage,
                       String deviceName,
                       DeviceLinkOptions linkOptions,
                       Consumer<String> progressListener) throws IOException;

    /**
     * Get the account data folder. Will contain the sqlite databases and other persisted resources.
     *
     * @return a folder
     */
    Path getStorageRoot();

    /**
     * disconnect as linked device, delete account data
     */
    default void unlink() {}

    /**
     * Do a clean shutdown
     */
    default void shutdown() {}

    /**
     * Transfer this account to a new phone.
     *
     * @param updates Progress updates.
     * @param backupKey Key of the backup.
     * @param uuid UUID.
     * @return Future.
     */
    default CompletableFuture<Void> requestTransfer(Consumer<String> updates, byte[] backupKey, ServiceId.Aci uuid) {
        // By default a transfer is not supported. The returned future is already completed
        // exceptionally with a bare RuntimeException, so join() or get() throws at once. Chained
        // stages only run on the exceptional path.
        return CompletableFuture.failedFuture(new RuntimeException());
    }

    /**
     * Get the wave client
     *
     * @return the client to receive and send messages and handle messaging-related topics
     */
    MessagingClient getWaveClient();

    /**
     * Get a list of all users, including contacts and regular users.
     *
     * @return List&lt;UserRecord&gt; of all non-group users.
     */
    List<UserRecord> getAllUsers();

    /**
     * Get the user with the provided user key.
     *
     * @param recipientKey recipient key
     * @return the user matching the key, or null if no such user was stored.
     */
    UserRecord getUserByRecipientKey(RecipientKey recipientKey);

    /**
     * Search by username.
     *
     * @param username Username
     * @return UserRecord.
     */
    UserRecord searchByUsername(String username);

    /**
     * Gets all the groups
     *
     * @return list of group records
     */
    List<GroupRecord> getAllGroups();

    /**
     * Get group data by group key
     *
     * @param groupRecipientKey the group recipient key
     * @return the data for the requested group
     */
    GroupRecord getGroupRecordByRecipientKey(RecipientKey groupRecipientKey);

    /**
     * Get all channels, including users, groups and other channels (e.g. news).
     *
     * @return list of all channels
     */
    List<ChannelRecord> getAllChannels();

    /**
     * Get data for the given channel key, or null if no such channel
     * is found.
     *
     * @param key the channel key
     *
     * @return channel data, or null if no such channel is found
     */
    ChannelRecord getChannelByKey(ChannelKey key);

    /**
     * Find a channel by recipient key
     *
     * @param recipientKey the recipient key, or null
     *
     * @return Channel.
     */
    @Deprecated(forRemoval = true)
    default ChannelRecord getChannelForRecipientKey(RecipientKey recipientKey) {
        // Marked for removal. The default ignores the key and always returns null, so callers get
        // nothing useful here. getChannelByRecipientKey has no default and every implementation
        // must provide it.
        return null;
    }

    /**
     * Find a channel by recipient key
     *
     * @param recipientKey the recipient key, or null
     *
     * @return channel or null if not found either shadow or channel
     */
    ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey);

    /**
     * Text-based search among channels
     *
     * @param searchTerm the term to search for
     * @param from       the starting index
     * @param len        the number of results to return
     * @return list
     */
    List<ChannelRecord> searchChannels(String searchTerm, int from, int len);

    /**
     * Look up a message by its message key (includes channel key and timestamp)
     *
     * @param messageKey the key to look up
     * @return the message record, or null if not found
     */
    MessageRecord getMessageByKey(MessageKey messageKey);

    /**
     * Get all message records for the given recipient
     *
     * @param recipientKey the key for the recipient (user or group)
     * @return list of message records
     */
    List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey);
    /**
     * Paged form of the overload above: a long start position and an int count.
     */
    List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey, long from, int len);

    /**
     * Get the history of the given message
     *
     * @param messageKey Message key.
     * @return list of message records
     */
    default List<MessageRecord> getMessageHistory(MessageKey messageKey) {
        // With no implementation a message has no history. List.of() is immutable, so a caller
        // that adds to the result gets UnsupportedOperationException and must copy it first.
        return List.of();
    }

    /**
     * Search message records by text
     *
     * @param searchTerm search query
     * @return list of messages that match query
     */
    List<SearchMessageRecord> searchMessages(String searchTerm);
    List<SearchMessageRecord> searchMessagesByRecipientKey(String searchTerm, RecipientKey recipientKey);

    /**
     * Retrieve quoted message record(s) by key
     *
     * @param messageKey the key identifying the quoted message
     * @return the handle for retrieving quoted message record(s)
     */
    FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey);

    /**
     * Retrieve reactions from other users of a specific message
     *
     * @param messageKey referencing the message to get the reactions for
     * @return the reaction record(s)
     */
    List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey);

    /**
     * Retrieve receipts from other users of a specific message
     *
     * @param messageKey Identifying the message to get the receipts
     * @return the receipt records
     */
    default List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey messageKey) {
        // The default means no receipts are known. The list is immutable, as with the other
        // List.of() defaults.
        return List.of();
    }

    /**
     * Retrieve attachments from a specific message
     *
     * @param messageKey identifying the message to get the attachment(s) for
     * @return the attachments
     */
    List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey);

    /**
     * Get the local download status of an attachment.
     *
     * @param attachmentKey identifying the attachment to get the status for
     * @return the status
     */
    default Attachment.LocalDownloadStatus getAttachmentStatus(AttachmentKey attachmentKey) {
        // The default returns null rather than a status constant. A switch on the result throws
        // NullPointerException unless it is checked first.
        return null;
    }

    /**
     * Get an input stream for an attachment.
     *
     * @param attachmentKey the requested attachment
     * @return Input Stream.
     */
    default CompletableFuture<InputStream> getAttachmentInputStream(AttachmentKey attachmentKey) {
        // The default returns a null reference, not a future completed with null. Calling join()
        // or thenApply() on it throws NullPointerException immediately.
        return null;
    }

    /**
     * Update the encrypted size of an attachment.
     *
     * @param attachmentKey to identify the attachment whose size to update
     * @param encryptedSize the new encrypted size of the attachment
     */
    default void updateAttachtmentEncryptedSize(AttachmentKey attachmentKey, int encryptedSize) {}

    /**
     * Get all installed sticker packs
     *
     * @return map of sticker packs
     */
    Map<StickerPackRecord, List<StickerRecord>> getStickerPacks();

    /**
     * Get the outgoing draft message for the given channel, if any
     *
     * @param channelKey the key identifying the channel
     * @return the draft message, or null
     */
    Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey);

    /**
     * get stories.
     *
     * @return the story records
     */
    default List<Story> getStories() {
        // The default means no stories. The empty list is immutable.
        return List.of();
    }

    /**
     * Start the device provisioning processing
     *
     * @param client the client to handle the provisioning messages
     */
     void startProvisioning(ProvisioningClient client);

    /**
     * Store a reaction record in the database
     *
     * @param reaction the reaction record to store
     */
    void storeReactionRecord(CreateReactionRequest reaction);

    /**
     * Indicate that this client has read the messages in the given channel up to the given timestamp
     *
     * @param channelKey the key identifying the channel
     * @param timestamp the timestamp up to which to mark as read
     */
    void clientRead(ChannelKey channelKey, long timestamp);

    /**
     * Record that the local user viewed a view-once message.
     *
     * @param messageKey Key.
     */
    default void clientViewedOnce(MessageKey messageKey) {}

    /**
     * initiate getting user data from the server
     *
     * @param uuid identifying the user
     * @param profileKey for decrypting the requested data
     */
    void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] profileKey);

    /**
     * get user from database or server.
     *
     * @param userRecord User for which profile shall be retrieved.
     */
    default void retrieveUserByUuidAndProfileKey(UserRecord userRecord) {
    }

    /**
     * Delete the specific message
     *
     * @param messageKey the key identifying the message to delete
     * @param everywhere indicates whether only to delete for this device or everywhere
     */
    void deleteMessage(MessageKey messageKey, boolean everywhere);

    /**
     * Clear a conversation.
     *
     * @param recipientKey Recipient key.
     * @param timestamp the timestamp.
     */
    default void deleteMessagesByRecipientKey(RecipientKey recipientKey, long timestamp) {
    }

    /**
     * Delete the draft for the channel
     *
     * @param channelKey the key identifying the channel to delete the draft from
     */
    void clearDraft(ChannelKey channelKey);

    /**
     * Update the draft for the specific channel
     *
     * @param channelKey the key identifying the channel to update the draft for
     * @param request the new draft data
     */
    void updateDraft(ChannelKey channelKey, UpdateDraftRequest request);

    /**
     * Updates the given user's nick info and returns true if modified.
     *
     * @param account updating user
     * @param nickGivenName given name
     * @param nickFamilyName family name
     * @param nickNote note
     * @return Success.
     */
    default boolean updateNickInfo(ServiceId account, String nickGivenName, String nickFamilyName, String nickNote) {
        // The default stores nothing yet still returns true, so a true result here does not show
        // that anything changed.
        return true;
    }

    /**
     * Updates the given user's custom notification settings and returns true if modified.
     *
     * @param recipientKey key
     * @param muteUntil time to mute until
     * @return Success.
     */
    default boolean updateMuteUntil(RecipientKey recipientKey, long muteUntil) {
        // As with updateNickInfo, the default reports true while storing no mute time.
        return true;
    }

    /**
     * update information about the given group
     *
     * @param title the new group title
     * @param description the new group description
     * @param avatarBytes the new avatar data
     * @param groupRecord identifying the group
     */
    default void updateGroupTitleAndDescription(String title, String description, byte[] avatarBytes, GroupRecord groupRecord) { }

    /**
     * Update the current user's name.
     *
     * @param name the new name
     * @param about the new about text
     * @param hasAvatar indicating whether to remove the avatar or provide a new one
     * @param avatar the new avatar
     */
    default void updateMyProfile(String name, String about, boolean hasAvatar, Optional<Path> avatar) { }

    /**
     * Submit a captcha token and resend the failed message.
     *
     * @param serialized token
     */
    default void submitCaptchaAndResend(String serialized) { }

    /**
     * Send a message to a group
     *
     * @param groupRecipientKey the recipient key for the target group
     * @param waveMessage the message to send
     * @param uploadAttachments attachments in case they need to be uploaded
     * @return the timestamp (message key) of the sent message
     *
     * @throws IOException on network or communication error
     * @throws InvalidCertificateException if the Wave server has an invalid certificate
     * @throws InvalidInputException indicates an invalid key or otherwise invalid input
     * @throws UntrustedIdentityException thrown when the key does not match the one stored locally
     * @throws NoSessionException when attempting to send a session message but no session was established
     * @throws InvalidKeyException indicates an invalid key was provided
     * @throws InvalidRegistrationIdException indicates an invalid registration id
     */
    @Deprecated
    long sendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage, List<Attachment> uploadAttachments)
            throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException,
            NoSessionException, InvalidKeyException, InvalidRegistrationIdException
            ;

    /**
     * Send a message to a group
     *
     * @param groupRecipientKey the recipient key for the target group
     * @param waveMessage the message to send
     * @return the timestamp (message key) of the sent message
     *
     * @throws IOException on network or communication error
     */
    default long sendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage) throws IOException {
        // The default sends nothing and returns 0 instead of a sent timestamp. 0 must not be used
        // as a message key.
        return 0;
    }

    /**
     * Send a message to an individual recipient. If messageTimestamp is not null, then this message
     * is an edited message. In that case, the timestamp of the previous message is given because
     * that's the way the Signal server handles edits.
     *
     * @param recipientKey the key identifying the target recipient (could be group recipient key)
     * @param waveMessage  the message including message text, attachments, etc.
     * @param timestamp    indicates the previous message in the case of a message edit
     * @param attachments in case they need to be uploaded
     * @return the timestamp (message key) of the sent message
     *
     * @throws IOException on network or communication error
     */
    @Deprecated
    long sendMessage(RecipientKey recipientKey, Message waveMessage, long timestamp, List<Attachment> attachments)
            throws IOException;

    /**
     * Send a message to an individual recipient.
     *
     * @param receiverKey the key identifying the target recipient (could be group recipient key)
     * @param waveMessage  the message including message text, attachments, etc.
     * @return the timestamp (message key) of the sent message
     *
     * @throws IOException on network or communication error
     */
    default long sendMessage(RecipientKey receiverKey, Message waveMessage) throws IOException {
        // As with the group form, the default sends nothing and returns 0, which is not a real
        // message timestamp.
        return 0;
    }

    /**
     * send typing message.
     * @param recipientKey Target recipient.
     * @param isTyping Typing boolean.
     * @throws IOException Error.
     */
    default void sendTypingMessage(RecipientKey recipientKey, boolean isTyping) throws IOException {};

    /**
     * Create a thread root for a specific message.
     * @param messageKey the message to use as thread root.
     * @return the key of the created thread.
     */
    default CompletableFuture<ThreadKey> createThreadRoot(MessageKey messageKey) {
        // The future completes normally but with a null key. A successful completion alone does
        // not mean a thread exists, so check the value.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Send a reaction to a message.
     * @param reaction Emoji.
     * @param messageKey message id.
     * @param remove remove flag.
     * @return the timestamp of the sent reaction.
     * @throws IOException I/O error.
     */
    default long sendReaction(String reaction, MessageKey messageKey, boolean remove) throws IOException {
        // This default signals "nothing sent" with -1, unlike the 0 returned by the sendMessage
        // defaults.
        return -1;
    }

    /**
     * Send a reaction to message, in either a 1-to-1 conversation or a group conversation.
     *
     * @param targetRecipientKey Key of either user or group (in a group: the message's conversation)
     * @param targetUserKey Only in groups (then: the author's key)
     * @param reaction The emoji
     * @param reactToMessageKey The message to react to
     * @param remove whether to remove the reaction (set to true) or add it (set to false)
     *
     *  @throws IOException on network or communication error
     */
    @Deprecated(forRemoval = true)
    void sendReaction(RecipientKey targetRecipientKey, RecipientKey targetUserKey, String reaction, MessageKey reactToMessageKey, boolean remove) throws IOException;

    /**
     * Send a reaction to a group message
     *
     * @param groupRecord the group
     * @param targetUserKey the author of the original message to react to
     * @param emoji the emoji
     * @param targetMessageKey the message to react to
     * @param remove whether to remove the reaction (set to true) or add it (set to false)
     * @return the timestamp, identifying the message key
     *
     * @throws IOException on network or communication error
     *  @throws InvalidCertificateException if the Wave server has an invalid certificate
     * @throws InvalidInputException indicates an invalid key or otherwise invalid input
     * @throws UntrustedIdentityException thrown when the key does not match the one stored locally
     * @throws NoSessionException when attempting to send a session message but no session was established
     * @throws InvalidKeyException indicates an invalid key was provided
     * @throws InvalidRegistrationIdException indicates an invalid registration id
     */
    @Deprecated(forRemoval = true)
    long sendGroupReaction(GroupRecord groupRecord, RecipientKey targetUserKey, String emoji, MessageKey targetMessageKey, boolean remove)
            throws IOException, InvalidCertificateException, InvalidInputException,
            UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    /**
     * Set for a privacy setting (expiration timer) for a single recipient. A message that encodes
     * this timer will be sent to the user, who's client will apply the setting upon receipt of
     * the message.
     *
     * @param recipientKey the key identifying the conversation
     * @param expireSeconds the new value of the expiration timer, in seconds
     *
     * @return the message record that encodes the new timer value
     */
    MessageRecord sendExpireTimerMessage(RecipientKey recipientKey, int expireSeconds);

    /**
     * Send a sticker message
     *
     * @param recipientKey the key indentifying the conversation
     * @param sendStickerRequest data
     * @return the timestamp, identifying the message key
     *
     * @throws IOException on network or communication error
     * @throws InvalidCertificateException if the Wave server has an invalid certificate
     * @throws InvalidInputException indicates an invalid key or otherwise invalid input
     * @throws UntrustedIdentityException thrown when the key does not match the one stored locally
     * @throws NoSessionException when attempting to send a session message but no session was established
     * @throws InvalidKeyException indicates an invalid key was provided
     * @throws InvalidRegistrationIdException indicates an invalid registration id
    */
    long sendStickerMessage(RecipientKey recipientKey, SendStickerRequest sendStickerRequest)
            throws IOException, InvalidCertificateException, InvalidInputException,
            UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    /**
     * Create a story.
     *
     * @param story Story.
     */
    default void sendStory(Story story) {}

    /**
     * Create a distribution list.
     *
     * @param name distribution list name
     * @param recipientKeys list of members
     * @return The distribution list
     */
    DistributionListDbRecord createDistributionList(String name, Set<RecipientKey> recipientKeys);

    /**
     * Create poll.
     *
     * @param recipientKey the conversation to create the poll in
     * @param question quest
     * @param options the options
     * @param allowMultipleVotes whether multiple votes are allowed
     * @return the created poll.
     */
    default PollRecord createPoll(RecipientKey recipientKey, String question, List<String> options, boolean allowMultipleVotes) {
        // The default creates nothing and returns null. The result must be checked before it is
        // read.
        return null;
    }

    /**
     * Create poll vote.
     *
     * @param key Poll key.
     * @param votes Votes.
     */
    default void createPollVote(PollKey key, List<Integer> votes) {
    }

    /**
     * Create a canvas.
     *
     * @param channelKey Canvas key.
     * @return Canvas record.
     */
    CanvasDbRecord createCanvas(ChannelKey channelKey);

    /**
     * Update canvas.
     *
     * @param request to process.
     * @return Updated canvas record.
     */
    CanvasDbRecord updateCanvas(UpdateCanvasRequest request);

    /**
     * Delete a canvas by key
     *
     * @param canvasKey the canvas key
     * @return true iff a canvas was deleted
     */
    default boolean deleteCanvas(CanvasKey canvasKey) {
        // false is the same answer the default gives for any key, whether or not a canvas exists.
        return false;
    }


    /**
     *
     * @param channelKey Canvas channel key.
     * @return A list of canvases associated with the channel
     */
    default List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) { return List.of(); }

    /**
     * An ordered list of the update entries for a canvas. Ordered descending, newest / highest gid first.
     * @param canvasChannelKey the key of the canvas's channel
     * @param uuid the canvas uuid
     * @return the update history
     */
    default List<CanvasEntryDbRecord> getCanvasHistory(ChannelKey canvasChannelKey, String uuid) { return List.of(); }

    /**
     * username stuff
     */
    Username reserveUsername(String name);
    /**
     * Reservation hands back a libsignal Username object, the same type confirmReservation takes,
     * so the reserved value can be passed straight through.
     */
    boolean confirmReservation(Username username);
    void updateUsernameLink(UsernameLink usernameLink);

    /**
     * Upload a cloud backup.
     *
     * @param progress Progress.
     */
    void exportCloudBackup(BackupStatus progress);

    /**
     * Run a file-based export.
     *
     * @param progress Progress.
     * @param finalBackupPath Final output backup file.
     */
    void exportFileBackup(BackupStatus progress, Path finalBackupPath);

    /**
     * Kept for callers with no listener. It forwards to the two-argument form with a null
     * listener, so implementations override only that form and must accept null there.
     */
    @Deprecated
    default void requestBackfill(MessageKey messageKey) {
       requestBackfill(messageKey, null);
    };

    /**
     * The default does nothing and never invokes the listener, so a caller waiting for a
     * BackfillRequestUpdate receives none.
     */
    default void requestBackfill(MessageKey messageKey, Consumer<BackfillRequestUpdate> listener) {
    };

    /**
     * Retrieve all calls
     *
     * @return the list of calls
     */
    List<CallRecord> getAllCalls();

    /**
     * send call hangup message.
     *
     * @param call to hangup
     */
    void sendCallHangupMessage(Call call);

    /**
     * enable or disable video call.
     *
     * @param videoEnabled video call enabled
     */
    void enableVideoCall(boolean videoEnabled);

    /**
     * Prepare an outgoing call. This is the first part of the two-step process of
     * starting an outgoing call. The second part is to call {@link #startOutgoingCall()}.
     * <p>
     * Note that this is only for calls between one user and another. For group calls, see
     * {@link #prepareOutgoingGroupCall(RecipientKey, boolean)}.
     *
     * @param recipientKey the recipient key of who to call
     * @param video whether to add video as a call feature
     * @return the call object. See {@link Call} for details.
     */
    Call prepareOutgoingCall(RecipientKey recipientKey, boolean video);

    /**
     * Prepare an outgoing group call. This is the first part of the two-step process of
     * starting an outgoing group call. The second part is to call {@link #startOutgoingGroupCall()}.
     * <p>
     *
     * @param recipientKey the recipient key of the group to call
     * @param video whether to add video as a call feature
     * @return the call object. See {@link Call} for details.
     */
    Call prepareOutgoingGroupCall(RecipientKey recipientKey, boolean video);

    /**
     * Start the previously prepared outgoing call
     */
    void startOutgoingCall();

    /**
     * Start the previously prepared outgoing group call
     */
    void startOutgoingGroupCall();

    /**
     * Accept the current incoming call
     */
    void acceptCall();

    /**
     * Hang up the provided call
     */
    void hangupCall(Call call);

    /**
     * Ignore the current incoming call
     */
    void ignoreCall();

    /**
     * Set a listener that is triggered on fatal errors
     */
    default void setOnFatalError(Supplier<Boolean> callback) {}

    /**
     * Set a callback for a restart request
     */
    default void setOnRestartRequest(Consumer<String> callback) {}

    /**
     * Set a listener that is triggered on new incoming messages and other message-related events.
     */
    void setMessageListener(MessagingClient callback);

    /**
     * Add a listener that is triggered on network state changes.
     *
     * @param callback the listener
     * @return whether the listener was added
     */
    boolean addNetworkListener(Consumer<Boolean> callback);

    /**
     * Register and validate an account.
     *
     * @param number E164 number.
     * @param password Password.
     * @param transport transport.
     * @return Registration response.
     */
    default RegistrationResponse registerAccount(String number, String password, String transport) {
        // The default performs no registration and returns null. The response must be null-checked
        // before its fields are read.
        return null;
    }

    /**
     * Confirm a registration confirmation code. Complete the registration process.
     *
     * @param code Confirmation code.
     * @return Registration response.
     */
    default RegistrationResponse confirmRegistrationCode(String code) {
        // As with registerAccount, the default confirms nothing and returns null.
        return null;
    }

    /**
     * Enable cheats.
     * @param enabled Boolean switch
     * @return Whether the call was successful
     */
    default boolean enableCheats(boolean enabled) {
        // The default refuses both switching on and switching off, always reporting false.
        return false;
    }

    /**
     * Check if cheating is enabled
     * @return Whether cheating is enabled
     */
    default boolean hasCheatsEnabled() {
        // Matches the enableCheats default: cheats always read as off.
        return false;
    }

    /**
     * Activate cheats for a specific test
     * @param testName The name of the test in the map
     * @param enabled boolean switch
     * @return Whether activation was possible
     */
    default boolean setCheatFor(String testName, boolean enabled) {
        // The default looks nothing up for testName and always reports that activation was not
        // possible.
        return false;
    }

    /**
     * Check whether cheats for a specific test are enabled
     * @param testName The name of the test in the map
     * @return Boolean switch
     */
    default boolean hasCheatFor(String testName) {
        // Every test name reads as off by default, whatever setCheatFor was given.
        return false;
    }

    /**
     * Set whether to use the proxy server.
     *
     * @param useProxy True to use it; false to shun it.
     */
    default void setUseProxy(final boolean useProxy) {
    }

    /**
     * @return whether the app uses the proxy server/service
     */
    default boolean isUseProxy() {
        // The setter above is a no-op by default, so setUseProxy(true) followed by this getter
        // still yields false unless both are overridden.
        return false;
    }

    /**
     * Set whether to enable the server proxy.
     *
     * @param enabled True to enable it; false to disable it.
     */
    default void setEnableServerProxy(boolean enabled) {
    };

    /**
     * @return whether the app has the server proxy is enabled
     */
    default boolean isEnabledServerProxy() {
        // The server proxy setter above is also a no-op by default, so this always reads false.
        return false;
    }

    /**
     * Identifies a channel to which to share the proxy server URL.
     * @param channelKey identifying the channel
     */
    default void shareProxyWithChannel(ChannelKey channelKey) {
    }

    /**
     * Set whether to use AW.
     *
     * @param useAW true to use it; false to not use it.
     */
    default void setUseAW(boolean useAW) {
    }

    /**
     * @return whether the app uses AW service
     */
    default boolean isUseAW() { return false; }

    /**
     * Set whether to use quic.
     *
     * @param useQuic True to use it; false to shun it.
     */
    default void setUseQuic(final boolean useQuic) {
    }

    /**
     * @return whether the app uses quic
     */
    default boolean isUseQuic() {
        // Like the proxy pair, the default setter drops the value and this getter always reads
        // false.
        return false;
    }

    /**
     * Set whether to use libsignal-net.
     *
     * @param useLibsignalNet True to use it; false to shun it.
     */
    default void setUseLibsignalNet(final boolean useLibsignalNet) {
    }

    /**
     * @return whether the app uses libsignal-net
     */
    default boolean isUseLibsignalNet() {
        // The default setter ignores the value, so this always reports libsignal-net as unused.
        return false;
    }

    /**
     * pin a message
     */
    default void pinMessage(ChannelKey channelKey, MessageKey messageKey) {

    }

    /**
     * get pinned messages.
     */
    default List<MessageKey> getPinMessages(ChannelKey channelKey) {
        // pinMessage above is a no-op by default, so a pin followed by this call still returns an
        // empty, immutable list.
        return List.of();
    }

    /**
     * The default has no analysis data and returns an immutable empty list.
     */
    default List<MessageAnalysisEntry> getMessageAnalysisEntries() {
        return List.of();
    }

    /**
     * Pin a channel.
     * @param channelKey Channel key
     * @param pin Pin flag
     */
    default void setPin(ChannelKey channelKey, boolean pin) {

    }

    /**
     * Export a conversation to a file.
     *
     * @param targetUserKey the conversation to export.
     * @param exportOptions export options.
     * @param outputHtmlFile Output.
     * @return a future for the export.
     */
    default CompletableFuture exportConversation(RecipientKey targetUserKey, ExportOptions exportOptions, File outputHtmlFile) {
        // The return type is a raw CompletableFuture, so any result needs a cast. The default
        // returns null rather than a future, so there is nothing to wait on and callers must check
        // for null.
        return null;
    }

    /**
     * create primary account.
     */
    default void createPrimaryAccount() {
    }

    /**
     * Delete sessions for a particular channel
     * @param channelKey The channel to delete sessions for
     * @return Whether the deletion was successful
     */
    default boolean deleteSessionsForRecipient(RecipientKey channelKey) {
        // The default reports success without deleting any session.
        return true;
    }

    /**
     * The default has no thread data and returns null for every key.
     */
    default MessageRecord getCurrentThreadRoot(final ThreadKey threadKey) {
        return null;
    }
    /**
     * Already completed with an immutable empty list, so join() never blocks here.
     */
    default CompletableFuture<List<ThreadRecord>> getOpenThreads(final ChannelKey channelKey) {
        return CompletableFuture.completedFuture(List.of());
    }
    /**
     * Completes with null rather than a ThreadRecord. ThreadService.openThread takes the same kind
     * of flag: true sets the open bit and false clears it.
     */
    default CompletableFuture<ThreadRecord> openThread(ThreadKey thread, boolean val) {
        return CompletableFuture.completedFuture(null);
    }
}
