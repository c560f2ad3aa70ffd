package org.dmfs.calendar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the JSON of an extended property.
 */
final class PropertyJson
{
	private PropertyJson()
	{
	}


	/**
	 * Returns the members of the given object as a flat {@link Map}, a JSON null (an absent parameter that was stored) as <code>null</code>.
	 */
	static Map toMap(JSONObject json) throws JSONException
	{
		Map result = new HashMap();
		for (Iterator<String> keys = json.keys(); keys.hasNext();)
		{
			String key = keys.next();
			result.put(key, json.isNull(key) ? null : json.get(key));
		}
		return result;
	}
}
