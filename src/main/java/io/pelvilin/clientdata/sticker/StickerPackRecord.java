/*
 * A sticker pack's id, key and title; the array fields compare by reference.
 */
package io.pelvilin.clientdata.sticker;

public record StickerPackRecord(byte[] packId, byte[] packKey, String title) {}
