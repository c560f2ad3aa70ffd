package org.dmfs.dav.exceptions;

/**
 * The address book of a contacts account does not exist (status 404). Not a {@link DavStatusException}, so a removed address book doesn't end in
 * the password prompt.
 */
public class AddressbookNotFoundException extends DavException
{
	public AddressbookNotFoundException(String message)
	{
		super(message);
	}
}
