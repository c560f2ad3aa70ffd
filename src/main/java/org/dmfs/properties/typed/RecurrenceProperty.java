/*
 * Property describing recurrence through boxed Integer duration, interval and count, plus
 * frequency and until strings.
 */
package org.dmfs.properties.typed;

import org.dmfs.properties.Property;

public interface RecurrenceProperty extends Property
{
	public abstract Integer getDuration();


	public abstract Integer getInterval();


	public abstract Integer getCount();


	public abstract String getFrequency();


	public abstract String getUntil();

}
