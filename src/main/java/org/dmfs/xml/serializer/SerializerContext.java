package org.dmfs.xml.serializer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.dmfs.xml.XmlContext;
import org.xmlpull.v1.XmlSerializer;


/**
 * The state of one serialization: the output and the namespace prefixes.
 */
public final class SerializerContext
{
	private final static Map<String, String> KNOWN_PREFIXES = new HashMap<String, String>(8);

	static
	{
		KNOWN_PREFIXES.put("DAV:", "D");
		KNOWN_PREFIXES.put("urn:ietf:params:xml:ns:caldav", "C");
		KNOWN_PREFIXES.put("urn:ietf:params:xml:ns:carddav", "CARD");
		KNOWN_PREFIXES.put("http://calendarserver.org/ns/", "CS");
		KNOWN_PREFIXES.put("http://apple.com/ns/ical/", "ICAL");
	}

	/**
	 * The namespaces to declare on the root element.
	 */
	final Set<String> rootNamespaces = new LinkedHashSet<String>(8);

	private final Map<String, String> mPrefixes = new HashMap<String, String>(8);

	XmlSerializer serializer;

	String charset;


	/**
	 * @param context
	 *            The registry of the descriptors that are written. Writing needs no lookup, each descriptor carries its builder.
	 */
	public SerializerContext(XmlContext context)
	{
	}


	/**
	 * Returns the prefix for a namespace: a short one for the DAV namespaces, else <code>ns</code> and a number.
	 */
	String prefix(String namespace)
	{
		String result = mPrefixes.get(namespace);
		if (result == null)
		{
			result = KNOWN_PREFIXES.get(namespace);
			if (result == null)
			{
				result = "ns" + mPrefixes.size();
			}
			mPrefixes.put(namespace, result);
		}
		return result;
	}
}
