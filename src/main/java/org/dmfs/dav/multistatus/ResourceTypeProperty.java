package org.dmfs.dav.multistatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;


/**
 * The DAV:resourcetype property. Each type is given as namespace, ':' and local name, like "DAV::collection" or "urn:ietf:params:xml:ns:caldav:calendar".
 */
public final class ResourceTypeProperty extends DavProperty
{
	ResourceTypeProperty()
	{
		super(propertyName(), "DAV:");
	}


	public static String propertyName()
	{
		return "resourcetype";
	}


	public Collection<String> getTypes()
	{
		List<String> types = new ArrayList<String>();
		for (Element type : children())
		{
			String ns = type.getNamespaceURI();
			types.add((ns == null ? "" : ns) + ":" + type.getLocalName());
		}
		return types;
	}


	public boolean hasType(String type)
	{
		return getTypes().contains(type);
	}
}
