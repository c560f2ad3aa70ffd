package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.NameComponentsProperty;


/**
 * Adapter of the vCard property N, the structured name: family; given; additional; prefix; suffix. The interface names the family name "alias" and the given name "nickname".
 */
public final class NameAdapter extends PropertyAdapter implements NameComponentsProperty
{
	public NameAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public NameAdapter(Property property)
	{
		super("N", property, components((NameComponentsProperty) property));
	}


	private static String[] components(NameComponentsProperty property)
	{
		return new String[] { nonNull(property.getAlias()), nonNull(property.getNickname()), nonNull(property.getMiddleName()), nonNull(property.getPrefix()), nonNull(property.getSuffix()) };
	}


	@Override
	public String getRawValue()
	{
		return String.valueOf(getAlias()) + ";" + getNickname();
	}


	/**
	 * @return the family name.
	 */
	@Override
	public String getAlias()
	{
		return component(0);
	}


	/**
	 * @return the given name.
	 */
	@Override
	public String getNickname()
	{
		return component(1);
	}


	/**
	 * @return the additional (middle) names.
	 */
	@Override
	public String getMiddleName()
	{
		return component(2);
	}


	/**
	 * @return the honorific prefix.
	 */
	@Override
	public String getPrefix()
	{
		return component(3);
	}


	/**
	 * @return the honorific suffix.
	 */
	@Override
	public String getSuffix()
	{
		return component(4);
	}
}
