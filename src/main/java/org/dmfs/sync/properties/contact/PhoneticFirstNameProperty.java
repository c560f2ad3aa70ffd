package org.dmfs.sync.properties.contact;

import org.dmfs.properties.Property;


/**
 * The phonetic spelling of a contact's first name.
 */
public interface PhoneticFirstNameProperty extends Property
{
	/**
	 * @return the phonetic first name
	 */
	public abstract String getPhoneticFirstName();
}
