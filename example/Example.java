// Links Alice's and Bob's desktops on one in-memory SignalServer, with this program playing both phones;
// Alice sends Bob two messages, the second quoting the first, and Bob prints them as they arrive.
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.provision.ProvisioningClient;

import com.google.protobuf.ByteString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;

import stubs.SignalServer;

public class Example {
    public static void main(String[] args) throws Exception {
        // One server object carries both accounts: both desktops are linked against it, and Bob's
        // listener receives Alice's sends through it.
        SignalServer server = new SignalServer();
        // Each desktop gets its own subdirectory under this temporary root, which is passed to the
        // EquationManager constructor.
        Path root = Files.createTempDirectory("equation-example");
        // phone registers the profile name with the server and returns the ProvisionMessage that
        // the phone later hands to its desktop.
        ProvisionMessage alicePhone = phone(server, "Alice");
        ProvisionMessage bobPhone = phone(server, "Bob");
        EquationManager alice = link(server, root.resolve("alice"), alicePhone);
        EquationManager bob = link(server, root.resolve("bob"), bobPhone);
        // Bob looks up Alice by the ACI and profile key taken from her ProvisionMessage. join
        // blocks until the lookup completes, before the listener is set.
        bob.retrieveAndStoreProfile(new ServiceId.Aci(UUID.fromString(alicePhone.getAci())), alicePhone.getProfileKey().toByteArray()).join();

        // Two counts, one per expected message. gotMessage counts down once per call, and await
        // below waits for zero.
        CountDownLatch printed = new CountDownLatch(2);
        bob.setMessageListener(new MessagingClient() {
            @Override
            public void gotMessage(MessageRecord message) {
                System.out.println(message.sender().name() + ": " + message.body());
                printed.countDown();
            }
        });
        // Started only after the listener is set.
        bob.startListening();

        // The looked-up profile yields Bob's recipient key, which addresses both sends and the
        // channel lookup below.
        RecipientKey toBob = alice.retrieveAndStoreProfile(new ServiceId.Aci(UUID.fromString(bobPhone.getAci())),
                bobPhone.getProfileKey().toByteArray()).join().recipient().key();
        // The returned long is used as the message timestamp. Together with Alice's channel for
        // Bob, it forms the MessageKey that the second message quotes.
        long first = alice.sendMessage(toBob, new Message("Hi Bob!", null), 0, List.of());
        MessageKey firstKey = new MessageKey(alice.getChannelByRecipientKey(toBob).key(), first);
        alice.sendMessage(toBob, new Message("Did you get my first message?", firstKey), 0, List.of());
        // await returns false if ten seconds pass with fewer than two messages printed.
        if (!printed.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Bob did not get both messages");
        }
    }

    /**
     * Each call makes a fresh random ACI and a new master key; the number and profile key are the
     * same for both phones.
     */
    static ProvisionMessage phone(SignalServer server, String name) {
        String aci = UUID.randomUUID().toString();
        server.setProfileName(aci, name);
        return ProvisionMessage.newBuilder().setAci(aci).setNumber("+15550100").setProfileKey(ByteString.copyFrom(new byte[32]))
                .setMasterKey(ByteString.copyFrom(MasterKey.createNew(new SecureRandom()).serialize())).build();
    }

    /** Links a desktop: the phone answers the provisioning URL with its ProvisionMessage. */
    static EquationManager link(SignalServer server, Path root, ProvisionMessage phone) throws Exception {
        EquationManager desktop = new EquationManager(root, server);
        desktop.initialize(true);
        // Completed from the provisioning callback, it lets link block until the ProvisionMessage
        // arrives.
        CompletableFuture<ProvisionMessage> received = new CompletableFuture<>();
        desktop.startProvisioning(new ProvisioningClient() {
            @Override
            public void gotProvisioningUrl(String url) {
                // Passes the text after "uuid=": indexOf finds where it starts, and adding 5, the
                // length of "uuid=", skips past it, so "...?uuid=abc" yields "abc".
                server.provision(url.substring(url.indexOf("uuid=") + 5), phone);
            }

            @Override
            public void gotProvisionMessage(ProvisionMessage message) {
                received.complete(message);
            }
        });
        // get waits at most ten seconds and throws TimeoutException if provisioning has not
        // completed; the last argument ignores progress steps.
        desktop.createAccount(received.get(10, TimeUnit.SECONDS), "Desktop", new DeviceLinkOptions(), step -> {});
        return desktop;
    }
}
