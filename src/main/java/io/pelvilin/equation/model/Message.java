/*
 * Text to send with the key of the quoted message, or null when nothing is quoted.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;

public record Message(String text, MessageKey quote) {}
