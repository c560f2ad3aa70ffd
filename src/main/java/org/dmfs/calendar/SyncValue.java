package org.dmfs.calendar;

import org.dmfs.properties.Property;

/**
 * Common base of the {@link Property}s that hold one typed value under a key ({@link SyncBoolValue}, {@link SyncTimeValue},
 * {@link SyncTimeListValue}).
 * 
 * @see Property
 */
abstract class SyncValue implements Property
{

	public boolean copied = false;
	public String value;
	/**
	 * getLength() reports 5 for properties built from values and 6 for copies.
	 */
	int kind = 5;


	/**
	 * Create a new property with the given key; the subclass sets its typed value.
	 */
	SyncValue(String value)
	{
		this.value = value;
	}


	/**
	 * Create a new property from the specified property. This calls {@link #copyTypedValue(Property)} before the subclass
	 * constructor runs, so the typed fields of subclasses take no initialiser.
	 * 
	 * @param entity
	 *            the property to build from.
	 */
	SyncValue(Property entity)
	{
		parseFrom(entity);
		kind = 6;
	}


	/**
	 * Returns whether the given property implements the typed interface of this property.
	 */
	abstract boolean hasType(Property entity);


	/**
	 * Copies the typed value of the given property, which {@link #hasType(Property)} accepted, into this property.
	 */
	abstract void copyTypedValue(Property entity);


	@Override
	public boolean isCompatibleWith(Property entity)
	{
		return hasType(entity) && value.equals(entity.getRawValue());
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
		if (hasType(entity))
		{
			copyTypedValue(entity);
			this.value = entity.getRawValue();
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
}
