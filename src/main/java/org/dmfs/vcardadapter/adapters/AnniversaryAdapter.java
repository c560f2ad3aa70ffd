package org.dmfs.vcardadapter.adapters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.DateProperty;


/**
 * Adapter of the vCard properties ANNIVERSARY and X-ANNIVERSARY (a date).
 */
public final class AnniversaryAdapter extends PropertyAdapter implements DateProperty
{
	public AnniversaryAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public AnniversaryAdapter(Property property)
	{
		super("X-ANNIVERSARY", property, format(((DateProperty) property).getDate()));
	}


	private static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}


	private static String format(Date date)
	{
		return date == null ? null : dateFormat().format(date);
	}


	/**
	 * @return the date (at midnight UTC), <code>null</code> if the value is not a date.
	 */
	@Override
	public Date getDate()
	{
		String date = BirthdayAdapter.extendedDate(component(0));
		try
		{
			return date == null ? null : dateFormat().parse(date);
		}
		catch (ParseException e)
		{
			return null;
		}
	}
}
