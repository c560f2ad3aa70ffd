package org.dmfs.android.authenticator.obfuscation;

import android.content.Context;
import android.content.res.Resources;

/**
 * Convenience obfuscator that loads the implementation specified in the obfuscation configuration.
 */
public enum ObfuscaterLoader
{
	INSTANCE;

	private Obfuscater obfuscater;


	private Obfuscater loadObfuscater(Context context)
	{
		if (obfuscater == null)
		{
			try
			{
				Resources resources = context.getResources();
				// getIdentifier returns 0 when the resource is absent, which is turned into a
				// RuntimeException.
				int obfuscaterId = resources.getIdentifier("org_dmfs_android_authenticator_obfuscater_provider", "string", context.getPackageName());
				if (obfuscaterId == 0)
				{
					throw new RuntimeException("could not instantiate obfuscater, forgot to add 'org_dmfs_android_authenticator_obfuscater_provider' string resource?");
				}
				// Both the factory class and the class it returns need an accessible no-argument
				// constructor.
				obfuscater = (Obfuscater) ((ObfuscaterFactory) Class.forName(resources.getString(obfuscaterId)).newInstance()).getObfuscaterClass().newInstance();
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
		}
		return obfuscater;
	}


	/**
	 * Encrypt a text.
	 */
	public String encrypt(Context context, String plaintext)
	{
		// A null passphrase keeps encryption reversible, since decrypt takes no passphrase.
		return loadObfuscater(context).encrypt(context, null, plaintext);
	}


	/**
	 * Decrypt a text.
	 */
	public String decrypt(Context context, String cipherText)
	{
		return loadObfuscater(context).decrypt(context, cipherText);
	}

}
