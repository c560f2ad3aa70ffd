package org.dmfs.android.authenticator.obfuscation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.dmfs.carddav.lib.R;
import org.dmfs.log.Log2;


/**
 * Obfuscater that encrypts with AES/CBC. The result has the form org.dmfs.ENCRYPTED_PASSWORD%&lt;iv&gt;%&lt;salt&gt;%&lt;cipherText&gt;, each part Base64
 * encoded.
 * 
 * The key is derived from a resource string, an installation-specific random secret (or the Android ID for older data), a constant string and an optional
 * passphrase.
 */
public final class AesObfuscater extends Obfuscater
{
	private final static String TAG = AesObfuscater.class.getName();


	/**
	 * Get a unique identifier for the installation of the app. The identifier is a hash of a random value, stored in the shared preferences on first use,
	 * plus the package name.
	 * 
	 * @param packageName
	 *            The {@link Context} of the app.
	 * 
	 * @return A Base64 encoded string that identifies each installation of the app uniquely.
	 */
	private static String getInstallationSecret(Context packageName)
	{
		String packageNameString = packageName.getPackageName();
		// Uses the app's default preferences file name. A new secret there gives a new key, so
		// earlier values no longer decrypt.
		SharedPreferences preferences = packageName.getSharedPreferences(packageNameString + "_preferences", Context.MODE_PRIVATE);
		String encodedHash = preferences.getString("encoded_hash", null);

		if (encodedHash == null)
		{
			// never been run
			byte randomString[] = randomBytes(33);
			// 33 random bytes encode to 44 Base64 characters without padding.
			encodedHash = Base64.encodeToString(randomString, Base64.NO_WRAP);

			// apply() exists only above Froyo; older releases fall back to the synchronous
			// commit().
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			{
				preferences.edit().putString("encoded_hash", encodedHash).apply();
			}
			else
			{
				preferences.edit().putString("encoded_hash", encodedHash).commit();
			}

		}
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");

			// Takes the SHA-1 of the stored value plus the package name, and its 20 bytes become
			// 28 Base64 characters. getBytes() uses the default charset, which is harmless because
			// both parts are ASCII.
			byte[] sha1hash = md.digest((encodedHash + packageNameString).getBytes());

			return Base64.encodeToString(sha1hash, Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
		}

		// Without SHA-1 the unhashed value is used, which yields a different key than the hashed
		// one.
		return encodedHash;
	}


	/**
	 * Derive a key from the given passphrase and the given salt.
	 * 
	 * @param context
	 *            The {@link Context} to lookup some system data.
	 * @param salt
	 *            A random salt for the key derivation.
	 * @param passphrase
	 *            An additional passphrase. Might be <code>null</code>.
	 * @param algorithm
	 *            The name of the key derivation algorithm.
	 * @param useAndroidId
	 *            Whether to use the Android ID instead of the installation secret.
	 * @return The derived key.
	 * @throws UnsupportedEncodingException
	 *             if UTF-8 isn't supported.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	private static SecretKey deriveKey(Context context, byte[] salt, String passphrase, String algorithm, boolean useAndroidId)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		// resource string as part of the secret
		String resourceString = context.getString(R.string.keyPrefix);

		String androidId;
		if (useAndroidId)
		{
			androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

			// If a later read disagrees with the first, a fixed string replaces the ID so the key
			// stays the same between calls.
			if (!TextUtils.equals(androidId, android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)))
			{
				androidId = "Android ID unstable!";
			}
		}
		else
		{
			androidId = getInstallationSecret(context);
		}

		// Concatenation turns a null passphrase into the text "null". Any change to this order or
		// content changes every derived key.
		String secrets = resourceString + androidId + "SECRET_PLACEHOLDER" + passphrase;

		// Before Gingerbread MR1 the key comes from SHA1PRNG seeded with the secret; salt and
		// algorithm are unused on this path.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			// older versions derive the key from a SecureRandom seeded with the secret
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(secrets.getBytes("UTF-8"));
			keyGen.init(256, sr);
			return keyGen.generateKey();
		}
		else
		{
			// The iteration count and the 256-bit key length are part of the stored format;
			// changing either breaks decryption of existing values.
			int iterations = 1137;

			char[] passChars = secrets.toCharArray();
			PBEKeySpec ks = new PBEKeySpec(passChars, salt, iterations, 256);
			byte[] key = SecretKeyFactory.getInstance(algorithm).generateSecret(ks).getEncoded();
			return new SecretKeySpec(key, "AES");
		}
	}


	private static byte[] randomBytes(int length)
	{
		SecureRandom rng = new SecureRandom();
		byte[] bytes = new byte[length];
		rng.nextBytes(bytes);
		return bytes;
	}


	/**
	 * The input is plaintext despite the parameter name; null or empty input is returned
	 * unchanged.
	 */
	@Override
	public String encrypt(Context context, String passphrase, String cipherText)
	{
		if (!TextUtils.isEmpty(cipherText))
		{
			try
			{
				// A fresh 8-byte salt and IV per call make equal texts encrypt differently; both
				// are stored with the result.
				byte[] salt = randomBytes(8);
				SecretKey key = deriveKey(context, salt, passphrase, "PBKDF2WithHmacSHA1", false);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// The IV is one block, 16 bytes for AES.
				byte[] iv = randomBytes(cipher.getBlockSize());
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				byte[] ciphertext = cipher.doFinal(cipherText.getBytes("UTF-8"));
				// Base64 never produces '%', so decrypt can split on it unambiguously.
				return "org.dmfs.ENCRYPTED_PASSWORD%" + //
						Base64.encodeToString(iv, Base64.NO_WRAP) + "%" + //
						Base64.encodeToString(salt, Base64.NO_WRAP) + "%" + //
						Base64.encodeToString(ciphertext, Base64.NO_WRAP);
			}
			catch (InvalidKeyException e)
			{
				Log2.errorWithThrowable(TAG, "error", e);
			}
			catch (NoSuchAlgorithmException e)
			{
				Log2.errorWithThrowable(TAG, "error", e);
			}
			catch (InvalidKeySpecException e)
			{
				Log2.errorWithThrowable(TAG, "error", e);
			}
			catch (NoSuchPaddingException e)
			{
				Log2.errorWithThrowable(TAG, "error", e);
			}
			catch (InvalidAlgorithmParameterException e)
			{
				Log2.errorWithThrowable(TAG, "error", e);
			}
			catch (IllegalBlockSizeException e)
			{
				Log2.errorWithThrowable(TAG, "error", e);
			}
			catch (BadPaddingException e)
			{
				Log2.errorWithThrowable(TAG, "error", e);
			}
			catch (UnsupportedEncodingException e)
			{
				Log2.errorWithThrowable(TAG, "error", e);
			}
		}
		// On failure the plaintext comes back unchanged, and decrypt passes it through because it
		// lacks the prefix.
		return cipherText;
	}


	@Override
	public String decrypt(Context context, String cipherText)
	{

		if (!TextUtils.isEmpty(cipherText))
		{
			byte[] iv;
			byte[] salt;
			byte[] ciphertext;

			try
			{
				String[] components = cipherText.split("%");

				// Anything without exactly four parts and the marker is taken as a stored
				// plaintext.
				if (components.length != 4 || !"org.dmfs.ENCRYPTED_PASSWORD".equals(components[0]))
				{
					// it's probably an unencrypted password
					return cipherText;
				}

				// Invalid Base64 throws IllegalArgumentException, which is handled below as
				// plaintext.
				iv = Base64.decode(components[1], Base64.NO_WRAP);
				salt = Base64.decode(components[2], Base64.NO_WRAP);
				ciphertext = Base64.decode(components[3], Base64.NO_WRAP);
			}
			catch (IllegalArgumentException e)
			{
				// it's probably an unencrypted password
				return cipherText;
			}

			// try all key derivation variants
			KeyVariant variant = KeyVariant.DEFAULT;
			// A wrong key normally shows up as BadPaddingException, which moves on to the next
			// variant; when none is left or another error occurs, the input is returned as is.
			do
			{
				KeyVariant tried = variant;
				try
				{
					SecretKey key = deriveKey(context, salt, null, variant.algorithm(), variant.usesAndroidId());
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
					return new String(cipher.doFinal(ciphertext), "UTF-8");
				}
				catch (InvalidKeyException e)
				{
					Log2.errorWithThrowable(TAG, "error", e);
				}
				catch (NoSuchAlgorithmException e)
				{
					Log2.errorWithThrowable(TAG, "error", e);
				}
				catch (InvalidKeySpecException e)
				{
					Log2.errorWithThrowable(TAG, "error", e);
				}
				catch (NoSuchPaddingException e)
				{
					Log2.errorWithThrowable(TAG, "error", e);
				}
				catch (InvalidAlgorithmParameterException e)
				{
					Log2.errorWithThrowable(TAG, "error", e);
				}
				catch (IllegalBlockSizeException e)
				{
					Log2.errorWithThrowable(TAG, "error", e);
				}
				catch (BadPaddingException e)
				{
					variant = variant.next();
					if (variant != null)
					{
						Log2.warn(TAG, "trying " + variant);
					}
					else
					{
						Log2.error(TAG, "giving up!");
					}
				}
				catch (UnsupportedEncodingException e)
				{
					Log2.errorWithThrowable(TAG, "error", e);
				}
				if (variant == tried)
				{
					// only a wrong key moves on to the next variant, other errors end the attempts
					break;
				}
			} while (variant != null);
			return cipherText;
		}
		return cipherText;
	}
}
