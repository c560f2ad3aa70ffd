package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.mimedir.MimeDirComponent;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.vcard.TextListEntity;


/**
 * An iCalendar component (RFC 5545 3.6). It holds the table that gives each property name its class; any name not in it is a
 * {@link TextEntity}. Components without a class of their own (STANDARD, DAYLIGHT, X-...) are plain instances of this class.
 */
public class ICalendarComponent extends MimeDirComponent
{
	private final static Map<String, Class<?>> PROPERTY_CLASSES = new HashMap<String, Class<?>>();

	static
	{
		for (String name : new String[] { "DTSTART", "DTEND", "DUE", "COMPLETED", "CREATED", "LAST-MODIFIED", "DTSTAMP", "RECURRENCE-ID" })
		{
			PROPERTY_CLASSES.put(name, DateTimeEntity.class);
		}
		PROPERTY_CLASSES.put("EXDATE", DateTimeListEntity.class);
		PROPERTY_CLASSES.put("RDATE", DateTimeListEntity.class);
		for (String name : new String[] { "RRULE", "EXRULE", "GEO", "FREEBUSY", "REQUEST-STATUS", "TZOFFSETFROM", "TZOFFSETTO" })
		{
			PROPERTY_CLASSES.put(name, UnescapedTextEntity.class);
		}
		PROPERTY_CLASSES.put("CATEGORIES", TextListEntity.class);
		PROPERTY_CLASSES.put("RESOURCES", TextListEntity.class);
	}


	/**
	 * Creates a component of the given name.
	 */
	public ICalendarComponent(String name)
	{
		super(name);
	}


	@Override
	protected Class<?> getPropertyClass(String propertyName)
	{
		return classFor(propertyName);
	}


	private static Class<?> classFor(String propertyName)
	{
		Class<?> result = PROPERTY_CLASSES.get(propertyName);
		return result == null ? TextEntity.class : result;
	}


	@Override
	protected MimeDirComponent createComponent(String componentName) throws InstantiationException
	{
		try
		{
			return super.createComponent(componentName);
		}
		catch (InstantiationException e)
		{
			return new ICalendarComponent(componentName);
		}
	}


	/**
	 * Adds a property or a nested component. A VTIMEZONE teaches the {@link TimeZoneMapper} its TZID.
	 */
	@Override
	public void addEntity(MimeDirEntity entity)
	{
		if (entity instanceof VTimezone)
		{
			TimeZoneMapper.define((VTimezone) entity);
		}
		super.addEntity(entity);
	}


	/**
	 * Creates a property of the class the table gives for its name.
	 * 
	 * @param group
	 *            The group, usually "".
	 * @param name
	 *            The property name.
	 * @param value
	 *            The value, unescaped.
	 */
	public static MimeDirEntity createTextEntity(String group, String name, String value)
	{
		MimeDirProperty result = MimeDirProperty.create(classFor(name.toUpperCase()), group, name);
		result.setValue(value);
		return result;
	}


	/**
	 * Creates a DATE or DATE-TIME property, see {@link DateTimeEntity#setTime(Time)}.
	 */
	public static MimeDirEntity createTimeEntity(String group, String name, Time time)
	{
		DateTimeEntity result = (DateTimeEntity) MimeDirProperty.create(DateTimeEntity.class, group, name);
		result.setTime(time);
		return result;
	}


	/**
	 * Creates a property with a list of DATEs or DATE-TIMEs, see {@link DateTimeListEntity#setTimeList(List)}.
	 */
	public static MimeDirEntity createTimeListEntity(String group, String name, List<Time> times)
	{
		DateTimeListEntity result = (DateTimeListEntity) MimeDirProperty.create(DateTimeListEntity.class, group, name);
		result.setTimeList(times);
		return result;
	}
}
