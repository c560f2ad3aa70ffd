/*
 * Dialog button listener whose click does nothing; the click handler ignores the PasswordQuery it
 * holds.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class PasswordQueryNoOpListener implements DialogInterface.OnClickListener
{
	final PasswordQuery query;


	PasswordQueryNoOpListener(PasswordQuery query)
	{
		this.query = query;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// do nothing
	}
}
