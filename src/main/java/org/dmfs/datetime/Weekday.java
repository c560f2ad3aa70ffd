package org.dmfs.datetime;

/**
 * The days of the week, named as in RFC 5545.
 */
public enum Weekday
{
	SU, MO, TU, WE, TH, FR, SA;
}
