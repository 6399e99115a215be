/*
 * Wraps the row id of a canvas in the canvas table.
 */
package io.pelvilin.clientdata.canvas;

public record CanvasKey(long id) {}
