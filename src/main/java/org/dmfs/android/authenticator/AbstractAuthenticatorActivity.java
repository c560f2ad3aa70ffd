package org.dmfs.android.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * Base class for the authenticator UI.
 * 
 */
public abstract class AbstractAuthenticatorActivity extends AccountAuthenticatorActivity
{

	private static final String TAG = "org.dmfs.android.authenticator.AbstractAuthenticatorActivity";


	/**
	 * Sets the result of a successful authentication.
	 * 
	 * @param secret
	 *            The {@link StoredSecret} that should be saved in the account.
	 * @param authToken
	 *            A valid {@link AuthToken}.
	 */
	public final void returnResult(final StoredSecret secret, final AuthToken authToken)
	{
		// The secret and token go out under these fixed extra keys, and whoever reads this result
		// must use the same keys.
		final Intent result = new Intent();
		result.putExtra("org.dmfs.android.authenticator.RESULT_SECRET", secret);
		result.putExtra("org.dmfs.android.authenticator.RESULT_AUTH_TOKEN", authToken);
		// This only sets the result and does not finish the activity.
		setResult(RESULT_OK, result);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

}
