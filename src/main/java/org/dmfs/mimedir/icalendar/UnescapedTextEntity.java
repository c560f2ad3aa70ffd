package org.dmfs.mimedir.icalendar;

/**
 * An iCalendar property whose value has no TEXT escaping, e.g. RRULE (RFC 5545 3.3.10), GEO or UTC-OFFSET values.
 */
public class UnescapedTextEntity extends TextEntity
{
	@Override
	public String getValue()
	{
		return rawValue;
	}


	@Override
	public void setValue(Object value)
	{
		rawValue = String.valueOf(value);
	}
}
