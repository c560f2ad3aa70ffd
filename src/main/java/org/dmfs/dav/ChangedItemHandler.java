/*
 * Sorts each entry of a WebDAV multistatus response into shared state on a CalDavClient: the etag
 * map, the URL sets changedUrls, deletedUrls and missingUrls, and the limitExceeded flag.
 * handleResponse is called once per entry, and every path returns true. It skips the collection's
 * own href, flags 507 entries, and records 404 entries in changedUrls. For 200, 201 or unset
 * entries with a usable etag, it stores the normalized etag and files the URL in a set chosen by
 * status and by whether a sync token was given. Entries whose content type is not text/calendar,
 * or whose component parameter differs from componentName, are dropped, and URLs the session's
 * listener already contains are not recorded.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.http2.ContentType;
import org.dmfs.http2.ContentTypeParameter;
import org.dmfs.log.Log2;
import org.dmfs.util.ETags;

final class ChangedItemHandler implements MultiStatusHandler
{
	/**
	 * Only checked for emptiness: a non-empty token sends 200 entries to missingUrls instead of
	 * deletedUrls and enables the debug log lines.
	 */
	private final String syncToken;
	/**
	 * A null value turns the component filter off; when set, it is compared case-insensitively.
	 */
	private final String componentName;
	final CalDavClient syncSession;


	/**
	 * Creates a new ChangedItemHandler for the given sync session. Changes are filtered by component name, if componentName is not <code>null</code>.
	 * 
	 * @param syncSession
	 *            The {@link CalDavClient} to operate on.
	 * @param componentName
	 *            The component name to filter by or <code>null</code> to accept every component.
	 * @param syncToken
	 *            The sync token, may be empty.
	 */
	ChangedItemHandler(CalDavClient syncSession, String componentName, String syncToken)
	{
		this.syncSession = syncSession;
		this.componentName = componentName;
		this.syncToken = syncToken;
	}


	@Override
	public boolean handleResponse(DavMultiStatus response)
	{
		// Uses equals on the href object, so the collection entry is skipped only when its href
		// equals baseUri under that equality.
		if (syncSession.baseUri.equals(response.getHref()))
		{
			/*
			 * The collection itself is part of the response. Ignore it.
			 */
			Log2.info("org.dmfs.dav.CalDav", "ignoring collection uri");
			return true;
		}

		String url = response.getHref().toString();
		// May be null; only the 404 branch below works without an etag.
		DavProperty etagProp = response.getProperty("getetag");

		// A 507 entry means the result set was cut short, which the session reports through
		// isLimitExceeded. The entry itself is not recorded.
		if (response.getStatus() == 507)
		{
			Log2.debug("org.dmfs.dav.CalDav", "more to come");
			syncSession.limitExceeded = true;
		}
		else if (response.getStatus() == 404 || (etagProp != null && (etagProp.getStatus() == 200 || etagProp.getStatus() == 0)))
		{
			if (response.getStatus() == 404)
			{
				/*
				 * The item was removed.
				 */

				Log2.debug("org.dmfs.dav.CalDav", "removed item: " + url.substring(url.lastIndexOf('/') + 1) + " " + response.getStatus());
				syncSession.changedUrls.add(url);

				// Dropping the URL from the listener means a later 200 or 201 entry for the same
				// URL is no longer skipped by the contains checks below.
				if (syncSession.listener != null && syncSession.listener.contains(url))
				{
					syncSession.listener.remove(url);
				}
			}
			else if (response.getStatus() == 201 || response.getStatus() == 0 /*not set*/)
			{
				if (syncSession.listener == null || !syncSession.listener.contains(url))
				{
					// The cast assumes the getetag property is a TextProperty, and the etag is
					// computed before the content-type filter, which may still discard the entry.
					String etag = ETags.normalize(((TextProperty) etagProp).getValue());

					DavProperty contentTypeProp = response.getProperty("getcontenttype");
					// Filtering only applies when getcontenttype is a TextProperty with status
					// 200; a missing or failed property accepts the resource. Example:
					// "text/calendar; component=VTODO" with componentName "VEVENT" is dropped,
					// while "text/calendar" with no component parameter is kept.
					if (contentTypeProp != null && contentTypeProp instanceof TextProperty && contentTypeProp.getStatus() == 200)
					{
						String contentTypeString = ((TextProperty) contentTypeProp).getValue();
						try
						{
							ContentType contentType = new ContentType(contentTypeString);
							if (!"text/calendar".equalsIgnoreCase(contentType.mediaType))
							{
								Log2.warn("org.dmfs.dav.CalDav", "ignoring resource " + url.substring(url.lastIndexOf('/') + 1) + " with invalid content type "
									+ contentType.mediaType);
								return true;
							}
							else
							{
								ContentTypeParameter component = contentType.getParameter("component");
								if (component != null && componentName != null && !componentName.equalsIgnoreCase(component.value))
								{
									Log2.warn("org.dmfs.dav.CalDav", "ignoring resource " + url.substring(url.lastIndexOf('/') + 1) + " with wrong component type "
										+ component.value);
									return true;
								}
							}
						}
						catch (IllegalArgumentException e)
						{
							Log2.warn("org.dmfs.dav.CalDav", "could not parse content-type: " + contentTypeString);
						}
					}

					syncSession.etagsByUrl.put(url, etag);

					if (!TextUtils.isEmpty(syncToken))
					{
						Log2.debug("org.dmfs.dav.CalDav", "new item: " + url.substring(url.lastIndexOf('/') + 1) + " " + response.getStatus() + " " + etag);
					}
					syncSession.deletedUrls.add(url);
				}
			}
			else if (response.getStatus() == 200)
			{
				if (syncSession.listener == null || !syncSession.listener.contains(url))
				{
					DavProperty contentTypeProp = response.getProperty("getcontenttype");
					if (contentTypeProp != null && contentTypeProp instanceof TextProperty && contentTypeProp.getStatus() == 200)
					{
						String contentTypeString = ((TextProperty) contentTypeProp).getValue();
						try
						{
							ContentType contentType = new ContentType(contentTypeString);
							if (!"text/calendar".equalsIgnoreCase(contentType.mediaType))
							{
								Log2.warn("org.dmfs.dav.CalDav", "ignoring resource " + url.substring(url.lastIndexOf('/') + 1) + " with invalid content type "
									+ contentType.mediaType);
								return true;
							}
							else
							{
								ContentTypeParameter component = contentType.getParameter("component");
								if (component != null && componentName != null && !componentName.equalsIgnoreCase(component.value))
								{
									Log2.warn("org.dmfs.dav.CalDav", "ignoring resource " + url.substring(url.lastIndexOf('/') + 1) + " with wrong component type "
										+ component.value);
									return true;
								}
							}
						}
						catch (IllegalArgumentException e)
						{
							Log2.warn("org.dmfs.dav.CalDav", "could not parse content-type: " + contentTypeString);
						}
					}

					String etag = ETags.normalize(((TextProperty) etagProp).getValue());
					syncSession.etagsByUrl.put(url, etag);

					// TextUtils.isEmpty is true for both null and "", so syncToken "abc" puts the
					// URL in missingUrls, while null or "" puts it in deletedUrls.
					if (!TextUtils.isEmpty(syncToken))
					{
						Log2.debug("org.dmfs.dav.CalDav", "changed item: " + url.substring(url.lastIndexOf('/') + 1) + " " + response.getStatus() + " " + etag);
						syncSession.missingUrls.add(url);
					}
					else
					{
						syncSession.deletedUrls.add(url);
					}
				}
			}
			// Runs after whichever status branch handled the entry; the 507 branch above does not
			// reach it.
			response.release();
		}
		return true;
	}
}
