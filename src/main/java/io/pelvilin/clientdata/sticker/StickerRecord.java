/*
 * One sticker in a pack: its numeric id and its emoji.
 */
package io.pelvilin.clientdata.sticker;

public record StickerRecord(int stickerId, String emoji) {}
