package org.dmfs.dav.exceptions;

/**
 * A calendar request failed with a status that has no exception of its own (not 401 or 404), so the calendar sync can skip or disable one calendar
 * on it and still hand a refusal or a removed calendar on.
 */
public class UnexpectedStatusException extends DavStatusException
{
	public UnexpectedStatusException(int statusCode, String method, String message)
	{
		super(statusCode, method, message);
	}
}
