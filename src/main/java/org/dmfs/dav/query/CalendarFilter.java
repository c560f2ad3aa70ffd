package org.dmfs.dav.query;

import java.util.ArrayList;
import java.util.List;


/**
 * The filter of a calendar-query.
 */
public final class CalendarFilter
{
	private final List<CompFilter> filters = new ArrayList<CompFilter>();


	public CalendarFilter add(CompFilter filter)
	{
		filters.add(filter);
		return this;
	}


	/**
	 * @return The filter element, with the prefix C for the CalDAV namespace.
	 */
	public String toXml()
	{
		StringBuilder xml = new StringBuilder("<C:filter>");
		for (CompFilter filter : filters)
		{
			filter.write(xml);
		}
		return xml.append("</C:filter>").toString();
	}
}
