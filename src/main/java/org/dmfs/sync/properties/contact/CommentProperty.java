package org.dmfs.sync.properties.contact;

import org.dmfs.properties.Property;


/**
 * A free text note on a contact.
 */
public interface CommentProperty extends Property
{
	/**
	 * @return the text of the note
	 */
	public abstract String getComment();
}
