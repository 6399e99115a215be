/*
 * Tests account features on accounts set up by LinkedAccounts: usernames can be found only after
 * confirmation, distribution lists keep their members, canvas updates count the gid, and both
 * backup kinds contain sent messages.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.UpdateCanvasRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.signal.libsignal.usernames.Username;

class AccountExtrasTest extends LinkedAccounts {
    @Test
    void usernamesAreFoundOnlyOnceConfirmed() throws Exception {
        EquationManager alice = alice(false);
        EquationManager bob = bob(false);
        Username name = alice.reserveUsername("alice");
        assertTrue(alice.confirmReservation(name));
        assertEquals(alicePhone.aci(), bob.searchByUsername(name.getUsername()).aci().getRawUUID().toString());
        // Bob's name is reserved but not confirmed, so searching for it finds nothing.
        assertNull(alice.searchByUsername(bob.reserveUsername("bobby").getUsername()));
        // Reserving "a" returns null.
        assertNull(alice.reserveUsername("a"));
        alice.updateUsernameLink(new UsernameLink(new byte[] {7}, UUID.randomUUID()));
        // The username link entropy bytes are stored in the key_value table.
        assertArrayEquals(new byte[] {7}, alice.getSqliteStorageBean().queryOne(
                "SELECT value FROM key_value WHERE key = 'username_link_entropy'", rs -> rs.getBytes(1)));
    }

    @Test
    void distributionListKeepsItsMembers() throws Exception {
        EquationManager alice = alice(false);
        Set<RecipientKey> members = Set.of(key(alice, bobPhone), key(alice, alicePhone));
        // The list includes the account's own key along with Bob's.
        assertEquals(members, alice.createDistributionList("friends", members).members());
    }

    @Test
    void canvasUpdatesCountTheGid() throws Exception {
        EquationManager alice = alice(false);
        CanvasDbRecord canvas = alice.createCanvas(alice.getAllChannels().get(0).key());
        alice.updateCanvas(new UpdateCanvasRequest(canvas.key(), "a"));
        CanvasDbRecord updated = alice.updateCanvas(new UpdateCanvasRequest(canvas.key(), "ab"));
        // The gid starts at 0 and is 2 after two updates, while the uuid stays the same.
        assertEquals(List.of(0L, 2L, "ab", canvas.uuid()), List.of(canvas.gid(), updated.gid(), updated.content(), updated.uuid()));
    }

    @Test
    void backupsHoldTheMessages() throws Exception {
        EquationManager alice = alice(false);
        alice.sendMessage(key(alice, bobPhone), new Message("kept", null), 0, List.of());
        List<Double> progress = new ArrayList<>();
        alice.exportFileBackup(progress::add, dir.resolve("file.db"));
        alice.exportCloudBackup(progress::add);
        // Each export reports 0.0 and then 1.0, file backup first.
        assertEquals(List.of(0.0, 1.0, 0.0, 1.0), progress);
        // The cloud backup's bytes, kept under Alice's ACI, are written to a file so they can be
        // opened as SQLite.
        Files.write(dir.resolve("cloud.db"), backups.get(alicePhone.aci()));
        for (Path p : List.of(dir.resolve("file.db"), dir.resolve("cloud.db"))) {
            // Both backups must hold the body of the message sent before the exports.
            assertEquals("kept", new SqliteStorageBean(p).queryOne("SELECT body FROM message", rs -> rs.getString(1)));
        }
    }
}
