package org.dmfs.dav.multistatus;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;


/**
 * A WebDAV property of a multistatus response. A property is requested by adding an instance to a request; the request fills that instance with the value of
 * the first response that carries it with a 2xx status. Each response also holds its own instances.
 */
public abstract class DavProperty
{
	private final String name;
	private final String namespace;

	/**
	 * The property element as received, <code>null</code> until the property has been received.
	 */
	Element element;

	/**
	 * The status of the propstat the property was received in, 0 if unknown.
	 */
	int status;


	protected DavProperty(String name, String namespace)
	{
		this.name = name;
		this.namespace = namespace;
	}


	/**
	 * Creates the typed property for a name in the DAV: namespace.
	 */
	public static DavProperty create(String name)
	{
		return create(name, "DAV:");
	}


	/**
	 * Creates the typed property for a name and a namespace: href lists for the home sets, proxies, address sets, component sets and sources, resource types,
	 * privileges and text for anything else.
	 */
	public static DavProperty create(String name, String namespace)
	{
		String key = "{" + namespace + "}" + name;
		if ("{DAV:}resourcetype".equals(key))
		{
			return new ResourceTypeProperty();
		}
		if ("{DAV:}current-user-principal".equals(key))
		{
			return new CurrentUserPrincipalProperty();
		}
		if ("{DAV:}current-user-privilege-set".equals(key))
		{
			return new PrivilegeProperty();
		}
		if ("{urn:ietf:params:xml:ns:caldav}calendar-home-set".equals(key))
		{
			return new CalendarHomeSet();
		}
		if ("{urn:ietf:params:xml:ns:caldav}calendar-user-address-set".equals(key))
		{
			return new CalendarUserAddressSet();
		}
		if ("{urn:ietf:params:xml:ns:caldav}supported-calendar-component-set".equals(key))
		{
			return new MultiValueProperty();
		}
		if ("{http://calendarserver.org/ns/}calendar-proxy-read-for".equals(key))
		{
			return new CalendarProxyReadFor();
		}
		if ("{http://calendarserver.org/ns/}calendar-proxy-write-for".equals(key))
		{
			return new CalendarProxyWriteFor();
		}
		if ("{urn:ietf:params:xml:ns:carddav}addressbook-home-set".equals(key) || "{http://calendarserver.org/ns/}source".equals(key))
		{
			return new HrefListProperty(name, namespace);
		}
		return new NamedProperty(name, namespace);
	}


	public final String getName()
	{
		return name;
	}


	public final String getNamespace()
	{
		return namespace;
	}


	/**
	 * @return The status of the propstat this property was received in, 0 if unknown.
	 */
	public final int getStatus()
	{
		return status;
	}


	/**
	 * @return The child elements of the received property element.
	 */
	final List<Element> children()
	{
		return children(element);
	}


	static List<Element> children(Element parent)
	{
		List<Element> result = new ArrayList<Element>();
		if (parent != null)
		{
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child instanceof Element)
				{
					result.add((Element) child);
				}
			}
		}
		return result;
	}
}
