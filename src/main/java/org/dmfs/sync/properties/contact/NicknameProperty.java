package org.dmfs.sync.properties.contact;

import org.dmfs.properties.Property;


/**
 * The nick name of a contact.
 */
public interface NicknameProperty extends Property
{
	/**
	 * @return the nick name
	 */
	public abstract String getNickname();
}
