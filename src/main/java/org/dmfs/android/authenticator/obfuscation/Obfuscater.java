package org.dmfs.android.authenticator.obfuscation;

import android.content.Context;

/**
 * Abstract base class for password obfuscaters.
 */
public abstract class Obfuscater
{
	public abstract String encrypt(Context context, String passphrase, String text);


	public abstract String decrypt(Context context, String cipherText);
}
