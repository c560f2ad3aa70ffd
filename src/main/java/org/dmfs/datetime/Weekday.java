package org.dmfs.datetime;

/**
 * The days of the week, by their iCalendar names.
 */
public enum Weekday
{
	SU, MO, TU, WE, TH, FR, SA
}
