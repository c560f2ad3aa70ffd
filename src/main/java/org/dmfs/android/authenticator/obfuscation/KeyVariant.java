package org.dmfs.android.authenticator.obfuscation;

/**
 * The ways a key has been derived, newest first. {@link AesObfuscater} tries them in this order when it decrypts a text.
 */
public enum KeyVariant
{
	/**
	 * The key derived from the installation secret.
	 */
	DEFAULT("PBKDF2WithHmacSHA1", false),

	/**
	 * The key of older data, derived from the Android ID.
	 */
	ANDROID_ID("PBKDF2WithHmacSHA1", true);

	private final String algorithm;
	private final boolean usesAndroidId;


	private KeyVariant(String algorithm, boolean usesAndroidId)
	{
		this.algorithm = algorithm;
		this.usesAndroidId = usesAndroidId;
	}


	/**
	 * The name of the key derivation algorithm.
	 */
	public String algorithm()
	{
		return algorithm;
	}


	/**
	 * Whether the key is derived from the Android ID instead of the installation secret.
	 */
	public boolean usesAndroidId()
	{
		return usesAndroidId;
	}


	/**
	 * The variant to try next, or <code>null</code> if this is the last one.
	 */
	public KeyVariant next()
	{
		int next = ordinal() + 1;
		return next < values().length ? values()[next] : null;
	}
}
