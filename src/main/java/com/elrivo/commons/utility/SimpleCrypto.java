package com.elrivo.commons.utility;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key made from the seed by SHA-256, so the same seed gives the same key on every run.
 * The cipher text is written as hex.
 */
public class SimpleCrypto
{
	private final static String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encrypt(String seed, String clear) throws Exception
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed));
		return toHex(cipher.doFinal(clear.getBytes("UTF-8")));
	}

	public static String decrypt(String seed, String encrypted) throws Exception
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(seed));
		return new String(cipher.doFinal(fromHex(encrypted)), "UTF-8");
	}

	private static SecretKeySpec key(String seed) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
