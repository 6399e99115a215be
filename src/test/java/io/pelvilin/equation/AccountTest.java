package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.provision.ProvisioningClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;

class AccountTest extends LinkedAccounts {
    @Test
    void storageKeepsTheLinkedAccount() throws Exception {
        assertFalse(new EquationManager(dir.resolve("other"), server).initialize());
        EquationManager first = alice(false);
        EquationManager second = new EquationManager(dir.resolve("alice"), server);
        assertTrue(second.initialize());
        assertEquals(first.getAccount().getUser().key(), second.getAccount().getUser().key());
        assertEquals("Alice", second.getAccount().getUser().name());
    }

    @Test
    void provisioningLinksThisDevice() throws Exception {
        EquationManager m = new EquationManager(dir, server);
        m.initialize(true);
        CompletableFuture<String> url = new CompletableFuture<>();
        CompletableFuture<ProvisionMessage> got = new CompletableFuture<>();
        m.startProvisioning(new ProvisioningClient() {
            public void gotProvisioningUrl(String u) { url.complete(u); }
            public void gotProvisionMessage(ProvisionMessage message) { got.complete(message); }
        });
        assertTrue(url.get().startsWith("sgnl://linkdevice?uuid="));
        server.provision(url.get().substring("sgnl://linkdevice?uuid=".length()), alicePhone.provisionMessage());
        List<String> progress = new ArrayList<>();
        m.createAccount(got.get(10, TimeUnit.SECONDS), "desktop", new DeviceLinkOptions(), progress::add);
        assertFalse(progress.isEmpty());
        assertTrue(m.isProvisioned());
        assertEquals(alicePhone.aci(), m.getSqliteStorageBean().account().getAci());
        assertEquals(2, m.getSqliteStorageBean().account().getDeviceId());
    }
}
