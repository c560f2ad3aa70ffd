/*
 * Property whose content is read back as a java.util.Date through getDateTime.
 */
package org.dmfs.properties.text;

import java.util.Date;

import org.dmfs.properties.Property;

public interface DateTimeProperty extends Property
{
	public abstract Date getDateTime();

}
