package org.dmfs.android.autodiscovery;

import org.dmfs.android.authenticator.obfuscation.Base64XorObfuscater;
import org.dmfs.android.authenticator.obfuscation.ObfuscaterFactory;

/**
 * Always hands out the same class; callers get a Class, not an instance.
 */
public class OP implements ObfuscaterFactory
{

	@Override
	public final Class getObfuscaterClass()
	{
		return Base64XorObfuscater.class;
	}
}
