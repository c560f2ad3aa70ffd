/*
 * Lists the address books passed in the "addressbooks" bundle extra, one AddressbookEntry per key
 * built from the key and its string value. Taps on the list are handled by
 * AddressbookItemClickListener, and the back button returns RESULT_CANCELED with an empty intent.
 */
package org.dmfs.carddav.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.dmfs.carddav.lib.ItemIds;
import org.dmfs.carddav.lib.LayoutIds;

public class SelectAddressbookActivity extends Activity
{
	ArrayList<AddressbookEntry> addressbooks = new ArrayList<AddressbookEntry>();

	private ListView listView;

	AdapterView.OnItemClickListener itemClickListener = new AddressbookItemClickListener(this);

	private Bundle extras;


	public void onBackClick(View view)
	{
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.select_addressbook);
		// The extra must be present, because a null bundle makes the loop below throw.
		extras = getIntent().getBundleExtra("addressbooks");

		for (String key : extras.keySet())
		{
			addressbooks.add(new AddressbookEntry(this, key, extras.getString(key)));
		}

		listView = (ListView) findViewById(ItemIds.addressbook_list);
		listView.setAdapter(new AddressbookAdapter(this, this, LayoutIds.addressbook_item, addressbooks));
		listView.setOnItemClickListener(itemClickListener);

	}


	public void onNextClick(View view)
	{

	}

}
