package org.dmfs.carddav;

import android.content.Context;

import org.dmfs.mimedir.vcard.VCard;


/**
 * Sets up the contact sync: registers the vCard component with the parser.
 */
public final class CardDavInitializer
{
	private CardDavInitializer()
	{
	}


	public static void initialize(Context context)
	{
		VCard.initialize();
	}
}
