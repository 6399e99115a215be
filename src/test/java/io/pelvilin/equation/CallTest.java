/*
 * Drives one-to-one and group calls between Alice's and Bob's linked desktops and checks call
 * states and each side's call log. The caller's Call object is checked directly. Bob's side is
 * seen only through a listener that keeps the latest Call it is given in bobCall. Tests poll that
 * reference with await rather than reading it once.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.Call.State;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import stubs.SignalServer;

class CallTest extends LinkedAccounts {
    final AtomicReference<Call> bobCall = new AtomicReference<>();
    EquationManager alice;
    EquationManager bob;

    EquationManager watchedBob() throws Exception {
        bob = bob(true);
        bob.setMessageListener(new MessagingClient() {
            public void updateCall(Call call) { bobCall.set(call); }
        });
        return bob;
    }

    /** Alice calls Bob until it rings at his desktop. */
    Call ring(boolean video) throws Exception {
        alice = alice(true);
        watchedBob();
        // The returned Call is Alice's own object, so its RINGING state is asserted at once, while
        // Bob's state is awaited through his listener.
        Call out = alice.prepareOutgoingCall(key(alice, bobPhone), video);
        alice.startOutgoingCall();
        assertEquals(State.RINGING, out.getState());
        await(() -> bobCallIs(State.RINGING));
        return out;
    }

    /**
     * This stays false until Bob's listener has reported a call at all, so await keeps polling
     * instead of failing on null.
     */
    boolean bobCallIs(State state) {
        return bobCall.get() != null && bobCall.get().getState() == state;
    }

    @Test
    void callRingsIsAcceptedAndHungUp() throws Exception {
        Call out = ring(true);
        assertFalse(bobCall.get().isOutgoing());
        assertTrue(bobCall.get().isVideo());
        bob.acceptCall();
        await(() -> out.getState() == State.CONNECTED);
        alice.hangupCall(out);
        await(() -> bobCallIs(State.ENDED));
        // Each side logs the call from its own view. Alice's entry is OUTGOING. Bob's entry
        // records a video call that was incoming and accepted.
        assertEquals("OUTGOING", alice.getAllCalls().get(0).direction());
        assertEquals(List.of("VIDEO_CALL", "INCOMING", "ACCEPTED"),
                List.of(bob.getAllCalls().get(0).type(), bob.getAllCalls().get(0).direction(), bob.getAllCalls().get(0).event()));
    }

    @Test
    void ignoredCallEndsOnBothSides() throws Exception {
        Call out = ring(false);
        bob.ignoreCall();
        // Bob's own state is checked right after ignoreCall. Alice's end has to come over the
        // server, so it is awaited.
        assertTrue(bobCallIs(State.ENDED));
        assertEquals("NOT_ACCEPTED", bob.getAllCalls().get(0).event());
        await(() -> out.getState() == State.ENDED);
    }

    @Test
    void groupCallRingsAtTheMembers() throws Exception {
        SignalServer.Group team = new SignalServer.Group(random(32), "Team", List.of(alicePhone.aci(), bobPhone.aci()));
        // Both phones' storage holds the same group, so each linked desktop finds it as its first
        // group.
        server.setStorage(alicePhone.storageKey(), List.of(), List.of(team));
        server.setStorage(bobPhone.storageKey(), List.of(), List.of(team));
        alice = alice(false);
        watchedBob();
        Call call = alice.prepareOutgoingGroupCall(alice.getAllGroups().get(0).recipient().key(), false);
        alice.startOutgoingGroupCall();
        // A group call is CONNECTED for the caller as soon as it starts, not RINGING as in ring.
        // Members are rung with the same call id.
        assertEquals(State.CONNECTED, call.getState());
        await(() -> bobCallIs(State.RINGING));
        assertTrue(bobCall.get().isGroup());
        assertEquals(call.getCallId(), bobCall.get().getCallId());
        assertEquals("GROUP_CALL", alice.getAllCalls().get(0).type());
    }
}
