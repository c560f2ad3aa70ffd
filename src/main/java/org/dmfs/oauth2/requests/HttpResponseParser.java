package org.dmfs.oauth2.requests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.dmfs.oauth2.JsonValues;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form POST to the token endpoint of an OAuth2 provider, and the parser of its JSON response.
 */
public class HttpResponseParser extends HttpPost
{

	public HttpResponseParser(URI tokenEndpoint, List<NameValuePair> form)
	{
		super(tokenEndpoint);
		try
		{
			setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("UTF-8 not supported", e);
		}
		setHeader("Accept", "application/json");
	}


	/**
	 * Parse the response of a token endpoint.
	 * 
	 * @throws OAuthErrorResponseException
	 *             if the provider answers with an error.
	 * @throws OAuthException
	 *             if the response is no JSON object or has an unexpected status.
	 */
	public static JsonValues parseResponse(HttpResponse response) throws IOException, OAuthException
	{
		int status = response.getStatusLine().getStatusCode();
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		JSONObject json;
		try
		{
			json = new JSONObject(body);
		}
		catch (JSONException e)
		{
			throw new OAuthException("invalid response, status " + status, e);
		}
		if (json.has("error"))
		{
			throw new OAuthErrorResponseException(json.optString("error"), json.optString("error_description", null), json.optString("error_uri", null),
				null);
		}
		if (status < 200 || status > 299)
		{
			throw new OAuthException("unexpected status " + status);
		}
		return new JsonValues(json);
	}
}
