package org.dmfs.dav.multistatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;


/**
 * One response element of a multistatus: the resource's href, its status and the properties received with a 2xx status.
 */
public final class DavMultiStatus
{
	private final URI href;
	private final int status;
	private List<DavProperty> properties = new ArrayList<DavProperty>();


	public DavMultiStatus(URI href, int status)
	{
		this.href = href;
		this.status = status;
	}


	/**
	 * Reads a response element of a multistatus.
	 * 
	 * @param responseElement
	 *            The DAV:response element.
	 * @param base
	 *            The URI of the request, to resolve the href against.
	 * @param requested
	 *            Requested property objects not filled yet. Those found in this response are filled and removed from the list.
	 * @return The response or <code>null</code> if it has no href.
	 */
	public static DavMultiStatus read(Element responseElement, URI base, List<DavProperty> requested)
	{
		String href = null;
		int status = 0;
		for (Element child : DavProperty.children(responseElement))
		{
			if (isDav(child, "href") && href == null)
			{
				href = child.getTextContent().trim();
			}
			else if (isDav(child, "status"))
			{
				status = parseStatus(child.getTextContent());
			}
		}
		if (href == null)
		{
			return null;
		}
		DavMultiStatus response = new DavMultiStatus(base.resolve(href), status);
		for (Element propstat : DavProperty.children(responseElement))
		{
			int propStatus = 0;
			for (Element child : DavProperty.children(propstat))
			{
				if (isDav(child, "status"))
				{
					propStatus = parseStatus(child.getTextContent());
				}
			}
			if (!isDav(propstat, "propstat") || propStatus >= 300)
			{
				// properties that don't exist or can't be read are left out
				continue;
			}
			for (Element prop : DavProperty.children(propstat))
			{
				for (Element element : isDav(prop, "prop") ? DavProperty.children(prop) : new ArrayList<Element>())
				{
					String namespace = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
					DavProperty property = DavProperty.create(element.getLocalName(), namespace);
					for (Iterator<DavProperty> it = requested.iterator(); it.hasNext();)
					{
						DavProperty candidate = it.next();
						if (candidate.getName().equals(element.getLocalName()) && candidate.getNamespace().equals(namespace))
						{
							property = candidate;
							it.remove();
							break;
						}
					}
					property.element = element;
					property.status = propStatus;
					response.add(property);
				}
			}
		}
		return response;
	}


	private static boolean isDav(Node node, String name)
	{
		return "DAV:".equals(node.getNamespaceURI()) && name.equals(node.getLocalName());
	}


	/**
	 * @return The code of a status line like "HTTP/1.1 200 OK", 0 if there is none.
	 */
	private static int parseStatus(String statusLine)
	{
		String[] parts = statusLine.trim().split("\\s+");
		try
		{
			return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}


	/**
	 * @return The absolute URI of the resource.
	 */
	public URI getHref()
	{
		return href;
	}


	/**
	 * @return The status of the response, 0 if the response had no status element.
	 */
	public int getStatus()
	{
		return status;
	}


	void add(DavProperty property)
	{
		properties.add(property);
	}


	/**
	 * Get a property by its name in the DAV: namespace, or in any namespace if there is none in the DAV: namespace.
	 */
	public DavProperty getProperty(String name)
	{
		DavProperty result = getProperty(name, "DAV:");
		if (result == null)
		{
			for (DavProperty property : properties)
			{
				if (property.getName().equals(name))
				{
					return property;
				}
			}
		}
		return result;
	}


	public DavProperty getProperty(String name, String namespace)
	{
		for (DavProperty property : properties)
		{
			if (property.getName().equals(name) && property.getNamespace().equals(namespace))
			{
				return property;
			}
		}
		return null;
	}


	public Iterator<DavProperty> getProperties()
	{
		return properties.iterator();
	}


	/**
	 * Frees the properties of this response once a handler has taken what it needs.
	 */
	public void release()
	{
		properties = new ArrayList<DavProperty>();
	}
}
