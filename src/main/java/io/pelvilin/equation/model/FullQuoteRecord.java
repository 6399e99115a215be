/*
 * A quote as shown: quoted message id, resolved author user and text.
 */
package io.pelvilin.equation.model;

import io.pelvilin.equation.user.UserRecord;

public record FullQuoteRecord(long id, UserRecord author, String text) {}
