/*
 * Tracks one current call at a time and moves it through its states. It sends call messages over
 * the signal bridge, writes call events to call data and tells the wave client of each state
 * change. An outgoing call starts with prepare and then startOutgoingCall or
 * startOutgoingGroupCall. An incoming call starts with processCallMessage carrying an offer, or
 * with processGroupCallUpdate, and is then answered with acceptCall or ignoreCall. Methods that
 * read current need one of these first; with no call, they throw a NullPointerException.
 */
package io.pelvilin.equation.call;

import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.CallEvent;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.CallLinkUpdate;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.CallLogEvent;

public class WaveCallManager {
    private static final Logger LOG = Logger.getLogger(WaveCallManager.class.getName());

    private final EquationManager equation;
    private final CallData callData;
    /**
     * Each prepare, incoming offer or group call update replaces this call, whatever state the
     * previous call was in; volatile so every thread reads the latest one.
     */
    private volatile Call current;

    public WaveCallManager(EquationManager equation) {
        this.equation = equation;
        this.callData = equation.getSqliteStorageBean().getCallData();
    }

    public Call prepare(RecipientKey recipientKey, boolean video, boolean group) {
        // The id is drawn from 1 up to Long.MAX_VALUE exclusive, so it is never 0 or negative.
        current = new Call(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE), recipientKey, group, true, video);
        return current;
    }

    /**
     * The event stays logged as NOT_ACCEPTED; a later answer only changes the state and logs
     * nothing.
     */
    public void startOutgoingCall() {
        Call call = current;
        send(call, CallMessage.newBuilder().setOffer(CallMessage.Offer.newBuilder().setId(call.getCallId())
                .setType(call.isVideo() ? CallMessage.Offer.Type.VIDEO : CallMessage.Offer.Type.AUDIO)));
        log(call, CallEvent.Event.NOT_ACCEPTED);
        setState(call, Call.State.RINGING);
    }

    /**
     * The call id travels as the decimal eraId string, which processGroupCallUpdate parses back
     * with Long.parseLong; the call is logged ACCEPTED and goes straight to CONNECTED without
     * ringing.
     */
    public void startOutgoingGroupCall() {
        Call call = current;
        equation.getSignalBridge().sendDataMessage(recipient(call), DataMessage.newBuilder()
                .setGroupCallUpdate(DataMessage.GroupCallUpdate.newBuilder().setEraId(String.valueOf(call.getCallId()))), 0);
        log(call, CallEvent.Event.ACCEPTED);
        setState(call, Call.State.CONNECTED);
    }

    /**
     * Answers the current call under its own id, e.g. offer id 42 gets answer id 42.
     */
    public void acceptCall() {
        Call call = current;
        send(call, CallMessage.newBuilder().setAnswer(CallMessage.Answer.newBuilder().setId(call.getCallId())));
        log(call, CallEvent.Event.ACCEPTED);
        setState(call, Call.State.CONNECTED);
    }

    /**
     * Only sends the hangup; the state is left as it is, and hangupCall adds the move to ENDED.
     */
    public void sendCallHangupMessage(Call call) {
        send(call, CallMessage.newBuilder().setHangup(CallMessage.Hangup.newBuilder().setId(call.getCallId())));
    }

    public void hangupCall(Call call) {
        sendCallHangupMessage(call);
        setState(call, Call.State.ENDED);
    }

    /**
     * Declines with a busy message rather than a hangup, logs the call as not accepted and ends it
     * locally.
     */
    public void ignoreCall() {
        Call call = current;
        send(call, CallMessage.newBuilder().setBusy(CallMessage.Busy.newBuilder().setId(call.getCallId())));
        log(call, CallEvent.Event.NOT_ACCEPTED);
        setState(call, Call.State.ENDED);
    }

    /**
     * Changes only the local flag and tells the client; nothing is sent to the peer.
     */
    public void enableVideoCall(boolean videoEnabled) {
        current.setVideo(videoEnabled);
        equation.getWaveClient().updateCall(current);
    }

    /**
     * An offer always creates an incoming, non-group call for the sender. Any other message must
     * match the current call's id, or it is only logged.
     */
    public void processCallMessage(UserRecord sender, CallMessage message) {
        if (message.hasOffer()) {
            Call call = new Call(message.getOffer().getId(), sender.recipient().key(), false, false,
                    message.getOffer().getType() == CallMessage.Offer.Type.VIDEO);
            current = call;
            log(call, CallEvent.Event.NOT_ACCEPTED);
            setState(call, Call.State.RINGING);
            return;
        }
        Call call = current;
        long id = message.hasAnswer() ? message.getAnswer().getId()
                : message.hasHangup() ? message.getHangup().getId() : message.getBusy().getId();
        if (call == null || call.getCallId() != id) {
            LOG.info("Call message for call " + id + ", which is not the current one");
        } else {
            // Example: the current id is 42; an answer with id 42 gives CONNECTED, a hangup or
            // busy with id 42 gives ENDED.
            setState(call, message.hasAnswer() ? Call.State.CONNECTED : Call.State.ENDED);
        }
    }

    public void processGroupCallUpdate(RecipientRecord group, DataMessage.GroupCallUpdate update) {
        // The eraId must be a decimal long, or Long.parseLong throws a NumberFormatException; the
        // call is incoming, not video, and keyed by the group.
        Call call = new Call(Long.parseLong(update.getEraId()), group.key(), true, false, false);
        current = call;
        log(call, CallEvent.Event.NOT_ACCEPTED);
        setState(call, Call.State.RINGING);
    }

    /**
     * Applies a call event synced from another device. DELETED removes the entry by id; any other
     * event is stored with its enum names as strings.
     */
    public void processCallEvent(CallEvent event) {
        if (event.getEvent() == CallEvent.Event.DELETED) {
            callData.delete(event.getId());
            return;
        }
        // The conversation id bytes are read as a UTF-8 ACI string; getUserByServiceId creates the
        // user if unknown, and a malformed UUID throws.
        String peer = event.getConversationId().toString(StandardCharsets.UTF_8);
        RecipientKey peerKey = equation.getUserService().getUserByServiceId(UserService.aci(peer)).recipient().key();
        callData.store(new CallRecord(event.getId(), peerKey, event.getType().name(), event.getDirection().name(), event.getEvent().name(),
                event.getTimestamp()));
    }

    public void processCallLinkUpdate(CallLinkUpdate update) {
        LOG.info("Call link update received; call links are not kept");
    }

    public void processCallLogEvent(CallLogEvent event) {
        // Only CLEAR removes entries, up to the event's timestamp; other types are ignored.
        if (event.getType() == CallLogEvent.Type.CLEAR) {
            callData.deleteUpTo(event.getTimestamp());
        }
    }

    private void log(Call call, CallEvent.Event event) {
        // Group takes precedence over video, and video over audio; the timestamp is the local
        // clock, not a message time.
        CallEvent.Type type = call.isGroup() ? CallEvent.Type.GROUP_CALL : call.isVideo() ? CallEvent.Type.VIDEO_CALL : CallEvent.Type.AUDIO_CALL;
        CallEvent.Direction direction = call.isOutgoing() ? CallEvent.Direction.OUTGOING : CallEvent.Direction.INCOMING;
        callData.store(new CallRecord(call.getCallId(), call.getRecipientKey(), type.name(), direction.name(), event.name(),
                System.currentTimeMillis()));
    }

    private void send(Call call, CallMessage.Builder message) {
        // Each send takes a fresh timestamp from nextTimestamp; for a group, the bridge sends the
        // message to every member except ourselves.
        equation.getSignalBridge().send(recipient(call), Content.newBuilder().setCallMessage(message).build(),
                equation.getSignalBridge().nextTimestamp());
    }

    private RecipientRecord recipient(Call call) {
        return equation.getSqliteStorageBean().getRecipientData().findByKey(call.getRecipientKey());
    }

    /**
     * Setting the state and notifying the client always go together, so the client sees every
     * transition.
     */
    private void setState(Call call, Call.State state) {
        call.setState(state);
        equation.getWaveClient().updateCall(call);
    }
}
