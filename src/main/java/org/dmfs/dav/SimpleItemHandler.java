/*
 * Records every resource in a multistatus listing with no content-type or component filtering.
 * Each non-collection entry with etag status 200 or 0 and response status 200, 201 or 0 gets its
 * normalized etag stored in etagsByUrl and its URL added to deletedUrls, unless the listener
 * contains that URL.
 */
package org.dmfs.dav;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.log.Log2;
import org.dmfs.util.ETags;

final class SimpleItemHandler implements MultiStatusHandler
{
	private final String collectionPath;
	final CalDavClient syncSession;


	/**
	 * Creates a new SimpleItemHandler for the given sync session.
	 * @param syncSession
	 *            The {@link CalDavClient} to operate on.
	 * @param collectionPath
	 *            The path of the collection that contains the resource.
	 */
	SimpleItemHandler(CalDavClient syncSession, String collectionPath)
	{
		this.syncSession = syncSession;
		this.collectionPath = collectionPath;
	}


	@Override
	public boolean handleResponse(DavMultiStatus response)
	{
		DavProperty etagProp = response.getProperty("getetag");
		if (etagProp != null)
		{
			// Etag status 0 counts as not set and is accepted like 200.
			if (etagProp.getStatus() == 200 || etagProp.getStatus() == 0)
			{
				if (!collectionPath.equals(response.getHref().getPath()))
				{
					if (response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 0)
					{
						String url = response.getHref().toString();
						if (syncSession.listener == null || !syncSession.listener.contains(url))
						{
							String etag = ETags.normalize(((TextProperty) etagProp).getValue());
							syncSession.etagsByUrl.put(url, etag);
							Log2.debug("org.dmfs.dav.CalDav", "item: " + url.substring(url.lastIndexOf('/') + 1) + " " + response.getStatus() + " " + etag);
							syncSession.deletedUrls.add(url);
						}
					}
					// Reached for every non-collection entry with a usable etag, whether recorded
					// or not.
					response.release();
				}
			}
		}
		return true;
	}
}
