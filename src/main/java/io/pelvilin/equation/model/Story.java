/*
 * Record with no components; all instances carry nothing and compare equal.
 */
package io.pelvilin.equation.model;

public record Story() {}
