package org.dmfs.dav.requests;

import java.net.URI;


/**
 * A sync-collection REPORT (RFC 6578): lists the members of a collection changed since a sync token.
 */
public final class SyncCollectionRequest extends MultiStatusRequest
{
	private String syncToken;
	private String syncLevel;
	private int limit;


	public SyncCollectionRequest(URI uri)
	{
		super(uri);
	}


	@Override
	public String getMethod()
	{
		return "REPORT";
	}


	/**
	 * Ask for the direct members of the collection only (sync-level 1).
	 */
	public void setSyncLevel()
	{
		syncLevel = "1";
	}


	/**
	 * @param syncToken
	 *            The token of the last sync, <code>null</code> or empty for an initial sync.
	 */
	public void setSyncToken(String syncToken)
	{
		this.syncToken = syncToken;
	}


	/**
	 * @param limit
	 *            The maximum number of results, 0 for no limit.
	 */
	public void setLimit(int limit)
	{
		this.limit = limit;
	}


	/**
	 * @return The new sync token from the response.
	 */
	public String getSyncToken()
	{
		return getSyncTokenValue();
	}


	@Override
	void writeBody(XmlWriter writer)
	{
		writer.open(DAV, "sync-collection");
		if (syncToken == null || syncToken.length() == 0)
		{
			writer.empty(DAV, "sync-token");
		}
		else
		{
			writer.text(DAV, "sync-token", syncToken);
		}
		if (syncLevel != null)
		{
			writer.text(DAV, "sync-level", syncLevel);
		}
		if (limit > 0)
		{
			writer.open(DAV, "limit").text(DAV, "nresults", String.valueOf(limit)).close();
		}
		prop(writer);
		writer.close();
	}
}
