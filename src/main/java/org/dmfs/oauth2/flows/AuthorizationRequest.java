package org.dmfs.oauth2.flows;

import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.dmfs.oauth2.ClientCredentials;
import org.dmfs.oauth2.EndpointProvider;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.requests.HttpResponseParser;

/**
 * The authorization code grant (RFC 6749, section 4.1): the user authorizes the client at the authorization endpoint, which redirects to the redirect URI
 * with a code, and the code is exchanged for tokens at the token endpoint.
 */
public class AuthorizationRequest extends AuthorizationCode
{
	private final ClientCredentials credentials;
	private final String scope;
	private final EndpointProvider endpoints;
	private final String state = new BigInteger(80, new SecureRandom()).toString(32);

	/**
	 * The redirect URI.
	 */
	private String redirectUri;

	/**
	 * The code the redirect carried.
	 */
	private String code;


	public AuthorizationRequest(ClientCredentials credentials, String scope, EndpointProvider endpoints)
	{
		this.credentials = credentials;
		this.scope = scope;
		this.endpoints = endpoints;
	}


	/**
	 * Set the redirect URI that the authorization endpoint sends the browser to.
	 */
	public void setRedirectUri(String redirectUri)
	{
		this.redirectUri = redirectUri;
	}


	@Override
	public String getAuthorizationValue(String url) throws OAuthException
	{
		if (url == null)
		{
			List<NameValuePair> query = new ArrayList<NameValuePair>();
			query.add(new BasicNameValuePair("response_type", "code"));
			query.add(new BasicNameValuePair("client_id", credentials.getClientId()));
			query.add(new BasicNameValuePair("redirect_uri", redirectUri));
			if (scope != null)
			{
				query.add(new BasicNameValuePair("scope", scope));
			}
			query.add(new BasicNameValuePair("state", state));
			String endpoint = endpoints.getAuthorizationEndpoint().toASCIIString();
			return endpoint + (endpoint.contains("?") ? "&" : "?") + URLEncodedUtils.format(query, "UTF-8");
		}

		if (redirectUri == null || !url.startsWith(redirectUri))
		{
			// a page of the authorization dialog
			return url;
		}

		String error = null;
		String description = null;
		String errorUri = null;
		String returnedState = null;
		String returnedCode = null;
		for (NameValuePair parameter : URLEncodedUtils.parse(URI.create(url), "UTF-8"))
		{
			String name = parameter.getName();
			if ("error".equals(name))
			{
				error = parameter.getValue();
			}
			else if ("error_description".equals(name))
			{
				description = parameter.getValue();
			}
			else if ("error_uri".equals(name))
			{
				errorUri = parameter.getValue();
			}
			else if ("state".equals(name))
			{
				returnedState = parameter.getValue();
			}
			else if ("code".equals(name))
			{
				returnedCode = parameter.getValue();
			}
		}

		if (error != null)
		{
			throw new OAuthErrorResponseException(error, description, errorUri, returnedState);
		}
		if (!state.equals(returnedState))
		{
			throw new OAuthException("state mismatch in redirect");
		}
		if (returnedCode == null)
		{
			throw new OAuthException("no authorization code in redirect");
		}
		code = returnedCode;
		return null;
	}


	/**
	 * Returns the request that exchanges the code for tokens.
	 * 
	 * @throws IllegalStateException
	 *             if no code has been received yet.
	 */
	@Override
	public HttpResponseParser createTokenRequest()
	{
		if (code == null)
		{
			throw new IllegalStateException("not authorized yet");
		}
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "authorization_code"));
		form.add(new BasicNameValuePair("code", code));
		form.add(new BasicNameValuePair("redirect_uri", redirectUri));
		form.add(new BasicNameValuePair("client_id", credentials.getClientId()));
		form.add(new BasicNameValuePair("client_secret", credentials.getClientSecret()));
		return new HttpResponseParser(endpoints.getTokenEndpoint(), form);
	}
}
