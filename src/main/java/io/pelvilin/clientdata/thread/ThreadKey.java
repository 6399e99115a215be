/*
 * Wraps a thread row's id, as createThread returns it.
 */
package io.pelvilin.clientdata.thread;

public record ThreadKey(long id) {}
