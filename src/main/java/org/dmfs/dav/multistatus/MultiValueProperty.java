/*
 * Names the CalDAV supported-calendar-component-set; getHrefs yields each comp element's name
 * attribute, not its text.
 */
package org.dmfs.dav.multistatus;

/**
 * The caldav supported-calendar-component-set property.
 */
public final class MultiValueProperty extends HrefListProperty
{
	MultiValueProperty()
	{
		super(propertyName(), "urn:ietf:params:xml:ns:caldav");
	}


	public static String propertyName()
	{
		return "supported-calendar-component-set";
	}
}
