package org.dmfs.dav.multistatus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;


/**
 * A property with a list of values: the hrefs of its children, or their name attributes (like the comp elements of supported-calendar-component-set).
 */
public class HrefListProperty extends DavProperty
{
	HrefListProperty(String name, String namespace)
	{
		super(name, namespace);
	}


	/**
	 * The name of the addressbook-home-set property.
	 */
	public static String propertyName()
	{
		return "addressbook-home-set";
	}


	public final List<String> getHrefs()
	{
		List<String> result = new ArrayList<String>();
		for (Element child : children())
		{
			String value = child.hasAttribute("name") ? child.getAttribute("name") : child.getTextContent().trim();
			if (value.length() > 0)
			{
				result.add(value);
			}
		}
		return result;
	}


	public final Set<String> getValues()
	{
		return new LinkedHashSet<String>(getHrefs());
	}
}
