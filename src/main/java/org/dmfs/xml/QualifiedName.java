package org.dmfs.xml;

import java.util.HashMap;
import java.util.Map;


/**
 * The name of an XML element or attribute: an optional namespace and a local name. Instances are interned, so two names are
 * equal exactly when they are the same object and may be compared with <code>==</code>.
 */
public final class QualifiedName
{
	/**
	 * All names handed out so far, by namespace ("" for no namespace) and local name.
	 */
	private final static Map<String, Map<String, QualifiedName>> CACHE = new HashMap<String, Map<String, QualifiedName>>(16);

	/**
	 * The namespace or <code>null</code> if the name has no namespace.
	 */
	public final String namespace;

	/**
	 * The local name.
	 */
	public final String name;


	private QualifiedName(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}


	/**
	 * Returns the name with the given namespace and local name. An empty namespace is the same as no namespace.
	 * 
	 * @throws IllegalArgumentException
	 *             if the local name is <code>null</code> or empty.
	 */
	public static QualifiedName get(String namespace, String name)
	{
		if (name == null || name.length() == 0)
		{
			throw new IllegalArgumentException("a qualified name needs a local name");
		}
		String key = namespace == null ? "" : namespace;
		synchronized (CACHE)
		{
			Map<String, QualifiedName> names = CACHE.get(key);
			if (names == null)
			{
				names = new HashMap<String, QualifiedName>(32);
				CACHE.put(key, names);
			}
			QualifiedName result = names.get(name);
			if (result == null)
			{
				result = new QualifiedName(key.length() == 0 ? null : key, name);
				names.put(name, result);
			}
			return result;
		}
	}


	/**
	 * Returns the name without namespace with the given local name.
	 */
	public static QualifiedName get(String name)
	{
		return get(null, name);
	}


	/**
	 * Returns the name without namespace with the given local name, like {@link #get(String)}.
	 */
	public static QualifiedName getLocal(String name)
	{
		return get(null, name);
	}


	/**
	 * Returns the name in Clark notation, <code>{namespace}name</code>, or just the local name if there is no namespace.
	 */
	@Override
	public String toString()
	{
		return namespace == null ? name : "{" + namespace + "}" + name;
	}
}
