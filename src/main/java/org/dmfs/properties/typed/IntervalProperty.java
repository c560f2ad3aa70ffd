/*
 * Property that exposes an interval as integer minimum and maximum bounds.
 */
package org.dmfs.properties.typed;

import org.dmfs.properties.Property;

public interface IntervalProperty extends Property
{
	public abstract int getMinimum();


	public abstract int getMaximum();

}
