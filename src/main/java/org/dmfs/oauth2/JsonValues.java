/*
 * Wraps a JSONObject and reads string and int values from it by key. Any JSONException, such as a
 * missing key or a value getInt cannot convert, becomes an OAuthException naming the key and
 * keeping the original as its cause.
 */
package org.dmfs.oauth2;

import org.dmfs.oauth2.exceptions.OAuthException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides easy access to an OAuth2.0 response object.
 * 
 *  
 */
public final class JsonValues
{
	private final JSONObject json;

	public JsonValues(JSONObject theData)
	{
		json = theData;
	}

	public String getString(String column) throws OAuthException
	{
		try
		{
			return json.getString(column);
		}
		catch (JSONException e)
		{
			throw new OAuthException("Can not read value " + column, e);
		}
	}

	public int getInt(String column) throws OAuthException
	{
		try
		{
			return json.getInt(column);
		}
		catch (JSONException e)
		{
			throw new OAuthException("Can not read value " + column, e);
		}
	}

}
