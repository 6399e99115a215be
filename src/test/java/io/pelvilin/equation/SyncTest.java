/*
 * Tests how Bob's desktop handles sync messages from his phone: sent transcripts and reads,
 * storage keys, block lists, configuration, call events, attachment backfill, and threads on a
 * message. fromBobsPhone sends each sync to the phone's own ACI, so the stub server delivers it
 * only to the desktop. Each effect on the desktop is awaited.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.equation.attachment.BackfillRequestUpdate;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.AttachmentBackfillRequest;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.CallEvent;

import stubs.SignalServer;

class SyncTest extends LinkedAccounts {
    EquationManager bob;
    RecipientKey alice;

    void fromBobsPhone(SyncMessage.Builder sync) {
        bobPhone.send(bobPhone.aci(), Content.newBuilder().setSyncMessage(sync).build());
    }

    /** Links Bob's desktop, listening, and has Alice's phone send him a message with a timer and an attachment. */
    MessageRecord messageFromAlice() throws Exception {
        bob = bob(true);
        alice = key(bob, alicePhone);
        // Alice's phone sends straight to Bob's ACI: timestamp 500, timer 60 and one attachment
        // named old. Later tests read these values back.
        alicePhone.send(bobPhone.aci(), Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("hi").setTimestamp(500)
                .setExpireTimer(60).addAttachments(AttachmentPointer.newBuilder().setFileName("old"))).build());
        await(() -> bob.getMessagesForRecipientKey(alice).size() == 1);
        return bob.getMessagesForRecipientKey(alice).get(0);
    }

    @Test
    void transcriptsAndReads() throws Exception {
        messageFromAlice();
        Phone carol = phone("Carol");
        // A transcript of a message Bob's phone sent to Carol, who has no desktop. It must show up
        // on Bob's desktop under Carol's recipient, already read.
        fromBobsPhone(SyncMessage.newBuilder().setSent(SyncMessage.Sent.newBuilder().setDestinationServiceId(carol.aci())
                .setMessage(DataMessage.newBuilder().setBody("from phone").setTimestamp(600))));
        SyncMessage.Read.Builder read = SyncMessage.Read.newBuilder().setSenderAci(alicePhone.aci());
        // Two reads: timestamp 1 matches nothing, and 500 matches Alice's message. The builder is
        // reused with a new timestamp for each.
        fromBobsPhone(SyncMessage.newBuilder().addRead(read.setTimestamp(1).build()).addRead(read.setTimestamp(500).build()));
        // Marking the message read starts its 60 timer, so expireStarted turning positive shows
        // that the read was applied.
        await(() -> bob.getMessagesForRecipientKey(alice).get(0).expireStarted() > 0);
        assertTrue(bob.getMessagesForRecipientKey(alice).get(0).read());
        assertTrue(bob.getMessagesForRecipientKey(key(bob, carol)).get(0).read());
    }

    @Test
    void keysBlockedAndConfiguration() throws Exception {
        byte[] master = random(32);
        SignalServer.Group club = new SignalServer.Group(random(32), "Club", List.of(bobPhone.aci()));
        // Storage is seeded under a key derived from a fresh master key, not the phone's own. The
        // group can therefore only appear after the Keys sync below hands that master key over.
        server.setStorage(new MasterKey(master).deriveStorageServiceKey().serialize(), List.of(), List.of(club));
        bob = bob(true);
        alice = key(bob, alicePhone);
        fromBobsPhone(SyncMessage.newBuilder().setKeys(SyncMessage.Keys.newBuilder().setMaster(ByteString.copyFrom(master))));
        await(() -> bob.getAllGroups().size() == 1);
        GroupRecord group = bob.getAllGroups().get(0);
        bob.setMessageListener(null);
        // One Blocked sync names Alice's ACI and the Club group. Alice's flag is awaited here, and
        // the group's flag is asserted further down.
        fromBobsPhone(SyncMessage.newBuilder().setBlocked(SyncMessage.Blocked.newBuilder().addAcis(alicePhone.aci())
                .addGroupIds(ByteString.copyFrom(group.getGroupIdentifier().serialize()))));
        await(() -> bob.getUserByRecipientKey(alice).recipient().blocked());
        Map<String, String> config = new ConcurrentHashMap<>();
        bob.setMessageListener(new MessagingClient() {
            public void setConfigProperty(String key, String value) { config.put(key, value); }
        });
        fromBobsPhone(SyncMessage.newBuilder().setConfiguration(SyncMessage.Configuration.newBuilder().setReadReceipts(true)));
        // Turning read receipts on reaches the listener as the property readReceiptEnable with the
        // string value true.
        await(() -> "true".equals(config.get("readReceiptEnable")));
        assertTrue(bob.getGroupRecordByRecipientKey(group.recipient().key()).recipient().blocked());
        assertThrows(RuntimeException.class, () -> bob.getSyncMessageProcessor().processSyncMessage(null,
                SyncMessage.getDefaultInstance(), bob.getAccount().getUser(), bob.getAccount().getUser().recipient()));
    }

    @Test
    void callEventsAreLogged() throws Exception {
        bob = bob(true);
        // A call event with id 7 and time 100, whose conversation id is Alice's ACI in UTF-8. It
        // is logged as an incoming, accepted video call with Alice.
        fromBobsPhone(SyncMessage.newBuilder().setCallEvent(CallEvent.newBuilder().setId(7).setTimestamp(100)
                .setConversationId(ByteString.copyFromUtf8(alicePhone.aci())).setType(CallEvent.Type.VIDEO_CALL)));
        await(() -> bob.getAllCalls().equals(List.of(new CallRecord(7, key(bob, alicePhone), "VIDEO_CALL", "INCOMING", "ACCEPTED", 100))));
    }

    @Test
    void backfillResponseReplacesTheAttachmentsOnce() throws Exception {
        MessageKey key = messageFromAlice().key();
        List<BackfillRequestUpdate> updates = new CopyOnWriteArrayList<>();
        // The request goes to Bob's phone as a sync naming Alice's conversation. updates collects
        // every report the desktop makes for it.
        bob.requestBackfill(key, updates::add);
        // Bob's phone queue also holds Alice's data message from messageFromAlice, and receiveSync
        // skips it.
        AttachmentBackfillRequest request = bobPhone.receiveSync().getAttachmentBackfillRequest();
        assertEquals(alicePhone.aci(), request.getTargetConversation().getThreadServiceId());
        // The response echoes the request's target message and carries one attachment named new.
        SyncMessage.Builder response = SyncMessage.newBuilder().setAttachmentBackfillResponse(SyncMessage.AttachmentBackfillResponse
                .newBuilder().setTargetMessage(request.getTargetMessage()).addAttachments(AttachmentPointer.newBuilder().setFileName("new")));
        fromBobsPhone(response);
        // The same response is sent twice, yet only one update may follow. This is checked again
        // after a 300 ms pause, and the stored attachment ends up as new.
        fromBobsPhone(response);
        await(() -> updates.size() == 1);
        assertEquals("new", updates.get(0).attachments().get(0).fileName());
        Thread.sleep(300);
        assertEquals(1, updates.size());
        assertEquals("new", bob.getAttachmentsByMessageKey(key).get(0).fileName());
    }

    @Test
    void threadsOpenAndCloseOnAMessage() throws Exception {
        MessageRecord root = messageFromAlice();
        ThreadKey thread = bob.createThreadRoot(root.key()).join();
        // A separate ThreadService over Bob's storage finds the thread by Alice's ACI and the
        // root's timestamp 500.
        ThreadService threads = new ThreadService(bob, bob.getSqliteStorageBean(), bob.getMessageService(), bob.getUserService());
        assertEquals(thread, threads.findByOriginalAuthorAndTimestamp(alicePhone.aci(), 500).key());
        assertEquals("hi", bob.getCurrentThreadRoot(thread).body());
        ChannelKey channel = root.key().channelKey();
        // A new thread is not open until openThread is called with true. Open threads report
        // status flags of 2, and calling with false closes the thread again.
        assertTrue(bob.getOpenThreads(channel).join().isEmpty());
        assertEquals(1, bob.openThread(thread, true).join().unreadCount());
        assertEquals(2, bob.getOpenThreads(channel).join().get(0).statusFlags());
        bob.openThread(thread, false);
        assertTrue(bob.getOpenThreads(channel).join().isEmpty());
        assertThrows(IllegalArgumentException.class, () -> threads.setStatusFlag(thread, 32, true));
    }
}
