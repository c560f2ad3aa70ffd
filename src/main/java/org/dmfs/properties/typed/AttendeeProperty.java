package org.dmfs.properties.typed;

import org.dmfs.properties.Property;

/**
 * Attendee details; getValue is redeclared from Property with the same signature.
 */
public interface AttendeeProperty extends Property
{

	@Override
	public abstract String getValue();


	/**
	 * @return the rsvp
	 */
	public abstract boolean isRsvp();


	/**
	 * @return the role
	 */
	public abstract String getRole();


	/**
	 * @return the caladdress
	 */
	public abstract String getCalendarAddress();

}
