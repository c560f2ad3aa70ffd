package org.dmfs.dav.query;

import java.util.ArrayList;
import java.util.List;


/**
 * A comp-filter: matches calendar components of a name, optionally within a time range and with matching sub components.
 */
public final class CompFilter
{
	private final String component;
	private final List<CompFilter> filters = new ArrayList<CompFilter>();
	private TimeRange timeRange;


	public CompFilter(String component)
	{
		this.component = component;
	}


	public CompFilter add(CompFilter filter)
	{
		filters.add(filter);
		return this;
	}


	public void setTimeRange(TimeRange timeRange)
	{
		this.timeRange = timeRange;
	}


	void write(StringBuilder xml)
	{
		xml.append("<C:comp-filter name=\"").append(component).append("\">");
		if (timeRange != null)
		{
			timeRange.write(xml);
		}
		for (CompFilter filter : filters)
		{
			filter.write(xml);
		}
		xml.append("</C:comp-filter>");
	}
}
