package org.dmfs.android.authenticator.obfuscation;

/**
 * Provides the {@link Obfuscater} implementation to use.
 */
public interface ObfuscaterFactory
{
	/**
	 * Return the obfuscation implementation to use.
	 */
	Class getObfuscaterClass();
}
