package org.dmfs.dav.caldav.filter;

import org.dmfs.datetime.DateTime;
import org.dmfs.datetime.Weekday;
import org.dmfs.datetime.calendar.CalendarMetrics;
import org.dmfs.datetime.calendar.StandardCalendarMetrics;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;

/**
 * A CalDAV time-range element:
 * 
 * <pre>
 * <!ELEMENT time-range EMPTY>
 * <!ATTLIST time-range 
 *                   start CDATA #IMPLIED 
 *                   end CDATA #IMPLIED>
 * </pre>
 * 
 */
public final class TimeRange extends Filter
{

	private final static CalendarMetrics mondayStart = new StandardCalendarMetrics(Weekday.MO);

	/**
	 * The name of the <code>start</code> attribute.
	 */
	static final QualifiedName START = QualifiedName.get("start");

	/**
	 * The name of the <code>end</code> attribute.
	 */
	static final QualifiedName END = QualifiedName.get("end");

	/**
	 * The property for the <code>time-range</code> element.
	 */
	public final static ElementDescriptor TIME_RANGE = ElementDescriptor.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "time-range"),
		new TimeRangeHandler());

	/**
	 * The time range start.
	 */
	DateTime startTime;

	/**
	 * The time range end.
	 */
	DateTime endTime;


	/**
	 * Creates a time range without bounds.
	 */
	public TimeRange()
	{
	}


	/**
	 * Creates a time range with the given bounds, either of which may be null.
	 */
	public TimeRange(DateTime startTime, DateTime endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
	}


	/**
	 * Both bounds are optional and may stay null. TimeRangeHandler omits the matching attribute,
	 * so a range with neither bound is written as a bare element.
	 */
	@Override
	public final ElementDescriptor getProperty()
	{
		return TIME_RANGE;
	}

}
