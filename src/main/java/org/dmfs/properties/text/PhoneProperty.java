/*
 * Property that also exposes a phone number as a String.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface PhoneProperty extends Property
{
	/**
	 * @return the phone
	 */
	public abstract String getPhone();


}
