package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.protobuf.ByteString;

import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.provision.ProvisioningClient;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

import stubs.SignalServer;

/** The primary phone of one account, played by the tests: it provisions desktops and talks to them as device 1. */
record TestPhone(SignalServer server, String aci, byte[] profileKey, byte[] masterKey) {
    static TestPhone create(SignalServer server, String name) {
        String aci = UUID.randomUUID().toString();
        server.setProfileName(aci, name);
        return new TestPhone(server, aci, random(32), random(32));
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    byte[] storageKey() {
        return new MasterKey(masterKey).deriveStorageServiceKey().serialize();
    }

    ProvisionMessage provisionMessage() {
        return ProvisionMessage.newBuilder().setAci(aci).setNumber("+100").setProfileKey(ByteString.copyFrom(profileKey))
                .setMasterKey(ByteString.copyFrom(masterKey)).build();
    }

    /** Links a new desktop under root through the provisioning flow; it listens when listen is set. */
    EquationManager link(Path root, boolean listen) throws Exception {
        EquationManager m = new EquationManager(root, server);
        m.initialize(true);
        CompletableFuture<ProvisionMessage> got = new CompletableFuture<>();
        m.startProvisioning(new ProvisioningClient() {
            public void gotProvisioningUrl(String url) {
                server.provision(url.substring(url.indexOf("uuid=") + 5), provisionMessage());
            }

            public void gotProvisionMessage(ProvisionMessage message) {
                got.complete(message);
            }
        });
        m.createAccount(got.get(10, TimeUnit.SECONDS), "desktop", new DeviceLinkOptions(), s -> {});
        if (listen) {
            m.startListening();
        }
        return m;
    }

    /** Sends as device 1 to the account of aci. */
    long send(String to, Content content) {
        long timestamp = System.currentTimeMillis();
        server.send(to, Envelope.newBuilder().setSourceServiceId(aci).setSourceDevice(1).setTimestamp(timestamp)
                .setContent(content.toByteString()).build());
        return timestamp;
    }

    /** The next envelope in the phone's queue. */
    Content receive() throws Exception {
        return Content.parseFrom(CompletableFuture.supplyAsync(() -> {
            try {
                return server.receive(aci, 1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).get(10, TimeUnit.SECONDS).getContent());
    }

    /** The next sync message in the phone's queue, past the messages that others sent to this account. */
    SyncMessage receiveSync() throws Exception {
        Content content = receive();
        return content.hasSyncMessage() ? content.getSyncMessage() : receiveSync();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
