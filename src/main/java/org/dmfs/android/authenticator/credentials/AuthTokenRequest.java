package org.dmfs.android.authenticator.credentials;

import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpRequestBase;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Http POST request that retrieves the AuthToken from MobileMe.
 */
public final class AuthTokenRequest extends HttpRequestBase implements HttpRequest
{

	public AuthTokenRequest(URI uri)
	{
		setURI(uri);
	}


	/**
	 * No body is sent; only the URI and headers carry data.
	 */
	@Override
	public String getMethod()
	{
		return "POST";
	}


	/**
	 * Retrieves the next text value from the given key element.
	 * 
	 * @param e
	 *            A key element.
	 * @return The text of the next string or integer sibling or <code>null</code> if not present.
	 */
	private static String nextTextValue(Node e)
	{
		// Skips whitespace text and any other siblings, so a key whose value is neither string nor
		// integer yields a later key's value.
		do
		{
			e = e.getNextSibling();
			if (e == null)
			{
				return null;
			}
			// The text of an integer element is returned as is, e.g. <integer>42</integer> gives
			// "42".
			if (e.getNodeType() == Node.ELEMENT_NODE && ("string".equals(e.getNodeName()) || "integer".equals(e.getNodeName())))
			{
				return e.getTextContent();
			}
		}
		while (true);
	}


	/**
	 * Parse the {@link HttpResponse} and extract the mmeAuthToken from it.
	 * 
	 * @param response
	 *            The authentication response from MobileMe.
	 * @return The auth token.
	 * @throws AuthenticationException
	 *             If the statusCode was 401, the content was empty or could not be processed.
	 * @throws HttpStatusException
	 *             If the statusCode wasn't 200.
	 * @throws IOException
	 *             on I/O errors.
	 */
	public static AuthToken2 parseAuthToken(HttpResponse response) throws AuthenticationException, HttpStatusException, IOException
	{
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();

		// A 401 becomes AuthenticationException, which ICloudAuth treats as the cue to retry with
		// a lowercased email.
		if (statusCode == 401)
		{
			throw new AuthenticationException();
		}
		else if (statusCode == 200)
		{
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				String dsId = null;
				String authToken = null;
				try
				{
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					Document document = documentBuilder.parse(entity.getContent());

					// Keys are matched anywhere in the document. When a key repeats, or both
					// dsPrsID and dsid appear, the last one in document order wins.
					NodeList keys = document.getElementsByTagName("key");
					int n = keys.getLength();
					for (int i = 0; i < n; ++i)
					{
						Node key = keys.item(i);
						if ("dsPrsID".equals(key.getTextContent()))
						{
							dsId = nextTextValue(key);
						}
						else if ("dsid".equals(key.getTextContent()))
						{
							dsId = nextTextValue(key);
						}
						else if ("mmeAuthToken".equals(key.getTextContent()))
						{
							authToken = nextTextValue(key);
						}
					}
				}
				catch (Exception e)
				{
					// Any parser failure, including malformed XML, is reported as
					// AuthenticationException.
					throw new AuthenticationException("could not process token response", e);
				}
				// Missing keys are not an error; the token then holds null fields.
				return new AuthToken2(dsId, authToken);
			}
			throw new AuthenticationException("emtpy response");
		}
		throw new HttpStatusException("could not get mmeAuthToken, status code ", status.getStatusCode());
	}
}
