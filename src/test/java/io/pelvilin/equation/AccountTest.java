package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.provision.ProvisioningClient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;

import stubs.SignalServer;

class AccountTest {
    @TempDir
    Path dir;
    final SignalServer server = new SignalServer();

    @Test
    void storageKeepsTheLinkedAccount() throws Exception {
        TestPhone phone = TestPhone.create(server, "Alice");
        assertFalse(new EquationManager(dir.resolve("other"), server).initialize());
        EquationManager first = phone.link(dir.resolve("alice"), false);
        EquationManager second = new EquationManager(dir.resolve("alice"), server);
        assertTrue(second.initialize());
        assertEquals(first.getAccount().getUser().key(), second.getAccount().getUser().key());
        assertEquals("Alice", second.getAccount().getUser().name());
    }

    @Test
    void provisioningLinksThisDevice() throws Exception {
        TestPhone phone = TestPhone.create(server, "Alice");
        EquationManager m = new EquationManager(dir, server);
        m.initialize(true);
        CompletableFuture<String> url = new CompletableFuture<>();
        CompletableFuture<ProvisionMessage> got = new CompletableFuture<>();
        m.startProvisioning(new ProvisioningClient() {
            public void gotProvisioningUrl(String u) { url.complete(u); }
            public void gotProvisionMessage(ProvisionMessage message) { got.complete(message); }
        });
        assertTrue(url.get().startsWith("sgnl://linkdevice?uuid="));
        server.provision(url.get().substring("sgnl://linkdevice?uuid=".length()), phone.provisionMessage());
        List<String> progress = new ArrayList<>();
        m.createAccount(got.get(10, TimeUnit.SECONDS), "desktop", new DeviceLinkOptions(), progress::add);
        assertFalse(progress.isEmpty());
        assertTrue(m.isProvisioned());
        assertEquals(phone.aci(), m.getSqliteStorageBean().account().getAci());
        assertEquals(2, m.getSqliteStorageBean().account().getDeviceId());
    }
}
