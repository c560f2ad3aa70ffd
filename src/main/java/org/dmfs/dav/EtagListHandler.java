package org.dmfs.dav;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.util.ETags;


/**
 * Collects the ETags of all members of an address book from a PROPFIND listing. Each member counts as changed.
 */
final class EtagListHandler implements MultiStatusHandler
{
	final CardDavClient client;


	EtagListHandler(CardDavClient client)
	{
		this.client = client;
	}


	@Override
	public boolean handleResponse(DavMultiStatus response)
	{
		String url = response.getHref().toString();
		DavProperty etag = response.getProperty("getetag");
		// the address book itself is listed too, skip it
		if (!url.endsWith("/") && etag instanceof TextProperty && (etag.getStatus() == 200 || etag.getStatus() == 0))
		{
			client.etags.put(url, ETags.normalize(((TextProperty) etag).getValue()));
			client.changedUrls.add(url);
		}
		response.release();
		return true;
	}
}
