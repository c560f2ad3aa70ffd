package org.dmfs.android.authenticator.obfuscation;

import android.content.Context;
import android.util.Base64;

/**
 * A simple obfuscater that just xors the data with a string and then encodes it base64.
 */
public final class Base64XorObfuscater extends Obfuscater
{
	private final static byte[] secret = "SECRET_PLACEHOLDER".getBytes();
	/**
	 * The effective key is secret xor mask, with the mask repeating every 8 bytes.
	 */
	private final static byte[] mask = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };


	/**
	 * xor the given data with the key.
	 * 
	 * @param input
	 *            The data to xor.
	 * @param key
	 *            The key to use.
	 * @return An xored byte array with the same length as the input.
	 */
	private static byte[] xor(byte[] input, byte[] key)
	{
		// The key repeats cyclically: input length 5 with key length 3 uses key bytes 0, 1, 2, 0,
		// 1. An empty key throws ArithmeticException for non-empty input.
		int kl = key.length;
		int il = input.length;

		byte[] result = new byte[il];

		for (int i = 0; i < il; ++i)
		{
			result[i] = (byte) (input[i] ^ key[i % kl]);
		}
		return result;
	}


	@Override
	public String decrypt(Context context, String cipherText)
	{
		if (cipherText == null || cipherText.length() == 0)
		{
			return cipherText;
		}

		byte[] ciphertext = Base64.decode(cipherText, Base64.NO_WRAP);

		return new String(xor(ciphertext, xor(secret, mask)));
	}


	@Override
	public String encrypt(Context context, String passphrase, String cipherText)
	{
		if (cipherText == null || cipherText.length() == 0)
		{
			return cipherText;
		}

		byte[] xored = xor(cipherText.getBytes(), xor(secret, mask));

		if (passphrase != null && passphrase.length() > 0)
		{
			xored = xor(xored, passphrase.getBytes());
		}

		return Base64.encodeToString(xored, Base64.NO_WRAP);

	}
}
