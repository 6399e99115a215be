/*
 * Sticker by pack id, pack key and number, plus emoji; the arrays compare by reference.
 */
package io.pelvilin.equation.model;

public record SendStickerRequest(byte[] packId, byte[] packKey, int stickerId, String emoji) {}
