/*
 * Tests the token sign-in path from the server's answer on. A sign-in answer in plist form is
 * parsed into credentials, turned into its stored string and loaded back, and the request built
 * from the loaded token sends its Authorization header to a loopback server. A second test checks
 * that a 401 answer raises AuthenticationException instead of being parsed.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.dmfs.android.authenticator.credentials.AuthToken2;
import org.dmfs.android.authenticator.credentials.AuthTokenRequest;
import org.dmfs.android.authenticator.secrets.MMeAuthToken;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The iCloud sign-in (a fixed https address in ICloudAuth) is followed from its answer on: the token is read from the answer, stored and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MMeAuthTokenTest
{
	@Test
	public void tokenOfTheSignInAnswerIsStoredAndSent() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		BasicHttpResponse answer = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		answer.setEntity(new StringEntity("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>appleId</key><string>jane@example.org</string>"
			+ "<key>dsPrsID</key><integer>1234</integer><key>tokens</key><dict><key>mmeAuthToken</key><string>AQAAAAB</string></dict></dict></plist>"));
		// parseAuthToken reads the plist body; the header checked below shows that it keeps both
		// the dsPrsID integer and the mmeAuthToken string.
		AuthToken2 credentials = AuthTokenRequest.parseAuthToken(answer);

		// The token is turned into its stored string and rebuilt from that string, so the test
		// covers the stored form; load must run before any value is read.
		MMeAuthToken stored = new MMeAuthToken(new MMeAuthToken(context, credentials, "jane@example.org", "pw").toString());
		stored.load(context);

		String header = LoopbackResource.authorizationOf(new MMeRequest(stored, Uri.parse("mmeauthtoken:")).getAuthHandler(context));
		// The expected header is the scheme name followed by dsPrsID and token joined with a
		// colon, for example 1234:AQAAAAB, then Base64 encoded without line breaks.
		assertEquals("x-mobileme-authtoken " + Base64.encodeToString("1234:AQAAAAB".getBytes("UTF-8"), Base64.NO_WRAP), header);
	}


	@Test
	public void rejectedSignInRaisesAuthenticationException() throws Exception
	{
		try
		{
			AuthTokenRequest.parseAuthToken(new BasicHttpResponse(HttpVersion.HTTP_1_1, 401, "Unauthorized"));
			fail("401 accepted");
		}
		catch (AuthenticationException e)
		{
			// MMeAuthToken falls back to the user credentials on this
		}
	}
}
