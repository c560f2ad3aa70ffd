/*
 * Builds a calendar-query REPORT with depth 1, whose body wraps the requested properties and the
 * filter's XML; the filter starts empty until setQuery replaces it.
 */
package org.dmfs.dav.requests;

import java.net.URI;

import org.dmfs.dav.query.CalendarFilter;


/**
 * A calendar-query REPORT on the members of a calendar.
 */
public final class CalendarQueryRequest extends MultiStatusRequest
{
	private CalendarFilter filter = new CalendarFilter();


	public CalendarQueryRequest(URI uri)
	{
		super(uri);
		setHeader("Depth", "1");
	}


	@Override
	public String getMethod()
	{
		return "REPORT";
	}


	public void setQuery(CalendarFilter filter)
	{
		this.filter = filter;
	}


	@Override
	void writeBody(XmlWriter writer)
	{
		writer.open("urn:ietf:params:xml:ns:caldav", "calendar-query");
		prop(writer);
		// The filter comes as finished text, so it goes in unescaped after the prop element.
		writer.raw(filter.toXml());
		writer.close();
	}
}
