package org.dmfs.properties.text;

import org.dmfs.properties.Property;

/**
 * Each name part has its own String getter; first and last name are in NameProperty.
 */
public interface NameComponentsProperty extends Property
{
	/**
	 * @return the prefix
	 */
	public abstract String getPrefix();


	/**
	 * @return the suffix
	 */
	public abstract String getSuffix();


	/**
	 * @return the nickname
	 */
	public abstract String getNickname();


	/**
	 * @return the alias
	 */
	public abstract String getAlias();


	/**
	 * @return the middle name
	 */
	public abstract String getMiddleName();


}
