/*
 * Names the calendarserver calendar-proxy-read-for property; DavProperty.create builds it for that
 * name and namespace, exposing its hrefs.
 */
package org.dmfs.dav.multistatus;

/**
 * The calendarserver calendar-proxy-read-for property.
 */
public final class CalendarProxyReadFor extends HrefListProperty
{
	CalendarProxyReadFor()
	{
		super(propertyName(), "http://calendarserver.org/ns/");
	}


	public static String propertyName()
	{
		return "calendar-proxy-read-for";
	}
}
