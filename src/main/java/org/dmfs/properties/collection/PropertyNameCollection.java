package org.dmfs.properties.collection;

import java.util.Set;

import org.dmfs.xml.parser.Recyclable;


/**
 * A collection of property names; the parser recycles it like its other values.
 */
public interface PropertyNameCollection extends Recyclable
{
	/**
	 * @return The names of the properties in this collection, or <code>null</code> if it is empty.
	 */
	public Set getPropertyNames();
}
