package org.dmfs.android.verifier;

/**
 * Decides whether access to the app is granted.
 */
public interface Verifier
{
	/**
	 * Returns whether access to the app is granted.
	 * 
	 * @return a boolean value indicating the grant status.
	 */
	boolean verify();
}
