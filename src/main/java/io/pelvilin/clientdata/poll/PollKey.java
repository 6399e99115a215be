/*
 * Holds no components, so every instance equals every other.
 */
package io.pelvilin.clientdata.poll;

public record PollKey() {}
