/*
 * Encrypts and decrypts bytes with AES/CBC/PKCS5Padding. The key is derived from a string, and the
 * output is one Base64 text holding the IV followed by the cipher text.
 */
package com.limit.sak.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-128/CBC with the session key (true_code); text form: Base64 of 16 bytes IV + cipher text. */
public class AES
{
	public static String encrypt(byte[] data, String key) throws Exception
	{
		byte[] iv = new byte[16];
		// A new random IV on each call, so the same text gives a different output each time.
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key(key), new IvParameterSpec(iv));
		byte[] e = c.doFinal(data);
		byte[] r = Arrays.copyOf(iv, 16 + e.length);
		System.arraycopy(e, 0, r, 16, e.length);
		return Base64.getEncoder().encodeToString(r);
	}

	public static byte[] decrypt(String text, String key) throws Exception
	{
		byte[] r = Base64.getDecoder().decode(text);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key(key), new IvParameterSpec(r, 0, 16));
		// The first 16 decoded bytes are the IV and the rest is cipher text.
		return c.doFinal(r, 16, r.length - 16);
	}

	private static SecretKeySpec key(String key) throws Exception
	{
		// The first 16 bytes of the SHA-256 hash become the AES-128 key, so a key string of any
		// length works.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(k, 0, 16, "AES");
	}
}
