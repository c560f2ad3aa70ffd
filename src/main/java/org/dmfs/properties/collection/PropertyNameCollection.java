package org.dmfs.properties.collection;

import java.util.Set;


/**
 * A collection of property names.
 */
public interface PropertyNameCollection
{
	/**
	 * @return The names of the properties in this collection, or <code>null</code> if it is empty.
	 */
	public Set getPropertyNames();
}
