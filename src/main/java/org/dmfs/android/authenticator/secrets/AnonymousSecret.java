package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * An anonymous secret that doesn't store anything.
 */
public class AnonymousSecret extends StoredSecret
{

	@Override
	public final String getType()
	{
		return "anonymous_secret";
	}


	/**
	 * There are no fields, so the data is ignored and nothing is restored.
	 */
	@Override
	protected final void parse(String data)
	{
	}


	/**
	 * Create a secret.
	 */
	public AnonymousSecret(Context context)
	{
		super(context);
	}


	/*
	 * Parcelable
	 */

	AnonymousSecret()
	{
		super();
	}

	// create a parcelable creator
	public static final Parcelable.Creator CREATOR = new AnonymousSecretCreator();
}
