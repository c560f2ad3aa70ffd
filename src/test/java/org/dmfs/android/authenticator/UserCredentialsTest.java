/*
 * Follows a password account from storage to the wire. The user credentials are stored as the
 * account password with password: as auth token type. The auth method for that type yields a Basic
 * handler whose header a loopback server records, and the account authenticator hands out the same
 * credentials as its token. A second test checks that an unknown type has no method.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.auth.BasicAuthHandler;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class UserCredentialsTest
{
	@Test
	public void storedPasswordAuthenticatesWithBasic() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("jane@example.org", AccountTypeUtils.getAccountType(context));
		// The password contains colons, so the Basic value checks that user name and password are
		// joined with one colon and the password is kept whole.
		accountManager.addAccountExplicitly(account, new UserCredentialsSecret(context, "jane", "s3cr:et", null).toString(), null);
		accountManager.setUserData(account, "authtoken_type", "password:");

		AuthHandler handler = AuthMethod.get(context, accountManager.getUserData(account, "authtoken_type")).createRequestForAccount(context, account)
			.getAuthHandler(context);

		assertTrue(handler instanceof BasicAuthHandler);
		assertEquals("Basic " + Base64.encodeToString("jane:s3cr:et".getBytes("UTF-8"), Base64.NO_WRAP), LoopbackResource.authorizationOf(handler));

		// the account authenticator hands out the same credentials as auth token
		UserCredentialsAuthToken token = new UserCredentialsAuthToken(new AccountAuthenticator(context).getAuthToken(null, account, "password:", null)
			.getString(AccountManager.KEY_AUTHTOKEN));
		// load must run before the password is read, as with the other stored secrets in these
		// tests.
		token.load(context);
		assertEquals("s3cr:et", token.getPassword());
	}


	/**
	 * AuthMethod.get returns null for a type it does not know.
	 */
	@Test
	public void unknownTypesHaveNoMethod()
	{
		// BaseSyncAdapter falls back to "password:" on null
		assertEquals(null, AuthMethod.get(RuntimeEnvironment.getApplication(), "http:"));
	}
}
