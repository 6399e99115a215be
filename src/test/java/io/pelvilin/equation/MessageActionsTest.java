/*
 * Tests message actions between Alice's and Bob's listening desktops: reactions, read marks synced
 * to Bob's phone, deletes, disappearing-message timers, drafts and sticker packs. Most tests start
 * with send, which links both desktops and leaves each side's keys in fields. An action is then
 * taken on one desktop. Its effect is awaited on the other desktop or read from a phone's queue on
 * the stub server.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.SendStickerRequest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.StickerPackOperation;

import stubs.SignalServer;

class MessageActionsTest extends LinkedAccounts {
    EquationManager alice;
    EquationManager bob;
    RecipientKey toBob;
    RecipientKey fromAlice;

    /** Links both desktops, listening, and sends texts from Alice to Bob; answers Bob's copies. */
    List<MessageRecord> send(String... texts) throws Exception {
        alice = alice(true);
        bob = bob(true);
        toBob = key(alice, bobPhone);
        fromAlice = key(bob, alicePhone);
        for (String text : texts) {
            alice.sendMessage(toBob, new Message(text, null), 0, List.of());
        }
        // With no texts the wait ends at once on zero messages. The timer and sticker tests use
        // this just to link both desktops.
        await(() -> bob.getMessagesForRecipientKey(fromAlice).size() == texts.length);
        return bob.getMessagesForRecipientKey(fromAlice);
    }

    @Test
    void reactionsArriveAndAreRemoved() throws Exception {
        // Each side's reactions are read with that side's own key for the message.
        MessageKey onBob = send("hi").get(0).key();
        MessageKey onAlice = alice.getMessagesForRecipientKey(toBob).get(0).key();
        // Bob reacts in his conversation with Alice. Here the last argument is false, which adds
        // the reaction. Below it is true, which removes it.
        bob.sendReaction(fromAlice, fromAlice, "+1", onBob, false);
        // Bob's own reaction is stored on his side at once with him as author, while Alice's copy
        // is awaited.
        assertEquals("Bob", bob.getReactionsByMessageKey(onBob).get(0).author().name());
        await(() -> alice.getReactionsByMessageKey(onAlice).size() == 1 && alice.getReactionsByMessageKey(onAlice).get(0).emoji().equals("+1"));
        bob.sendReaction(fromAlice, fromAlice, "+1", onBob, true);
        await(() -> alice.getReactionsByMessageKey(onAlice).isEmpty());
    }

    @Test
    void clientReadMarksUpToTheTimestampAndSyncsTheReads() throws Exception {
        List<MessageRecord> got = send("one", "two", "three");
        ChannelKey channel = got.get(0).key().channelKey();
        // Reading up to the second message's sent time marks the first two read. Three messages
        // give true, true, false. The channel's lastRead becomes that time, and one message stays
        // unread.
        bob.clientRead(channel, got.get(1).dateSent());
        assertEquals(List.of(true, true, false), bob.getMessagesForRecipientKey(fromAlice).stream().map(MessageRecord::read).toList());
        assertEquals(got.get(1).dateSent(), bob.getChannelByKey(channel).lastRead());
        assertEquals(1, bob.getChannelByKey(channel).unreadCount());
        // receiveSync skips Alice's messages in Bob's phone queue. The sync lists both reads, and
        // the second carries Alice as sender and the second message's timestamp.
        SyncMessage sync = bobPhone.receiveSync();
        assertEquals(2, sync.getReadCount());
        assertEquals(alicePhone.aci(), sync.getRead(1).getSenderAci());
        assertEquals(got.get(1).dateSent(), sync.getRead(1).getTimestamp());
    }

    @Test
    void deleteEverywhereOrOnlyHere() throws Exception {
        send("a", "b");
        List<MessageRecord> mine = alice.getMessagesForRecipientKey(toBob);
        // true deletes for both sides, so Bob's copy goes too and he is left with one message.
        alice.deleteMessage(mine.get(0).key(), true);
        await(() -> bob.getMessagesForRecipientKey(fromAlice).size() == 1);
        // false deletes only Alice's copy. After a short pause Bob still has b, showing no delete
        // reached him.
        alice.deleteMessage(mine.get(1).key(), false);
        assertTrue(alice.getMessagesForRecipientKey(toBob).isEmpty());
        Thread.sleep(300);
        assertEquals("b", bob.getMessagesForRecipientKey(fromAlice).get(0).body());
    }

    @Test
    void timerMessageSetsBothSidesAndMessagesDisappear() throws Exception {
        send();
        // A timer of 1 comes back on the timer message. It is stored on Alice's recipient at once
        // and on Bob's once the message arrives.
        assertEquals(1, alice.sendExpireTimerMessage(toBob, 1).expiresIn());
        assertEquals(1, alice.getSqliteStorageBean().getRecipientData().findByKey(toBob).expireTimer());
        await(() -> bob.getSqliteStorageBean().getRecipientData().findByKey(fromAlice).expireTimer() == 1);
        // Under the timer, the sent message disappears by itself, which shows up as Alice's list
        // emptying.
        alice.sendMessage(toBob, new Message("soon gone", null), 0, List.of());
        await(() -> alice.getMessagesForRecipientKey(toBob).isEmpty());
    }

    @Test
    void draftsAreKeptPerChannel() throws Exception {
        alice = alice(false);
        // Drafts are keyed by channel, and any of Alice's channels serves here.
        ChannelKey mine = alice.getAllChannels().get(0).key();
        alice.updateDraft(mine, new UpdateDraftRequest("x"));
        // A second update replaces the first draft rather than adding another one.
        alice.updateDraft(mine, new UpdateDraftRequest("y"));
        assertEquals("y", alice.getDraftForChannel(mine).get().text());
        alice.clearDraft(mine);
        assertTrue(alice.getDraftForChannel(mine).isEmpty());
    }

    @Test
    void stickerPacksFollowThePhoneAndStickersArrive() throws Exception {
        byte[] packId = random(16);
        // The pack, with stickers 1 cat and 2 kitten, is published on the stub server before the
        // phone's sync names its id.
        server.putStickerPack(packId, new SignalServer.StickerPack("Cats", Map.of(1, "cat", 2, "kitten")));
        send();
        StickerPackOperation.Builder op = StickerPackOperation.newBuilder().setPackId(ByteString.copyFrom(packId));
        // The phone sends to its own ACI, so the sync reaches Bob's desktop but not device 1. The
        // builder op is reused, so the second run carries the REMOVE type set below.
        Runnable fromPhone = () -> bobPhone.send(bobPhone.aci(), Content.newBuilder().setSyncMessage(SyncMessage.newBuilder()
                .addStickerPackOperation(op)).build());
        fromPhone.run();
        await(() -> bob.getStickerPacks().size() == 1);
        // A pack maps to its sticker list, in which index 1 holds sticker 2 with the emoji kitten.
        assertEquals(new StickerRecord(2, "kitten"), bob.getStickerPacks().values().iterator().next().get(1));
        op.setType(StickerPackOperation.Type.REMOVE);
        fromPhone.run();
        await(() -> bob.getStickerPacks().isEmpty());

        // Bob's copy of a sticker message has the sticker's emoji as its body, even after the pack
        // was removed from his desktop.
        alice.sendStickerMessage(toBob, new SendStickerRequest(packId, new byte[32], 2, "kitten"));
        await(() -> bob.getMessagesForRecipientKey(fromAlice).size() == 1);
        assertEquals("kitten", bob.getMessagesForRecipientKey(fromAlice).get(0).body());
    }
}
