package org.dmfs.vcardadapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.CardDavClient;
import org.dmfs.properties.Property;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;


/**
 * The address book on the server as the remote {@link EntitySource} of a contact sync: one {@link VCardAdapter} for each vCard that the last
 * {@link CardDavClient#sync(String)} reported, and one for each contact that is uploaded.
 * <p>
 * States: 5 (present, compare the ETags) for the cards of a full listing, 3 (changed) for those of an incremental sync, 4 (deleted) for removed cards.
 * A card an incremental sync doesn't report is unchanged (state 1); after a full listing a card that the listing lacks has been deleted on the server.
 * </p>
 */
public final class CardDavSource implements EntitySource
{
	private final CardDavClient client;

	/**
	 * The entities by path.
	 */
	private final Map<String, VCardAdapter> entities = new LinkedHashMap<String, VCardAdapter>();

	/**
	 * The entities created from local contacts.
	 */
	private final List<VCardAdapter> newEntities = new ArrayList<VCardAdapter>();


	public CardDavSource(CardDavClient client)
	{
		this.client = client;
	}


	private void add(Iterator<?> urls, int state)
	{
		while (urls.hasNext())
		{
			String url = (String) urls.next();
			entities.put(url, new VCardAdapter(client, url, client.getCachedEtag(url), state));
		}
	}


	@Override
	public Property[] getEntities()
	{
		entities.clear();
		add(client.getChangedUrls(), 5);
		add(client.getModifiedUrls(), 3);
		add(client.getDeletedUrls(), 4);
		return entities.values().toArray(new Property[entities.size()]);
	}


	@Override
	public void preload(List<Property> batch)
	{
		List<String> hrefs = new ArrayList<String>(batch.size());
		for (Property entity : batch)
		{
			hrefs.add(entity.getRawValue());
		}
		client.multiget(hrefs);
	}


	@Override
	public Property addEntity(Property entity) throws IOException
	{
		VCardAdapter result = new VCardAdapter(entity, client);
		newEntities.add(result);
		return result;
	}


	@Override
	public Property findEntity(Property entity)
	{
		String path = entity.getRawValue();
		if (path == null)
		{
			return null;
		}
		VCardAdapter result = entities.get(path);
		if (result == null)
		{
			// an incremental sync reports changed cards only, so this one is unchanged; a full listing names every card, so this one has been
			// deleted on the server
			result = client.isIncremental() ? new VCardAdapter(client, path, entity.getValue(), 1) : new VCardAdapter(client, path, null, 4);
			entities.put(path, result);
		}
		return result;
	}


	@Override
	public void removeEntity(Property entity)
	{
		((VCardAdapter) entity).markDeleted();
	}


	@Override
	public boolean commit(EntitySink sink)
	{
		boolean result = false;
		for (VCardAdapter entity : entities.values())
		{
			result = entity.commit(sink) | result;
		}
		for (VCardAdapter entity : newEntities)
		{
			result = entity.commit(sink) | result;
		}
		newEntities.clear();
		return result;
	}


	@Override
	public boolean matchesMask(int flags)
	{
		// an incremental sync reports changes only, a full listing every card
		return (flags & (client.isIncremental() ? 0x21 : 0x12)) == flags;
	}


	@Override
	public String getValue()
	{
		return null;
	}


	@Override
	public void updateSync(String syncId, String version)
	{
	}


	@Override
	public String getSyncKey()
	{
		return client.resolveUrl("");
	}
}
