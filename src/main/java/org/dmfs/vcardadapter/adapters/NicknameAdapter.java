package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.sync.properties.contact.NicknameProperty;


/**
 * Adapter of the vCard property NICKNAME (the (first) nick name).
 */
public final class NicknameAdapter extends PropertyAdapter implements NicknameProperty
{
	public NicknameAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public NicknameAdapter(Property property)
	{
		super("NICKNAME", property, ((NicknameProperty) property).getNickname());
	}


	/**
	 * @return the (first) nick name.
	 */
	@Override
	public String getNickname()
	{
		return component(0);
	}
}
