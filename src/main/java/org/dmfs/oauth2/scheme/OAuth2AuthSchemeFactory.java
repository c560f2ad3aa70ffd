package org.dmfs.oauth2.scheme;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;

/**
 * Creates the auth scheme that sends an OAuth2 access token as <code>Authorization: Bearer &lt;token&gt;</code> (RFC 6750).
 */
public final class OAuth2AuthSchemeFactory implements AuthSchemeFactory
{
	/**
	 * The Bearer scheme. The access token is the password of the {@link Credentials}.
	 */
	private final static class BearerScheme extends RFC2617Scheme
	{
		@Override
		public String getSchemeName()
		{
			return "Bearer";
		}


		@Override
		public boolean isConnectionBased()
		{
			return false;
		}


		@Override
		public boolean isComplete()
		{
			return true;
		}


		@Override
		public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException
		{
			if (credentials == null || credentials.getPassword() == null)
			{
				throw new AuthenticationException("no access token");
			}
			return new BasicHeader(isProxy() ? "Proxy-Authorization" : "Authorization", "Bearer " + credentials.getPassword());
		}
	}


	@Override
	public AuthScheme newInstance(HttpParams params)
	{
		return new BearerScheme();
	}
}
