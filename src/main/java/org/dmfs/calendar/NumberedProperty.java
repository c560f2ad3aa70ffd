package org.dmfs.calendar;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.SequenceProperty;

/**
 * A {@link Property} holding a value with a sequence number.
 * 
 * @see Property
 */
public final class NumberedProperty implements SequenceProperty
{

	public boolean copied = false;
	public String value;
	public int number;
	/**
	 * getLength() reports 5 for properties built from values and 6 for copies.
	 */
	int type = 5;


	/**
	 * Create a new numbered property.
	 */
	public NumberedProperty(String value, int number)
	{
		this.value = value;
		this.number = number;
	}


	/**
	 * Create a new numbered property from the specified property.
	 * 
	 * @param entity
	 *            the property to build from.
	 */
	public NumberedProperty(Property entity)
	{
		parseFrom(entity);
		type = 6;
	}


	@Override
	public boolean isEqualTo(Property entity)
	{
		// Compatibility matches on the raw value alone; equality also requires the same sequence
		// number.
		return isCompatibleWith(entity) && number == ((SequenceProperty) entity).getSequence();
	}


	@Override
	public boolean isCompatibleWith(Property entity)
	{
		return entity instanceof SequenceProperty && value.equals(entity.getRawValue());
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
		if (entity instanceof SequenceProperty)
		{
			this.number = ((SequenceProperty) entity).getSequence();
			this.value = entity.getRawValue();
			// Copies report isValid() false. An entity that is not a SequenceProperty is ignored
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
		return type;
	}


	@Override
	public String getRawValue()
	{
		return value;
	}


	@Override
	public int getSequence()
	{
		return number;
	}
}
