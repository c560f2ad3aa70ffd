package org.dmfs.oauth2.exceptions;

/**
 * Thrown when the OAuth2 provider answers with an error response (RFC 6749, sections 4.1.2.1 and 5.2).
 */
public class OAuthErrorResponseException extends OAuthProtocolException
{
	private static final long serialVersionUID = 1L;

	private final String error;
	private final String description;
	private final String errorUri;
	private final String state;


	public OAuthErrorResponseException(String error, String description, String errorUri, String state)
	{
		super(description == null ? error : error + ": " + description);
		this.error = error;
		this.description = description;
		this.errorUri = errorUri;
		this.state = state;
	}


	/**
	 * The error code, e.g. <code>access_denied</code> or <code>invalid_grant</code>.
	 */
	public String getError()
	{
		return error;
	}


	public String getDescription()
	{
		return description;
	}


	public String getErrorUri()
	{
		return errorUri;
	}


	public String getState()
	{
		return state;
	}
}
