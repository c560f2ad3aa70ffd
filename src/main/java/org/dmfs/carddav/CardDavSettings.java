package org.dmfs.carddav;

/**
 * The vCard properties the contact sync maps to the contacts provider. {@link org.dmfs.vcardadapter.VCardAdapter} reads them when it registers its
 * property adapters.
 */
public final class CardDavSettings
{
	/**
	 * Sync names, phone numbers, e-mail and postal addresses, birthdays and photos.
	 */
	public static boolean basicFields = true;

	/**
	 * Sync notes, organisations, web sites, nick names, categories, instant messaging, phonetic names and relations too.
	 */
	public static boolean extendedFields = true;

	/**
	 * Sync birthdays (BDAY).
	 */
	public static boolean syncContacts = true;

	/**
	 * Sync photos (PHOTO).
	 */
	public static boolean syncEnabled = true;
}
