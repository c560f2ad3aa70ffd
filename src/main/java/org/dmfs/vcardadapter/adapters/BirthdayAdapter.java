package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.BirthdayProperty;


/**
 * Adapter of the vCard property BDAY. The date is handed on as <code>yyyy-MM-dd</code>, the form the contacts provider stores.
 */
public final class BirthdayAdapter extends PropertyAdapter implements BirthdayProperty
{
	public BirthdayAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public BirthdayAdapter(Property property)
	{
		super("BDAY", property, ((BirthdayProperty) property).getBirthday());
	}


	/**
	 * Returns a basic ISO 8601 date (<code>yyyyMMdd</code>, with or without time) in the extended form <code>yyyy-MM-dd</code>, other texts as they are.
	 */
	static String extendedDate(String date)
	{
		if (date != null && date.matches("\\d{8}(T.*)?"))
		{
			return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
		}
		return date;
	}


	/**
	 * @return the birthday as <code>yyyy-MM-dd</code>.
	 */
	@Override
	public String getBirthday()
	{
		return extendedDate(component(0));
	}
}
