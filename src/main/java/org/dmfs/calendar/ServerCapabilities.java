package org.dmfs.calendar;

import java.net.URI;

import org.dmfs.dav.CalDavAttachmentFeatures;
import org.dmfs.dav.CalDavAttachmentProperties;
import org.dmfs.dav.requests.ResponseContext;
import org.dmfs.dav.elements.Response;
import org.dmfs.xml.QualifiedName;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container capturing which server features are supported by this client, stored as json.
 */
public final class ServerCapabilities
{
	/**
	 * Each of these features found in the response context is stored as true under its name
	 * qualified with the CalDAV namespace.
	 */
	private final static String[] features = { "calendar-managed-attachments", "calendar-managed-attachments-no-recurrence" };

	private final JSONObject json;


	/**
	 * Creates a ServerCapabilities object from a json representation. If the the json string could not be parsed a ServerCapabilities with all features
	 * disabled is returned, otherwise it returns the correctly parsed ServerCapabilities.
	 * 
	 * @param json
	 *            The json representation as a String. Passing in a null value will result in an empty ServerCapabilities.
	 */
	public ServerCapabilities(String json)
	{
		JSONObject tmp = null;
		try
		{
			// Null or unparsable input yields an empty object, so every feature reads as
			// unsupported.
			tmp = json != null ? new JSONObject(json) : new JSONObject();
		}
		catch (JSONException e)
		{
			tmp = new JSONObject();
		}
		this.json = tmp;
	}


	public ServerCapabilities(Response response, ResponseContext ctx)
	{
		json = new JSONObject();

		// This must run first, because the managed attachment details below are read only when
		// that feature was stored as true.
		addSupportedFeatures(ctx);

		if (response != null && json.optBoolean(CalDavAttachmentFeatures.calendarManagedAttachments.toString(), false))
		{
			try
			{
				URI serverUrl = (URI) response.getProperty(CalDavAttachmentProperties.managedAttachmentsServerUrl);
				// org.json drops a key that is put with a null value, so a missing server URL or
				// limit leaves no entry.
				json.put(CalDavAttachmentProperties.managedAttachmentsServerUrl.name.toString(), serverUrl != null ? serverUrl.toASCIIString() : null);
				json.put(CalDavAttachmentProperties.maxAttachmentSize.name.toString(), response.getProperty(CalDavAttachmentProperties.maxAttachmentSize));
				json.put(CalDavAttachmentProperties.maxAttachmentsPerResource.name.toString(), response
					.getProperty(CalDavAttachmentProperties.maxAttachmentsPerResource));
			}
			catch (JSONException e)
			{
				// ignore
			}
		}
	}


	private void addSupportedFeatures(ResponseContext ctx)
	{
		if (ctx != null)
		{
			for (String feature : features)
			{
				if (ctx.hasDavClass(feature))
				{
					try
					{
						json.put(QualifiedName.get("urn:ietf:params:xml:ns:caldav", feature).toString(), true);
					}
					catch (JSONException e)
					{
						// ignore
					}
				}
			}
		}
	}


	@Override
	public final boolean equals(Object o)
	{
		return o instanceof ServerCapabilities && json.equals(((ServerCapabilities) o).json);
	}


	@Override
	public final int hashCode()
	{
		return json.hashCode();
	}


	@Override
	public final String toString()
	{
		return json.toString();
	}

}
