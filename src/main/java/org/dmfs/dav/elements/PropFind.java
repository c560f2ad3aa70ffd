/*
 * Describes a propfind request in one of three modes: propname, allprop, or an explicit property
 * list kept in the inherited properties map.
 */
package org.dmfs.dav.elements;

import org.dmfs.dav.PropertyCollection;
import org.dmfs.xml.builder.ObjectBuilder;

/**
 * A DAV:propfind element.
 */
public final class PropFind extends PropertyCollection
{
	boolean allProp = false;
	boolean propName = false;

	public PropFind()
	{
	}

	public PropFind clearAllProp()
	{
		this.allProp = false;
		return this;
	}

	public PropFind clearPropName()
	{
		this.propName = false;
		return this;
	}

	public boolean isPropName()
	{
		return this.propName;
	}

	@Override
	public void recycle()
	{
		// Resets both flags and empties the map in place, so the map instance itself is reused.
		this.allProp = false;
		this.propName = false;
		if (this.properties != null)
		{
			this.properties.clear();
		}
	}

	public final static ObjectBuilder SERIALIZER = new PropFindHandler();
}
