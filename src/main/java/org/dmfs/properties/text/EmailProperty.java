/*
 * Property that also exposes an email address as a String.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface EmailProperty extends Property
{
	public abstract String getEmail();

}
