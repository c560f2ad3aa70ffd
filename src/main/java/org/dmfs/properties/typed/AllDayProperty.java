/*
 * Property that reports as a boolean whether it is all-day.
 */
package org.dmfs.properties.typed;

import org.dmfs.properties.Property;

public interface AllDayProperty extends Property
{
	public abstract boolean isAllDay();

}
