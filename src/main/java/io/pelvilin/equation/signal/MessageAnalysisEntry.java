/*
 * Record with no components; all instances carry nothing and compare equal.
 */
package io.pelvilin.equation.signal;

public record MessageAnalysisEntry() {}
