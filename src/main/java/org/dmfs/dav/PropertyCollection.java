package org.dmfs.dav;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.properties.collection.PropertyNameCollection;

/**
 * An abstract representation of a collection of properties.
 */
public abstract class PropertyCollection implements PropertyNameCollection
{

	/**
	 * A map of the properties that have been added.
	 */
	public Map properties;


	/**
	 * Returns all properties included in this collection in a {@link Set}.
	 * 
	 * @return A {@link Set} of {@link ElementDescriptor}s or {@code null} if the collection is empty.
	 */
	@SuppressWarnings("unchecked")
	public final Set getPropertyNames()
	{
		// Returns null, not an empty set, until the first property is added.
		return properties == null ? null : Collections.unmodifiableSet(properties.keySet());
	}


	/**
	 * Add a property to the collection.
	 * 
	 * @param name
	 *            The property.
	 * 
	 * @return This property collection.
	 */
	@SuppressWarnings("unchecked")
	public final PropertyCollection addProperty(ElementDescriptor name)
	{
		if (properties == null)
		{
			properties = new HashMap(16);
		}
		// Only the keys matter and every value is null. Adding the same property twice keeps a
		// single entry.
		properties.put(name, null);

		return this;
	}
}
