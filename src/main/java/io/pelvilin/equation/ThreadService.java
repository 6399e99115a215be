/*
 * Manages message threads stored in SQLite. It creates a thread rooted at an existing message,
 * finds threads by channel or by a hash of the root author's ACI and send time, and sets or clears
 * per-thread status bits such as the open flag. Thread rows come from the ThreadData held by the
 * storage bean, and each ThreadRecord view adds an unread count that is queried from message data
 * on every conversion. createThread and findByOriginalAuthorAndTimestamp share the private hash,
 * so a thread created from a message can later be found from that author's UUID string and
 * timestamp.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.thread.CreateThreadRequest;
import io.pelvilin.clientdata.thread.ThreadData;
import io.pelvilin.clientdata.thread.ThreadDbRecord;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.equation.message.MessageService;
import io.pelvilin.equation.model.ThreadRecord;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

public class ThreadService {
    private final EquationManager equation;
    private final SqliteStorageBean storageBean;
    private final ThreadData threadData;
    private final MessageService messageService;
    private final UserService userService;

    /**
     * This is a bit index, not a mask: openThread and findOpenThreads both shift by it, so an open
     * thread carries bit value 2 in statusFlags.
     */
    public static final int FLAG_OPEN = 1;

    private static final Logger LOG = Logger.getLogger(ThreadService.class.getName());
    
    public ThreadService(final EquationManager equation,
                         final SqliteStorageBean storageBean,
                         final MessageService messageService,
                         final UserService userService) {
        this.equation = equation;
        this.storageBean = storageBean;
        this.threadData = storageBean.getThreadData();
        this.messageService = messageService;
        this.userService = userService;
    }

    /**
     * The channel is resolved from the root message's receiver key and the author from its sender
     * key. The message row is linked to the thread only after threadData.createThread returns,
     * because the thread key exists only from that point.
     */
    public ThreadKey createThread(MessageKey messageKey) {
        MessageDbRecord messageDbRecord = this.messageService.findByMessageKey(messageKey);
        ChannelKey channelKey = storageBean.getChannelData().findByRecipientKey(messageDbRecord.receiverKey());
        UserRecord sender = userService.getUserByUserKey(messageDbRecord.senderKey());
        
        byte[] hash;
        try {
            // The hash must use the same inputs that findByOriginalAuthorAndTimestamp later
            // recomputes: the sender's raw ACI UUID and the message's dateSent.
            hash = hash(sender.aci().getRawUUID(), messageDbRecord.dateSent());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Could not create hash");
        }
        
        CreateThreadRequest request = new CreateThreadRequest(channelKey,
                messageDbRecord.key(), hash, 0, 0);
        ThreadKey threadKey = this.threadData.createThread(request);
        this.storageBean.getMessageData().updateThread(messageKey, threadKey);
        return threadKey;
    }

    public ThreadDbRecord getThreadByKey(ThreadKey threadKey) {
        return this.threadData.findByKey(threadKey);
    }

    /**
     * The root is whatever message key the thread row currently holds as firstMessageKey, fetched
     * through messageService.
     */
    public MessageDbRecord getCurrentRoot(ThreadKey threadKey) {
        final ThreadDbRecord threadRecord = this.threadData.findByKey(threadKey);
        final MessageKey firstMessageKey = threadRecord.firstMessageKey();
        return this.messageService.findByMessageKey(firstMessageKey);
    }
    
    /**
     * uuidString must be parseable by UUID.fromString, which otherwise throws
     * IllegalArgumentException. The result is whatever findByOriginalHash returns for the
     * recomputed digest.
     */
    public ThreadDbRecord findByOriginalAuthorAndTimestamp(String uuidString, long timestamp) {
        UUID uuid = UUID.fromString(uuidString);
        byte[] hash;
        try {
            hash = hash(uuid, timestamp);
            return threadData.findByOriginalHash(hash);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("No SHA-256 available?");
        }
    }

    public List<ThreadRecord> findOpenThreads(RecipientKey channelUserKey) {
        ChannelKey channelKey = storageBean.getChannelData().findByRecipientKey(channelUserKey);
        return findOpenThreads(channelKey);
    }

    /**
     * Keeps only the channel's threads whose open bit is set. Each match goes through
     * getThreadRecord, which costs one unread-count query per thread.
     */
    public List<ThreadRecord> findOpenThreads(ChannelKey channelKey) {
        List<ThreadDbRecord> candidates = threadData.findByChannel(channelKey);
        List<ThreadRecord> answer = new ArrayList<>();
        for (ThreadDbRecord rec : candidates) {
            if (hasFlag(rec.statusFlags(), ThreadService.FLAG_OPEN)) {
                answer.add(getThreadRecord(rec));
            }
        }
        return answer;
    }

    public List<ThreadRecord> findAllThreads(ChannelKey channelKey) {
        List<ThreadDbRecord> candidates = threadData.findByChannel(channelKey);
        List<ThreadRecord> answer = new ArrayList<>();
        for (ThreadDbRecord rec : candidates) {
            answer.add(getThreadRecord(rec));
        }
        return answer;
    }

    /**
     * Sets or clears the open bit, then rereads the row, so the returned record reflects the
     * persisted flags and a fresh unread count.
     */
    public ThreadRecord openThread(ThreadKey threadKey, boolean open) {
        LOG.info(() -> (open ?  "Open" : "Close")  + " Thread " + threadKey);
        setStatusFlag(threadKey, ThreadService.FLAG_OPEN, open);
        return getThreadRecord(getThreadByKey(threadKey));
    }

    /**
     * Sets all status flags of a thread at once. To set or modify a single flag,
     * see {@link #setStatusFlag(ThreadKey, int, boolean)}.
     * @param threadKey the key to update
     * @param statusFlags a set of flags to persist - overriding whatever is set until now
     */
    public void updateStatusFlags(ThreadKey threadKey, int statusFlags) {
        this.threadData.updateStatusFlags(threadKey, statusFlags);
    }

    /**
     * Updates a single flag. The index can have value 0-31, as the flags are stored in a single int.
     * @param threadKey The key to update
     * @param flagIndex The bit index to set or clear.
     * @param val new value for the flag
     * @return old value of the flag
     */
    public boolean setStatusFlag(ThreadKey threadKey, int flagIndex, boolean val) {
        if (flagIndex > 31 || flagIndex < 0) {
            throw new IllegalArgumentException("Can't change index outside 0-31 range, but was " + flagIndex);
        }
        // Read-modify-write: every bit other than flagIndex is written back exactly as it was
        // loaded.
        final ThreadDbRecord record = this.threadData.findByKey(threadKey);
        final int oldFlags = record.statusFlags();
        boolean old = hasFlag(oldFlags, flagIndex);

        // Example: with oldFlags 5 (binary 101), index 1 and val true give 5 | 2 = 7 and return
        // false; index 0 and val false give 5 & ~1 = 4 and return true.
        int newFlags = (val)? (oldFlags | (1 << flagIndex)) : (oldFlags & ~(1 << flagIndex));
        updateStatusFlags(threadKey, newFlags);
        return old;
    }

    public int getUnreadCount(ThreadKey key) {
        return this.storageBean.getMessageData().countUnreadMessagesByThread(key);
    }

    public ThreadRecord getThreadRecord(ThreadDbRecord dbr) {
        int unreadCount = this.storageBean.getMessageData().countUnreadMessagesByThread(dbr.key());
        return new ThreadRecord(dbr.key(), dbr.channelKey(), dbr.firstMessageKey(), dbr.position(), dbr.statusFlags(), unreadCount);
    }

    /**
     * Packs the UUID's most and least significant bits, then the timestamp, as three big-endian
     * longs into 24 bytes; SHA-256 turns them into a 32-byte digest. Changing the field order or
     * the byte order would stop lookups from matching stored hashes.
     */
    private byte[] hash(UUID aci, long timestamp) throws NoSuchAlgorithmException {
        ByteBuffer bb = ByteBuffer.allocate(Long.BYTES * 3);
        bb.putLong(aci.getMostSignificantBits());
        bb.putLong(aci.getLeastSignificantBits());
        bb.putLong(timestamp);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(bb.array());
    }

    /**
     * Java uses only the low five bits of an int shift count, so index 32 would test bit 0.
     * setStatusFlag rejects indexes outside 0-31 before shifting.
     */
    static boolean hasFlag(int flags, int index) {
        return (flags & (1 << index)) != 0;
    }
}
