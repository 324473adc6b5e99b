/*
 * Turns an IV-prefixed AES/CBC cipher text into a stream of gunzipped plain text. The key string
 * is hashed to a 32-byte AES key, the first 16 bytes become the IV, and the rest is decrypted in
 * one doFinal call. Every failure, from a wrong key or bad padding to data that is not gzip, is
 * logged and returned as null.
 */
package com.welronix.util;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts data sent encrypted (the marketing configuration).
 *
 * Format: the plain text is gzipped, then encrypted with AES-256 in CBC mode with PKCS#5
 * padding ("AES/CBC/PKCS5Padding"). The AES key is the SHA-256 digest of the key string's UTF-8
 * bytes. The data is the 16-byte IV followed by the cipher text.
 */
public class EncryptionUtil {
	private static final int IV_LENGTH = 16;

	/**
	 * Decrypts the first length bytes of data with key and returns a stream of the gunzipped
	 * plain text; null when the data cannot be decrypted or is not gzip data.
	 */
	public static GZIPInputStream decryptThenDecompressData(byte[] data, int length, String key) {
		try {
			// At least one byte must follow the IV; length 16 or less has no cipher text.
			if (length <= IV_LENGTH) {
				return null;
			}
			// SHA-256 always yields 32 bytes, which selects AES-256 whatever the key string's
			// length.
			byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
			// Only bytes from the IV's end up to length are decrypted; with length 48 that is 32
			// bytes, and bytes beyond length are ignored.
			byte[] plain = cipher.doFinal(data, IV_LENGTH, length - IV_LENGTH);
			// The GZIPInputStream constructor reads the gzip header at once, so data that is not
			// gzip fails inside this try.
			return new GZIPInputStream(new ByteArrayInputStream(plain));
		} catch (Exception e) {
			Log.tagW("EncryptionUtil", "Could not decrypt data: %s", e);
			return null;
		}
	}
}
