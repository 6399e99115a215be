/*
 * Checks that a desktop linked through Alice's phone is stored under its folder, is read back by a
 * new manager on that folder, and carries the phone's ACI.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AccountTest extends LinkedAccounts {
    @Test
    void storageKeepsTheLinkedAccount() throws Exception {
        // A folder where nothing was linked makes initialize report false; the same call on
        // Alice's folder below reports true.
        assertFalse(new EquationManager(dir.resolve("other"), server).initialize());
        EquationManager first = alice(false);
        EquationManager second = new EquationManager(dir.resolve("alice"), server);
        assertTrue(second.initialize());
        assertEquals(first.getAccount().getUser().key(), second.getAccount().getUser().key());
        assertEquals("Alice", second.getAccount().getUser().name());
    }

    /** Phone.link checks the provisioning URL, the ProvisionMessage handed back and the progress reports. */
    @Test
    void provisioningLinksThisDevice() throws Exception {
        EquationManager m = alice(false);
        assertTrue(m.isProvisioned());
        assertEquals(alicePhone.aci(), m.getSqliteStorageBean().account().getAci());
        // The stub server counts the phone's own queue as device 1, and linkDevice hands out the
        // queue count plus one, so the desktop gets 2.
        assertEquals(2, m.getSqliteStorageBean().account().getDeviceId());
    }
}
