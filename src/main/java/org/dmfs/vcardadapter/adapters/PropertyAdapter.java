package org.dmfs.vcardadapter.adapters;

import java.util.Arrays;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.properties.Property;


/**
 * The base of the adapters between one vCard property and the property interface of a contact value that the local contact's rows implement too.
 * Every subclass has a public constructor taking the {@link MimeDirEntity} it reads and one taking the {@link Property} of the other side it copies.
 * <p>
 * {@link #getName()} returns the type of the value (the first TYPE parameter or the X-ABLABEL label, lower case, e.g. "work"), {@link #getRawValue()} the
 * main value, which identifies a value among its kind.
 * </p>
 */
public abstract class PropertyAdapter implements Property
{
	/**
	 * TYPE values that tell nothing about the kind of a value.
	 */
	private final static String[] NEUTRAL_TYPES = { "pref", "voice", "internet", "x400" };

	/**
	 * The entity read from a vCard, <code>null</code> for a value copied from the other side.
	 */
	private final MimeDirEntity entity;

	/**
	 * The name of the vCard property.
	 */
	private final String entityName;

	/**
	 * The value as {@link VCard#createEntity(String, String, Object)} takes it: a {@link String} or the components in a {@link String} array.
	 */
	protected Object value;

	private String type;
	private TextEntity label;
	private boolean deleted;


	/**
	 * Create an adapter for an entity of a vCard.
	 */
	protected PropertyAdapter(MimeDirEntity entity)
	{
		this.entity = entity;
		entityName = entity.getName();
		if (entity instanceof StructuredTextEntity)
		{
			value = ((StructuredTextEntity) entity).getValues();
		}
		else if (entity instanceof TextListEntity)
		{
			value = ((TextListEntity) entity).getValues(",");
		}
		else
		{
			value = ((MimeDirProperty) entity).getValue();
		}
		type = ((MimeDirProperty) entity).getParameter("TYPE");
		if (type != null)
		{
			type = type.toLowerCase();
			if (Arrays.asList(NEUTRAL_TYPES).contains(type))
			{
				type = null;
			}
		}
	}


	/**
	 * Create an adapter for a value of the other side, which is written to the vCard as a new entity.
	 * 
	 * @param entityName
	 *            The name of the vCard property.
	 * @param property
	 *            The value of the other side, which gives the type.
	 * @param value
	 *            The value: a {@link String} or a {@link String} array of components.
	 */
	protected PropertyAdapter(String entityName, Property property, Object value)
	{
		this(entityName, property.getName(), value);
	}


	/**
	 * Create an adapter for a value of the other side whose kind reads its type through another getter than {@link Property#getName()}.
	 * 
	 * @param entityName
	 *            The name of the vCard property.
	 * @param type
	 *            The type of the value (e.g. "cell"), <code>null</code> for none.
	 * @param value
	 *            The value: a {@link String} or a {@link String} array of components.
	 */
	protected PropertyAdapter(String entityName, String type, Object value)
	{
		entity = null;
		this.entityName = entityName;
		this.value = value;
		this.type = type;
	}


	/**
	 * Returns the component of a structured value at an index, the value itself at index 0 of a plain value, <code>null</code> if there is none.
	 */
	protected final String component(int index)
	{
		if (value instanceof String[])
		{
			String[] values = (String[]) value;
			return index < values.length && values[index] != null && values[index].length() > 0 ? values[index] : null;
		}
		return index == 0 && value != null && ((String) value).length() > 0 ? (String) value : null;
	}


	/**
	 * Returns the given text, an empty text for <code>null</code>.
	 */
	protected static String nonNull(String text)
	{
		return text == null ? "" : text;
	}


	/**
	 * The key under which {@link org.dmfs.vcardadapter.VCardAdapter} indexes adapters of the same value.
	 */
	@Override
	public String getRawValue()
	{
		return component(0);
	}


	@Override
	public String getName()
	{
		return type;
	}


	@Override
	public String getValue()
	{
		return component(0);
	}


	/**
	 * Remove this value from the vCard when it is written next.
	 */
	public void delete()
	{
		deleted = true;
	}


	/**
	 * Give this value the label of an X-ABLABEL entity of the same group; the label becomes the type.
	 */
	public void setLabel(TextEntity label)
	{
		this.label = label;
		type = label.getValue();
	}


	/**
	 * Write this value to a vCard: a deleted value is removed (with its label), a copied value is added.
	 * 
	 * @return <code>true</code> if the vCard has been changed.
	 */
	public boolean writeTo(VCard vCard)
	{
		if (entity != null)
		{
			if (!deleted)
			{
				return false;
			}
			vCard.removeEntity(entity);
			if (label != null)
			{
				vCard.removeEntity(label);
			}
			return true;
		}
		if (deleted || value == null)
		{
			return false;
		}
		MimeDirProperty newEntity = (MimeDirProperty) VCard.createEntity("", entityName, value);
		if (type != null)
		{
			newEntity.setParameter("TYPE", type.toUpperCase());
		}
		writeParameters(newEntity);
		vCard.addEntity(newEntity);
		return true;
	}


	/**
	 * Add further parameters to a new entity before it is added to the vCard.
	 */
	protected void writeParameters(MimeDirProperty newEntity)
	{
	}


	/**
	 * Drop what this adapter holds after the vCard has been written.
	 * 
	 * @return <code>true</code> if the adapter can be dropped.
	 */
	public boolean release()
	{
		return true;
	}


	/**
	 * A value is compatible with another value of the same kind.
	 */
	@Override
	public boolean isCompatibleWith(Property other)
	{
		return other != null && getClass() == other.getClass();
	}


	@Override
	public boolean isEqualTo(Property other)
	{
		return isCompatibleWith(other) && Arrays.deepEquals(new Object[] { value, type }, new Object[] { ((PropertyAdapter) other).value,
			((PropertyAdapter) other).type });
	}


	/**
	 * Adapters are copied through their constructors, not parsed.
	 */
	@Override
	public void parseFrom(Property source)
	{
		throw new UnsupportedOperationException("create a new adapter from " + source);
	}


	@Override
	public boolean supports(int feature)
	{
		return false;
	}


	@Override
	public int getLength()
	{
		return value instanceof String[] ? ((String[]) value).length : 1;
	}


	@Override
	public boolean isValid()
	{
		return !deleted;
	}
}
