/*
 * Property that splits a person's name into a first and a last name.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface NameProperty extends Property
{
	public abstract String getFirstName();


	/**
	 * @return the lastname
	 */
	public abstract String getLastName();

}
