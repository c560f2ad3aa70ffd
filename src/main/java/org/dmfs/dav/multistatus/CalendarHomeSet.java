/*
 * Names the CalDAV calendar-home-set property, which DavProperty.create builds so its hrefs can be
 * read.
 */
package org.dmfs.dav.multistatus;

/**
 * The caldav calendar-home-set property.
 */
public final class CalendarHomeSet extends HrefListProperty
{
	CalendarHomeSet()
	{
		super(propertyName(), "urn:ietf:params:xml:ns:caldav");
	}


	public static String propertyName()
	{
		return "calendar-home-set";
	}
}
