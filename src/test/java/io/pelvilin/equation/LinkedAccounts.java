package io.pelvilin.equation;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.user.UserService;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.io.TempDir;

import stubs.SignalServer;

/** Alice's and Bob's phones on one server; each test links the desktops it needs. */
abstract class LinkedAccounts {
    @TempDir
    Path dir;
    final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    final SignalServer server = new SignalServer() {
        @Override
        public void uploadBackup(String aci, byte[] data) {
            backups.put(aci, data);
        }
    };
    final TestPhone alicePhone = TestPhone.create(server, "Alice");
    final TestPhone bobPhone = TestPhone.create(server, "Bob");

    EquationManager alice(boolean listen) throws Exception {
        return alicePhone.link(dir.resolve("alice"), listen);
    }

    EquationManager bob(boolean listen) throws Exception {
        return bobPhone.link(dir.resolve("bob"), listen);
    }

    /** The recipient key of phone's account on m. */
    static RecipientKey key(EquationManager m, TestPhone phone) {
        return m.getUserService().getUserByServiceId(UserService.aci(phone.aci())).recipient().key();
    }
}
