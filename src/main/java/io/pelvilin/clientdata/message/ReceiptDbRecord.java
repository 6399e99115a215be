/*
 * A record with no components, so all instances are equal.
 */
package io.pelvilin.clientdata.message;

public record ReceiptDbRecord() {}
