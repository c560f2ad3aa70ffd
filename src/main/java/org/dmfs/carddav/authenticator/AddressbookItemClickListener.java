/*
 * Returns the tapped address book to the caller: it puts the entry's url and name into the result
 * Intent as extras "url" and "name", sets RESULT_OK and finishes the activity.
 */
package org.dmfs.carddav.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class AddressbookItemClickListener implements AdapterView.OnItemClickListener
{
	final SelectAddressbookActivity activity;


	AddressbookItemClickListener(SelectAddressbookActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent data = new Intent();

		// The click position indexes the activity's addressbooks list directly, so that list must
		// be in the order the rows are shown.
		AddressbookEntry entry = (AddressbookEntry) this.activity.addressbooks.get(position);
		data.putExtra("url", entry.url);
		data.putExtra("name", entry.name);

		this.activity.setResult(Activity.RESULT_OK, data);

		this.activity.finish();
	}
}
