/*
 * Pairs a calendar resource, fixed at construction, with a label that stays null until setLabel is
 * called. setLabel returns the holder itself, so it can be chained right after the constructor.
 */
package org.dmfs.calendar;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.sync.EntitySink;

/**
 * A container for an {@link AbstractCalendarResource} together with a label.
 */
public final class CalendarResourceHolder extends EntitySink
{
	private String label;
	private final AbstractCalendarResource resource;


	public CalendarResourceHolder(AbstractCalendarResource resource)
	{
		this.resource = resource;
	}


	public final String getLabel()
	{
		return label;
	}


	public final CalendarResourceHolder setLabel(String label)
	{
		this.label = label;
		return this;
	}


	public final AbstractCalendarResource getResource()
	{
		return resource;
	}

}
