/*
 * Exercises messaging between linked desktops: delivery with a quote and an attachment, edits,
 * group sends from storage records, profile fetches, paging and search. Alice's side is checked
 * right after each send. Bob's side is polled with await. The phones' queues on the stub server
 * are read with Phone.receive, which blocks for up to ten seconds.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;

import stubs.SignalServer;

class ConversationTest extends LinkedAccounts {
    @Test
    void messageWithQuoteAndAttachmentArrives() throws Exception {
        EquationManager alice = alice(false);
        EquationManager bob = bob(false);
        // Bob is linked without listening so that a network listener can be added first. The
        // future completes with the first status reported, which is expected to be true once
        // listening starts.
        CompletableFuture<Boolean> online = new CompletableFuture<>();
        assertTrue(bob.addNetworkListener(online::complete));
        bob.startListening();
        assertTrue(online.get(10, TimeUnit.SECONDS));
        RecipientKey toBob = key(alice, bobPhone);
        // sendMessage returns a long, and the quote's id on Bob's side must equal it.
        long first = alice.sendMessage(toBob, new Message("hello", null), 0, List.of());
        Path file = Files.writeString(dir.resolve("note.txt"), "attached");
        // The quote refers to Alice's stored record of the first message by its key.
        MessageRecord firstRecord = alice.getMessagesForRecipientKey(toBob).get(0);
        alice.sendMessage(toBob, new Message("reply", firstRecord.key()), 0, List.of(new Attachment(file, "text/plain")));

        RecipientKey fromAlice = key(bob, alicePhone);
        // Bob's list holds the two messages in sending order, so index 1 is the reply.
        await(() -> bob.getMessagesForRecipientKey(fromAlice).size() == 2);
        MessageRecord got = bob.getMessagesForRecipientKey(fromAlice).get(1);
        assertEquals("reply", got.body());
        // Messages that arrive on a desktop start out unread.
        assertFalse(got.read());
        assertEquals(alicePhone.aci(), got.sender().aci().getRawUUID().toString());
        assertEquals("hello", bob.getQuoteByMessageKey(got.key()).text());
        assertEquals(first, bob.getQuoteByMessageKey(got.key()).id());
        assertEquals("note.txt", bob.getAttachmentsByMessageKey(got.key()).get(0).fileName());

        // Alice's phone, as device 1 of her account, gets a sent transcript of the desktop's first
        // message naming Bob as destination.
        Content transcript = alicePhone.receive();
        assertEquals(bobPhone.aci(), transcript.getSyncMessage().getSent().getDestinationServiceId());
    }

    @Test
    void editReplacesTheBodyOnBothSides() throws Exception {
        EquationManager alice = alice(false);
        EquationManager bob = bob(true);
        RecipientKey toBob = key(alice, bobPhone);
        // Passing an earlier message's id as the fourth argument edits that message. The same id
        // comes back, and Alice's single record now reads hello.
        long sent = alice.sendMessage(toBob, new Message("helo", null), 0, List.of());
        assertEquals(sent, alice.sendMessage(toBob, new Message("hello", null), sent, List.of()));
        assertEquals("hello", alice.getMessagesForRecipientKey(toBob).get(0).body());
        RecipientKey fromAlice = key(bob, alicePhone);
        // Bob must end with exactly one message whose body is hello. A second message would fail
        // this wait, and so would an edit that was never applied.
        await(() -> bob.getMessagesForRecipientKey(fromAlice).size() == 1
                && "hello".equals(bob.getMessagesForRecipientKey(fromAlice).get(0).body()));
    }

    @Test
    void groupFromStorageRecordsReachesEachMemberButTheSender() throws Exception {
        Phone carolPhone = phone("Carol");
        SignalServer.Group group = new SignalServer.Group(random(32), "Friends",
                List.of(alicePhone.aci(), bobPhone.aci(), carolPhone.aci()));
        // Contacts in storage override profile names: Alice's storage names Bob "Bobby", which the
        // check below expects instead of his profile name Bob.
        server.setStorage(alicePhone.storageKey(), List.of(new SignalServer.Contact(bobPhone.aci(), random(32), "Bobby")),
                List.of(group));
        // Carol is never linked, so her phone queue is read directly.
        server.setStorage(bobPhone.storageKey(), List.of(), List.of(group));
        EquationManager alice = alice(false);
        EquationManager bob = bob(true);
        assertEquals("Bobby", alice.getUserByRecipientKey(key(alice, bobPhone)).name());
        GroupRecord friends = alice.getAllGroups().get(0);
        assertEquals("Friends", friends.title());

        alice.sendGroupMessage(friends.recipient().key(), new Message("hi all", null), List.of());
        // Carol and Bob each get the group message on their phone queues. Alice's phone gets a
        // transcript without a single destination because the message went to a group.
        assertEquals("hi all", carolPhone.receive().getDataMessage().getBody());
        assertEquals("hi all", bobPhone.receive().getDataMessage().getBody());
        assertFalse(alicePhone.receive().getSyncMessage().getSent().hasDestinationServiceId());
        RecipientKey bobsGroup = bob.getAllGroups().get(0).recipient().key();
        // Bob's desktop is a second device of his account, so it also receives the message, stored
        // under his own recipient key for the group.
        await(() -> bob.getMessagesForRecipientKey(bobsGroup).size() == 1);
    }

    @Test
    void profilesChannelsAndMessageSearch() throws Exception {
        EquationManager alice = alice(false);
        CompletableFuture<UserRecord> updated = new CompletableFuture<>();
        alice.setMessageListener(new MessagingClient() {
            public void updateUser(UserRecord user) { updated.complete(user); }
        });
        // Fetching Bob's profile reports the user to the listener. The name comes from the profile
        // name the stub server holds for Bob's ACI.
        alice.retrieveUserByUuidAndProfileKey(UUID.fromString(bobPhone.aci()), new byte[] {1});
        assertEquals("Bob", updated.get(10, TimeUnit.SECONDS).name());
        assertEquals(2, alice.getAllUsers().size());

        RecipientKey toBob = key(alice, bobPhone);
        for (String text : List.of("one", "two", "three")) {
            alice.sendMessage(toBob, new Message(text, null), 0, List.of());
        }
        // Offset 1 with limit 5 over the messages one, two and three skips the first and gives two
        // and three.
        assertEquals(List.of("two", "three"), alice.getMessagesForRecipientKey(toBob, 1, 5).stream().map(MessageRecord::body).toList());
        // Search matches substrings. "t" hits two and three. "hre" hits only three, within Bob's
        // conversation.
        assertEquals(2, alice.searchMessages("t").size());
        assertEquals(1, alice.searchMessagesByRecipientKey("hre", toBob).size());
        // An empty query matches both channels, Alice's own and Bob's, while "ob" matches only
        // Bob's.
        assertEquals(List.of("Alice", "Bob"), alice.searchChannels("", 0, 5).stream().map(ChannelRecord::name).toList());
        assertEquals(1, alice.searchChannels("ob", 0, 5).size());
        // A message sent without a quote has no quote record, so the lookup gives null.
        assertNull(alice.getQuoteByMessageKey(alice.getMessagesForRecipientKey(toBob).get(0).key()));
    }
}
