package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.NoteProperty;


/**
 * Adapter of the vCard property MEMBER (the URI of a member of a group vCard).
 */
public final class MemberAdapter extends PropertyAdapter implements NoteProperty
{
	public MemberAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public MemberAdapter(Property property)
	{
		super("MEMBER", property, ((NoteProperty) property).getNote());
	}


	/**
	 * @return the URI of a member of a group vCard.
	 */
	@Override
	public String getNote()
	{
		return component(0);
	}
}
