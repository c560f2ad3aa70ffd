/*
 * Property that also exposes a job role as a String.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface RoleProperty extends Property
{
	/**
	 * @return the role
	 */
	public abstract String getJobRole();


}
