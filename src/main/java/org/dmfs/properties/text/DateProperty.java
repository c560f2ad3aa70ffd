/*
 * Property whose content can be read back as a java.util.Date.
 */
package org.dmfs.properties.text;

import java.util.Date;

import org.dmfs.properties.Property;

public interface DateProperty extends Property
{

	public abstract Date getDate();

}
