package org.dmfs.dav.elements;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.parser.Recyclable;

/**
 * Holds one multistatus response: either a status with its hrefs, or a set of propstats. The
 * propstats are indexed by status code in propStats and by property descriptor in propsByName, so
 * getProperty can reach a value through two map lookups.
 */
public final class Response implements Recyclable
{
	Map propStats;
	/**
	 * The href list is created once and cleared on recycle rather than replaced.
	 */
	List hrefs = new ArrayList<URI>(16);
	/**
	 * -1 means the response carries no response-level status, which the handler takes to mean the
	 * propstat form.
	 */
	protected int status = -1;
	Map propsByName;
	String responseDescription;
	ErrorElement error;
	URI location;

	public static final ObjectBuilder SERIALIZER = new ResponseHandler();

	public Object getProperty(ElementDescriptor property)
	{
		// Finds the propstat that reported this property, then reads the value from that
		// propstat's map. A property that was never reported yields null.
		PropStat propStat = this.propsByName == null ? null : (PropStat) this.propsByName.get(property);
		if (propStat != null && propStat.props != null)
		{
			return propStat.props.get(property);
		}

		return null;
	}

	public void resolveUris(URI base)
	{
		// resolve the location
		if (this.location != null && !this.location.isAbsolute())
		{
			this.location = base.resolve(this.location);
		}

		List hs = this.hrefs;
		for (int i = 0, l = hs.size(); i < l; ++i)
		{
			URI href = (URI) hs.get(i);
			// Example: a relative href event.ics, resolved against a base whose path ends in
			// /cal/, is replaced in place by an absolute URI with path /cal/event.ics.
			if (!href.isAbsolute())
			{
				hs.set(i, base.resolve(href));
			}
		}
	}

	public int getStatus()
	{
		return this.status;
	}

	public URI getHref()
	{
		// Only a propstat-form response, with status -1, returns its first href; any other
		// response returns null.
		if (this.status == -1)
		{
			return (URI) hrefs.get(0);
		}

		return null;
	}

	@Override
	public void recycle()
	{
		hrefs.clear();
		this.status = -1;
		if (this.propsByName != null)
		{
			this.propsByName.clear();
		}
		if (this.propStats != null)
		{
			// The propstats are recycled but left in the map, so their objects can be reused on
			// the next parse.
			for (PropStat propStat : (Collection<PropStat>) this.propStats.values())
			{
				propStat.recycle();
			}
		}
		this.responseDescription = null;
		this.error = null;
		this.location = null;
	}
}
