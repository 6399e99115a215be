/*
 * Mutable call model: id, peer, group and direction are fixed at construction. The video flag and
 * state are volatile, so a change on one thread is seen by others. A call starts PREPARED, and
 * setState accepts any state with no transition check.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.recipient.RecipientKey;

public class Call {
    public enum State { PREPARED, RINGING, CONNECTED, ENDED }

    private final long callId;
    private final RecipientKey recipientKey;
    private final boolean group;
    private final boolean outgoing;
    private volatile boolean video;
    private volatile State state = State.PREPARED;

    public Call(long callId, RecipientKey recipientKey, boolean group, boolean outgoing, boolean video) {
        this.callId = callId;
        this.recipientKey = recipientKey;
        this.group = group;
        this.outgoing = outgoing;
        this.video = video;
    }

    public long getCallId() { return callId; }
    public RecipientKey getRecipientKey() { return recipientKey; }
    public boolean isGroup() { return group; }
    public boolean isOutgoing() { return outgoing; }
    public boolean isVideo() { return video; }
    public void setVideo(boolean video) { this.video = video; }
    public State getState() { return state; }
    public void setState(State state) { this.state = state; }
}
