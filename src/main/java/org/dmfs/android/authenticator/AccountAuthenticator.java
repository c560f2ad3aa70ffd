package org.dmfs.android.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.carddav.lib.AccountChooserActivity2;

/**
 * The account authenticator of the app. Android asks it to add accounts of the app's type and for the auth tokens of its accounts.
 */
public final class AccountAuthenticator extends AbstractAccountAuthenticator
{
	/**
	 * The action of the setup screens that create an account of a given auth token type (the calendar app's).
	 */
	private final static String ACTION_CREATE_ACCOUNT = "org.dmfs.authenticator.action.CREATE_ACCOUNT";

	/**
	 * The action of the screen that asks for the password of an account.
	 */
	private final static String ACTION_QUERY_PASSWORD = "org.dmfs.carddav.authenticator.QUERY_PASSWORD";

	private final Context context;


	public AccountAuthenticator(Context context)
	{
		super(context);
		this.context = context;
	}


	/**
	 * Returns the setup screen that creates an account of the given auth token type, or, if none is given, the provider chooser, which leads to the
	 * setup screen of the chosen provider. The caller's options (a server URL, provider defaults, ...) go with it as the extras that the setup screens
	 * read; the chooser hands them on.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
	{
		Intent intent = authTokenType == null ? new Intent(context, AccountChooserActivity2.class) : new Intent(ACTION_CREATE_ACCOUNT, Uri.parse(authTokenType));
		intent.setPackage(context.getPackageName());
		if (options != null)
		{
			intent.putExtras(options);
		}
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}


	/**
	 * Returns a new auth token made from the stored secret of the account, or the password screen if the secret is no longer accepted.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException
	{
		Bundle result = new Bundle();
		AuthMethod method = AuthMethod.get(context, authTokenType);
		if (method == null)
		{
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "unknown auth token type " + authTokenType);
			return result;
		}
		try
		{
			AuthToken token = method.loadAuthToken(context, account);
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, method.getAccountType(context));
			result.putString(AccountManager.KEY_AUTHTOKEN, token == null ? null : token.toString());
		}
		catch (AuthException e)
		{
			result.putParcelable(AccountManager.KEY_INTENT, passwordQuery(response, account, authTokenType));
		}
		catch (IOException e)
		{
			throw new NetworkErrorException(e);
		}
		return result;
	}


	/**
	 * Returns the password screen in confirmation mode.
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		Intent intent = passwordQuery(response, account, AccountManager.get(context).getUserData(account, "authtoken_type"));
		intent.putExtra("confirm", true);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}


	/**
	 * Returns the password screen, which stores the new password and returns the new auth token.
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		Intent intent = passwordQuery(response, account, authTokenType);
		intent.putExtra("return", true);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}


	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		return authTokenType;
	}


	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}


	private Intent passwordQuery(AccountAuthenticatorResponse response, Account account, String authTokenType)
	{
		Intent intent = new Intent(ACTION_QUERY_PASSWORD, Uri.parse(authTokenType == null ? "password:" : authTokenType));
		intent.setPackage(context.getPackageName());
		intent.putExtra("account", account);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		return intent;
	}
}
