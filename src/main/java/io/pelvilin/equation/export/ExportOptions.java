/*
 * Defines a record with no components, so its instances carry no export settings.
 */
package io.pelvilin.equation.export;

public record ExportOptions() {}
