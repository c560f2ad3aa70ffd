/*
 * Property that adds a confirmed flag and a mailto string to its value.
 */
package org.dmfs.properties.typed;

import org.dmfs.properties.Property;

public interface OrganizerProperty extends Property
{
	@Override
	public abstract String getValue();


	public abstract boolean isConfirmed();


	public abstract String getMailto();

}
