package org.dmfs.dav;

import android.text.TextUtils;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.util.ETags;


/**
 * Sorts the members of a sync-collection report: removed members (404) into the deleted URLs, members with an ETag into the changed URLs on an initial sync
 * and into the modified URLs otherwise. A 507 entry tells that the server cut the result short, which {@link CardDavClient#isSyncFinished()} reports.
 */
final class SyncCollectionHandler implements MultiStatusHandler
{
	final CardDavClient client;
	private final String syncToken;


	SyncCollectionHandler(CardDavClient client, String syncToken)
	{
		this.client = client;
		this.syncToken = syncToken;
	}


	@Override
	public boolean handleResponse(DavMultiStatus response)
	{
		String url = response.getHref().toString();
		DavProperty etag = response.getProperty("getetag");
		if (response.getStatus() == 507)
		{
			client.syncFinished = true;
		}
		else if (response.getStatus() == 404)
		{
			client.deletedUrls.add(url);
		}
		else if (!url.endsWith("/") && etag instanceof TextProperty)
		{
			client.etags.put(url, ETags.normalize(((TextProperty) etag).getValue()));
			if (TextUtils.isEmpty(syncToken))
			{
				client.changedUrls.add(url);
			}
			else
			{
				client.modifiedUrls.add(url);
			}
		}
		response.release();
		return true;
	}
}
