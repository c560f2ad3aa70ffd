package org.dmfs.oauth2.requests;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dmfs.oauth2.ClientCredentials;

/**
 * A token request of the refresh token grant (RFC 6749, section 6).
 */
public class TokenRequest extends HttpResponseParser
{

	/**
	 * @param redirectUri
	 *            The redirect URI, for providers that want it in refresh requests too, or <code>null</code>.
	 */
	public TokenRequest(URI tokenEndpoint, String refreshToken, ClientCredentials credentials, String scope, String redirectUri)
	{
		super(tokenEndpoint, form(refreshToken, credentials, scope, redirectUri));
	}


	private static List<NameValuePair> form(String refreshToken, ClientCredentials credentials, String scope, String redirectUri)
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "refresh_token"));
		form.add(new BasicNameValuePair("refresh_token", refreshToken));
		form.add(new BasicNameValuePair("client_id", credentials.getClientId()));
		form.add(new BasicNameValuePair("client_secret", credentials.getClientSecret()));
		if (scope != null)
		{
			form.add(new BasicNameValuePair("scope", scope));
		}
		if (redirectUri != null)
		{
			form.add(new BasicNameValuePair("redirect_uri", redirectUri));
		}
		return form;
	}
}
