package org.dmfs.dav.multistatus;

/**
 * The caldav calendar-user-address-set property (the e-mail addresses of a user).
 */
public final class CalendarUserAddressSet extends HrefListProperty
{
	CalendarUserAddressSet()
	{
		super(propertyName(), "urn:ietf:params:xml:ns:caldav");
	}


	public static String propertyName()
	{
		return "calendar-user-address-set";
	}
}
