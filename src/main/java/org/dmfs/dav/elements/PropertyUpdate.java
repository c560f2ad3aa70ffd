package org.dmfs.dav.elements;

import java.util.Map;

import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.parser.Recyclable;


/**
 * A <code>DAV:propertyupdate</code>: the properties to set and the properties to remove.
 */
public final class PropertyUpdate implements Recyclable
{
	public final static ObjectBuilder SERIALIZER = new PropertyUpdateHandler();

	Map setProperties;

	Map removeProperties;


	@Override
	public void recycle()
	{
		if (setProperties != null)
		{
			setProperties.clear();
		}
		if (removeProperties != null)
		{
			removeProperties.clear();
		}
	}
}
