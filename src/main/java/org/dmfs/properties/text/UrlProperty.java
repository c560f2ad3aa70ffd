/*
 * Property that also exposes a URL as a String.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface UrlProperty extends Property
{
	public abstract String getUrl();

}
