package io.pelvilin.equation.call;

import io.pelvilin.clientdata.recipient.RecipientKey;

/** type, direction and event hold the names of the CallEvent enums. */
public record CallRecord(long callId, RecipientKey recipientKey, String type, String direction, String event, long timestamp) {}
