/*
 * A record with no components, so every instance equals every other.
 */
package io.pelvilin.clientdata.canvas;

public record CanvasEntryDbRecord() {}
