package org.dmfs.carddav.authenticator;

final class AddressbookEntry
{
	final SelectAddressbookActivity activity;
	protected final String url;
	protected final String name;


	/**
	 * Create a new item.
	 * 
	 * @param url
	 *            The URL of the address book entry.
	 * @param name
	 *            The name of the address book.
	 */
	public AddressbookEntry(SelectAddressbookActivity activity, String url, String name)
	{
		this.activity = activity;
		this.url = url;
		this.name = name;
	}
}
