/*
 * Property whose items are returned as a raw, untyped java.util.List.
 */
package org.dmfs.properties.typed;

import java.util.List;

import org.dmfs.properties.Property;

public interface ListProperty extends Property
{

	/**
	 * @return the values
	 */
	public abstract List getItems();

}
