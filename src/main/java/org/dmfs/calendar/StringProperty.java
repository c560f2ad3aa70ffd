package org.dmfs.calendar;

import android.text.TextUtils;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.TextValueProperty;

/**
 * A {@link Property} to hold one {@link String} entry with corresponding text.
 * 
 * @see Property
 */
public final class StringProperty implements TextValueProperty
{

	public boolean copied = false;
	public String value;
	public String text;
	/**
	 * getLength() reports 5 for properties built from values and 6 for copies.
	 */
	int kind = 5;


	/**
	 * Create a new string property.
	 */
	public StringProperty(String value, String text)
	{
		this.value = value;
		this.text = text;
	}


	/**
	 * Create a new string property from the specified property.
	 * 
	 * @param entity
	 *            the property to build from.
	 */
	public StringProperty(Property entity)
	{
		parseFrom(entity);
		kind = 6;
	}


	@Override
	public boolean isEqualTo(Property entity)
	{
		// Compatibility matches on the raw value alone. Equality also compares the text, and two
		// null texts count as equal.
		return isCompatibleWith(entity) && TextUtils.equals(text, ((TextValueProperty) entity).getTextValue());
	}


	@Override
	public boolean isCompatibleWith(Property entity)
	{
		return entity instanceof TextValueProperty && value.equals(entity.getRawValue());
	}


	@Override
	public boolean isValid()
	{
		return !copied;
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getValue()
	{
		return null;
	}


	@Override
	public void parseFrom(Property entity)
	{
		if (entity instanceof TextValueProperty)
		{
			this.text = ((TextValueProperty) entity).getTextValue();
			this.value = entity.getRawValue();
			// Copies report isValid() false. An entity that is not a TextValueProperty is ignored
			// and leaves value null.
			copied = true;
		}
	}


	@Override
	public boolean supports(int fieldId)
	{
		return false;
	}


	@Override
	public int getLength()
	{
		return kind;
	}


	@Override
	public String getRawValue()
	{
		return value;
	}


	@Override
	public String getTextValue()
	{
		return text;
	}
}
