package org.dmfs.mimedir.icalendar;

/**
 * An iCalendar object (RFC 5545 3.4) together with the ETag of the resource it was loaded from.
 */
public class VCalendar extends ICalendarComponent
{
	private String etag;


	public VCalendar()
	{
		super("VCALENDAR");
	}


	public String getEtag()
	{
		return etag;
	}


	public void setEtag(String etag)
	{
		this.etag = etag;
	}


	@Override
	public String getContentType()
	{
		return "text/calendar; charset=utf-8";
	}
}
