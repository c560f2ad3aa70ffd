package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.sync.properties.contact.CommentProperty;


/**
 * Adapter of the vCard property NOTE (the note).
 */
public final class NoteAdapter extends PropertyAdapter implements CommentProperty
{
	public NoteAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public NoteAdapter(Property property)
	{
		super("NOTE", property, ((CommentProperty) property).getComment());
	}


	/**
	 * @return the note.
	 */
	@Override
	public String getComment()
	{
		return component(0);
	}
}
