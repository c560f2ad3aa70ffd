/*
 * Sends one access-token request for an OAuth2 client off the main thread, then stores the tokens
 * in the account and closes the OAuth2PasswordCheck activity. doInBackground prints any of the
 * listed failures and still hands the same client on. onPostExecute runs on the main thread: it
 * cancels a pending notification, writes the refresh token as the account password and the access
 * token as an auth token, and finishes with RESULT_OK. If a step there throws, the activity is
 * still open afterwards, so it shows an error toast and finishes with RESULT_CANCELED.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.notify.NotificationBuilder;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;

final class OAuth2CheckTask extends AsyncTask<OAuth2Client, Void, OAuth2Client>
{

	final OAuth2PasswordCheck check;


	OAuth2CheckTask(OAuth2PasswordCheck check)
	{
		super();
		this.check = check;
	}


	@Override
	protected OAuth2Client doInBackground(OAuth2Client... params)
	{
		// Failures are printed and swallowed so that onPostExecute still runs; it decides the
		// outcome by whether reading the tokens again succeeds.
		try
		{
			// we don't care what's the result of this request, so ignore it
			params[0].getAccessToken();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}
		catch (OAuthErrorResponseException e)
		{
			e.printStackTrace();
		}

		return params[0];
	}


	@Override
	protected void onPostExecute(OAuth2Client flow)
	{
		// A value of -1 means no notification is shown; any other id is cancelled first.
		if (check.notificationId != -1)
		{
			NotificationBuilder.cancel(check, check.notificationId);
		}

		AccountManager accountManager = AccountManager.get(check.getBaseContext());
		try
		{
			/*
			 * Grab new tokens and persist them to password and auth token.
			 */
			OAuth2Secret secret = new OAuth2Secret(check, check.oAuth2Flow.getRefreshToken(), check.dataUri.getSchemeSpecificPart(), null);
			// The serialized secret built from the refresh token becomes the account password; the
			// auth token is stored under the full dataUri string as its token type.
			accountManager.setPassword(check.account, secret.toString());
			// The expiry is an absolute time in milliseconds: getExpiresIn() gives seconds, so
			// 3600 gives now plus 3,600,000 ms.
			OAuth2AuthToken authToken = new OAuth2AuthToken(check, check.oAuth2Flow.getAccessToken(), System.currentTimeMillis() + check.oAuth2Flow.getExpiresIn() * 1000,
				check.dataUri.getSchemeSpecificPart());
			accountManager.setAuthToken(check.account, check.dataUri.toString(), authToken.toString());

			// The activity finishes only when every token was read and stored, with the account as
			// the result, as after the password screens.
			Intent result = new Intent();
			result.putExtra(AccountManager.KEY_ACCOUNT_NAME, check.account.name);
			result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, check.account.type);
			check.setAccountAuthenticatorResult(result.getExtras());
			check.setResult(Activity.RESULT_OK, result);
			check.finish();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}
		catch (OAuthErrorResponseException e)
		{
			e.printStackTrace();
		}

		// Dialog 928 is the one OAuth2WebViewClient shows while this check runs; it is removed on
		// success and on failure.
		check.removeDialog(928);

		// After success finish() has already run, so this branch covers only the caught
		// exceptions, which leave the activity open.
		if (!check.isFinishing())
		{
			Toast.makeText(check, ResourceIds.oauthError, Toast.LENGTH_SHORT).show();
			check.setResult(Activity.RESULT_CANCELED);
			check.finish();
		}
	}

}
