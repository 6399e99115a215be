/*
 * Shared fixture: one stub server, two phones with fresh random identities, and helpers to link a
 * desktop EquationManager to a phone, push envelopes from a phone and read its queue. The alice
 * and bob helpers link into fixed subfolders of the test's temporary folder. A second manager on
 * the same subfolder therefore sees the stored account. await polls a condition every 20 ms,
 * failing the test after ten seconds.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.user.UserService;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.io.TempDir;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

import stubs.SignalServer;

/** Alice's and Bob's phones, played by the tests, on one server; each test links the desktops it needs. */
abstract class LinkedAccounts {
    /**
     * JUnit injects a new temporary folder for each test instance, so stored accounts never carry
     * over between tests.
     */
    @TempDir
    Path dir;
    /**
     * Backups uploaded by the desktops, keyed by ACI. The override keeps them here because the
     * server's own blob map is private.
     */
    final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    final SignalServer server = new SignalServer() {
        @Override
        public void uploadBackup(String aci, byte[] data) {
            backups.put(aci, data);
        }
    };
    /**
     * Field initialisers run in order, so server exists before phone registers the profile names
     * on it.
     */
    final Phone alicePhone = phone("Alice");
    final Phone bobPhone = phone("Bob");

    /** The primary phone of one account: it provisions desktops and talks to them as device 1. */
    record Phone(SignalServer server, String aci, byte[] profileKey, byte[] masterKey) {
        /**
         * The stub server keys storage records by this derived key, so tests seed a phone's
         * contacts and groups with it.
         */
        byte[] storageKey() {
            return new MasterKey(masterKey).deriveStorageServiceKey().serialize();
        }

        /** Links a new desktop under root through the provisioning flow, checking each step; it listens when listen is set. */
        EquationManager link(Path root, boolean listen) throws Exception {
            EquationManager m = new EquationManager(root, server);
            m.initialize(true);
            CompletableFuture<ProvisionMessage> got = new CompletableFuture<>();
            m.startProvisioning(new ProvisioningClient() {
                public void gotProvisioningUrl(String url) {
                    // The text after uuid= is used as the provisioning address on the stub server,
                    // where the phone queues its ACI and keys.
                    assertTrue(url.startsWith("sgnl://linkdevice?uuid="));
                    server.provision(url.substring(url.indexOf("uuid=") + 5), ProvisionMessage.newBuilder().setAci(aci)
                            .setProfileKey(ByteString.copyFrom(profileKey)).setMasterKey(ByteString.copyFrom(masterKey)).build());
                }

                public void gotProvisionMessage(ProvisionMessage message) {
                    got.complete(message);
                }
            });
            List<String> progress = new ArrayList<>();
            // createAccount waits up to ten seconds for the message handed back through
            // gotProvisionMessage, and it must report at least one progress step.
            m.createAccount(got.get(10, TimeUnit.SECONDS), "desktop", new DeviceLinkOptions(), progress::add);
            assertFalse(progress.isEmpty());
            if (listen) {
                m.startListening();
            }
            return m;
        }

        void send(String to, Content content) {
            // Envelopes go out as device 1 of this account. When to is the phone's own ACI, the
            // stub server delivers to every device but this one. The content is not encrypted.
            server.send(to, Envelope.newBuilder().setSourceServiceId(aci).setSourceDevice(1).setTimestamp(System.currentTimeMillis())
                    .setContent(content.toByteString()).build());
        }

        Content receive() throws Exception {
            // Blocks on device 1's queue and fails the test if nothing arrives within ten seconds.
            return Content.parseFrom(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> server.receive(aci, 1)).getContent());
        }

        /** The next sync message in the phone's queue, past the messages that others sent to this account. */
        SyncMessage receiveSync() throws Exception {
            // The recursion drops each non-sync content ahead of the sync, so later receive calls
            // never see those messages.
            Content content = receive();
            return content.hasSyncMessage() ? content.getSyncMessage() : receiveSync();
        }
    }

    Phone phone(String name) {
        // Each phone gets a random ACI plus random 32-byte profile and master keys. The name
        // becomes the stub server's profile name for that ACI.
        String aci = UUID.randomUUID().toString();
        server.setProfileName(aci, name);
        return new Phone(server, aci, random(32), random(32));
    }

    EquationManager alice(boolean listen) throws Exception {
        return alicePhone.link(dir.resolve("alice"), listen);
    }

    EquationManager bob(boolean listen) throws Exception {
        return bobPhone.link(dir.resolve("bob"), listen);
    }

    static RecipientKey key(EquationManager m, Phone phone) {
        // The key comes from m's user service, so tests resolve it separately on each desktop.
        return m.getUserService().getUserByServiceId(UserService.aci(phone.aci())).recipient().key();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only between polls, so a condition that turns true on the last
        // poll still passes. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
