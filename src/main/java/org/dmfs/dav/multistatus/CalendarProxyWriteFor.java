/*
 * Names the calendarserver calendar-proxy-write-for property; DavProperty.create builds it for
 * that name and namespace, exposing its hrefs.
 */
package org.dmfs.dav.multistatus;

/**
 * The calendarserver calendar-proxy-write-for property.
 */
public final class CalendarProxyWriteFor extends HrefListProperty
{
	CalendarProxyWriteFor()
	{
		super(propertyName(), "http://calendarserver.org/ns/");
	}


	public static String propertyName()
	{
		return "calendar-proxy-write-for";
	}
}
