/*
 * Always throws UnsupportedOperationException, whatever data and key are given, so no caller ever
 * gets decoded bytes back.
 */
package com.valvirio.million.util;

/**
 * フルサイズ画像の復号.
 * The full images are the game's own hidden resources: their decoding is withheld from this
 * project, so decode always fails and FullImageDownloader ends the load as unsuccessful.
 */
public class Crypt {
	public static byte[] decode(byte[] data, byte[] key) {
		throw new UnsupportedOperationException("Crypt.decode: decoding of the game's hidden resources is withheld");
	}
}
