package org.dmfs.dav.resources;

/**
 * The calendar components of a supported-calendar-component-set.
 */
public enum CalendarComponent
{
	VEVENT, VTODO, VJOURNAL, VFREEBUSY, VTIMEZONE
}
