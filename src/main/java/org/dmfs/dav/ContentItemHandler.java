/*
 * Records calendar resources from a multistatus listing into the CalDavClient. Each entry other
 * than the collection that has a usable etag and status 200, 201 or unset has its normalized etag
 * stored in etagsByUrl and its URL added to deletedUrls. It applies the same text/calendar and
 * component-name filter as ChangedItemHandler and skips URLs the session's listener holds. Unlike
 * ChangedItemHandler, it identifies the collection by path rather than by full href, and it has no
 * handling for 404 or 507 entries.
 */
package org.dmfs.dav;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.http2.ContentType;
import org.dmfs.http2.ContentTypeParameter;
import org.dmfs.log.Log2;
import org.dmfs.util.ETags;

final class ContentItemHandler implements MultiStatusHandler
{
	/**
	 * Compared as a plain String against the href's path, so only an exact match, including any
	 * trailing slash, is treated as the collection.
	 */
	private final String collectionPath;
	private final String componentName;
	final CalDavClient syncSession;


	/**
	 * Creates a new ContentItemHandler for the given sync session. Items are filtered by component name, if componentName is not <code>null</code>.
	 * 
	 * @param syncSession
	 *            The {@link CalDavClient} to operate on.
	 * @param collectionPath
	 *            The path of the collection that contains the item(s).
	 * @param componentName
	 *            The component name to filter by or <code>null</code> to accept every component.
	 */
	ContentItemHandler(CalDavClient syncSession, String collectionPath, String componentName)
	{
		this.syncSession = syncSession;
		this.collectionPath = collectionPath;
		this.componentName = componentName;
	}


	@Override
	public boolean handleResponse(DavMultiStatus response)
	{
		DavProperty etagProp = response.getProperty("getetag");
		// Entries without getetag, or whose etag property has any status other than 200 or 0, are
		// ignored and not released.
		if (etagProp != null && (etagProp.getStatus() == 200 || etagProp.getStatus() == 0))
		{
			// The collection entry itself is skipped without release.
			if (!collectionPath.equals(response.getHref().getPath()))
			{
				if (response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 0)
				{
					String url = response.getHref().toString();
					if (syncSession.listener == null || !syncSession.listener.contains(url))
					{
						String etag = ETags.normalize(((TextProperty) etagProp).getValue());
						String resourcename = url.substring(url.lastIndexOf('/') + 1);
						DavProperty contentTypeProp = response.getProperty("getcontenttype");
						// Filtering only applies when a content type with status 200 is present; a
						// missing or failed getcontenttype accepts the item, and a parse failure
						// is logged and then recorded anyway.
						if (contentTypeProp != null && contentTypeProp instanceof TextProperty && contentTypeProp.getStatus() == 200)
						{
							String contentTypeString = ((TextProperty) contentTypeProp).getValue();
							try
							{
								ContentType contentType = new ContentType(contentTypeString);
								if (!"text/calendar".equalsIgnoreCase(contentType.mediaType))
								{
									Log2.warn("org.dmfs.dav.CalDav", "ignoring resource " + resourcename + " with invalid content type " + contentType.mediaType);
									return true;
								}
								else
								{
									ContentTypeParameter component = contentType.getParameter("component");
									if (component != null && componentName != null && !componentName.equalsIgnoreCase(component.value))
									{
										Log2.warn("org.dmfs.dav.CalDav", "ignoring resource " + resourcename + " with wrong component type " + component.value);
										return true;
									}
								}
							}
							catch (IllegalArgumentException e)
							{
								Log2.warn("org.dmfs.dav.CalDav", "could not parse content-type: " + contentTypeString);
							}
						}

						Log2.debug("org.dmfs.dav.CalDav", "item: " + resourcename + " " + response.getStatus() + " " + etag);
						syncSession.etagsByUrl.put(url, etag);
						syncSession.deletedUrls.add(url);
					}
				}
				// Reached for every non-collection entry with a usable etag, whether it was
				// recorded or skipped by status or listener.
				response.release();
			}
		}
		return true;
	}
}
