/*
 * Property that also exposes a summary text as a String.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface SummaryProperty extends Property
{
	public abstract String getSummary();

}
