package org.dmfs.android.verifier;

import android.content.Context;
import android.text.TextUtils;

import org.dmfs.carddav.lib.R;

public final class VerifierFactory
{
	/**
	 * Instantiates the {@link Verifier} class named by the verifier_class string resource.
	 * 
	 * @param context
	 *            The {@link Context} used to read the resource.
	 * @return The new {@link Verifier} or <code>null</code> if no class name is configured.
	 */
	public static Verifier create(Context context)
	{
		Verifier verifier = null;

		final String verifierClassName = context.getString(R.string.verifier_class);

		// An empty name returns null, which means no verifier is configured.
		if (!TextUtils.isEmpty(verifierClassName))
		{
			try
			{
				// The class needs an accessible no-argument constructor and must implement
				// Verifier. Any failure, including the cast, is rethrown unchecked.
				verifier = (Verifier) Class.forName(verifierClassName).newInstance();
			}
			catch (Exception e)
			{
				throw new RuntimeException("could not instantiate verifier '" + verifierClassName + "'", e);
			}
		}

		return verifier;
	}
}
