/*
 * New content for one canvas; each update counts up the canvas gid.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.canvas.CanvasKey;

public record UpdateCanvasRequest(CanvasKey canvasKey, String content) {}
