/*
 * Builds an XML request body in a string buffer that starts with the XML declaration, and returns
 * it as UTF-8 bytes. The constructor fixes a prefix for each namespace; open and empty write start
 * tags through start, which declares every prefix on the first element only. A stack of open tag
 * names lets close write the matching end tag, so each open needs one close before toBytes.
 */
package org.dmfs.dav.requests;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * Writes the XML body of a request. All namespaces are declared on the root element.
 */
final class XmlWriter
{
	private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
	/**
	 * Maps each namespace to its prefix in insertion order, so the declarations come out as D, C,
	 * CARD, then the others.
	 */
	private final Map<String, String> prefixes = new LinkedHashMap<String, String>();
	private final Deque<String> open = new ArrayDeque<String>();


	XmlWriter(List<String> namespaces)
	{
		prefixes.put("DAV:", "D");
		prefixes.put("urn:ietf:params:xml:ns:caldav", "C");
		prefixes.put("urn:ietf:params:xml:ns:carddav", "CARD");
		for (String namespace : namespaces)
		{
			if (!prefixes.containsKey(namespace))
			{
				// The prefix number is the map size at that moment: the first extra namespace
				// becomes N3, the next N4.
				prefixes.put(namespace, "N" + prefixes.size());
			}
		}
	}


	private String start(String namespace, String name, String... attributes)
	{
		String tag = prefixes.get(namespace) + ":" + name;
		out.append('<').append(tag);
		// Only an element written while nothing is open, the root, gets the namespace
		// declarations.
		if (open.isEmpty())
		{
			for (Map.Entry<String, String> prefix : prefixes.entrySet())
			{
				out.append(" xmlns:").append(prefix.getValue()).append("=\"").append(escape(prefix.getKey())).append('"');
			}
		}
		// Attributes are read in name and value pairs; a trailing name without a value is skipped.
		for (int i = 0; i + 1 < attributes.length; i += 2)
		{
			out.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
		}
		return tag;
	}


	/**
	 * Opens an element, with attributes given as name, value, name, value...
	 */
	XmlWriter open(String namespace, String name, String... attributes)
	{
		String tag = start(namespace, name, attributes);
		out.append('>');
		open.push(tag);
		return this;
	}


	XmlWriter empty(String namespace, String name, String... attributes)
	{
		start(namespace, name, attributes);
		out.append("/>");
		return this;
	}


	XmlWriter text(String namespace, String name, String text)
	{
		open(namespace, name);
		out.append(escape(text));
		return close();
	}


	/**
	 * Appends XML that uses the prefixes of this writer (D for DAV:, C for CalDAV).
	 */
	XmlWriter raw(String xml)
	{
		out.append(xml);
		return this;
	}


	XmlWriter close()
	{
		// ArrayDeque.pop throws NoSuchElementException when no element is open.
		out.append("</").append(open.pop()).append('>');
		return this;
	}


	static String escape(String text)
	{
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}


	byte[] toBytes()
	{
		try
		{
			return out.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
