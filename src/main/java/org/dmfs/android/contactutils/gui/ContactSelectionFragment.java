package org.dmfs.android.contactutils.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.dmfs.android.contactutils.ItemIds;
import org.dmfs.android.contactutils.LayoutIds;
import org.dmfs.android.contactutils.StringIds;

/**
 * A {@link Fragment} that allows the user to select contacts.
 */
public final class ContactSelectionFragment extends Fragment implements Loader.OnLoadCompleteListener<Cursor>, View.OnClickListener
{

	private CursorAdapter mAdapter;
	private ListView mListView;
	private ContactsSelectionInterface mSelectionInterface;
	private Button mConfirmButton;
	private CursorLoader mLoader;


	public ContactSelectionFragment()
	{
	}


	/**
	 * Fails at once unless the host activity implements ContactsSelectionInterface, because
	 * onClick later calls confirmSelection on the stored reference without any check.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		// the hosting activity has to handle the selection
		if (!(activity instanceof ContactsSelectionInterface))
		{
			throw new IllegalArgumentException(activity.toString() + "should implement ContactsSelectionInterface to use this fragment.");
		}
		mSelectionInterface = (ContactsSelectionInterface) activity;
		super.onAttach(activity);
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// we have new menu items
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);

		// allow the user to go back to the launcher screen
		if (Build.VERSION.SDK_INT >= 11)
		{
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}


	/**
	 * Hands the loaded Cursor of contacts to the adapter in place of its old one.
	 */
	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor data)
	{
		// hand the loaded contacts to the adapter
		mAdapter.changeCursor(data);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		LinearLayout contactsView = (LinearLayout) inflater.inflate(LayoutIds.fragmentContactSelection, container, false);

		mListView = (ListView) contactsView.findViewById(android.R.id.list);
		mConfirmButton = (Button) contactsView.findViewById(android.R.id.button1);

		return contactsView;
	}


	/**
	 * mListView and mConfirmButton are assigned only in the inflating method above. If that has
	 * not run yet, both are null here.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// load the contacts
		CursorLoader loader = new CursorLoader(getActivity(), Contacts.CONTENT_URI, new String[] { Contacts._ID,
			Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI }, null, null, null);
		loader.registerListener(1, this);
		loader.startLoading();
		mLoader = loader;

		mAdapter = new ContactsAdapter(ContactSelectionFragment.this, getActivity());
		mListView.setAdapter(mAdapter);

		// register the button listener
		mConfirmButton.setOnClickListener(this);
	}


	@Override
	public void onDestroyView()
	{
		if (mLoader != null)
		{
			mLoader.unregisterListener(this);
			mLoader.reset();
			mLoader = null;
		}
		super.onDestroyView();
	}


	@Override
	public void onCreateOptionsMenu(Menu optionsmenu, MenuInflater inflater)
	{
		inflater.inflate(StringIds.contactSelectionMenu, optionsmenu);
		super.onCreateOptionsMenu(optionsmenu, inflater);
	}


	/**
	 * Set all items in the list view as checked/unchecked.
	 * 
	 * @param enable
	 *            Whether the items should be checked or unchecked.
	 */
	private void setAllChecked(boolean enable)
	{
		// Covers every row the list holds, not only the visible ones. An empty list leaves nothing
		// to change.
		for (int i = 0; i < mListView.getCount(); ++i)
		{
			mListView.setItemChecked(i, enable);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// ItemIds.selectAll checks all rows and ItemIds.selectNone clears them. Every id, matched or not, still
		// returns the superclass result.
		if (id == ItemIds.selectAll)
		{
			setAllChecked(true);
		}
		else if (id == ItemIds.selectNone)
		{
			setAllChecked(false);
		}
		else if (id == android.R.id.home)
		{
			getFragmentManager().popBackStack();
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Only button1 is handled. Clicks from any other view are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		// call back the parent activity to handle the button click.
		switch (v.getId())
		{
			case android.R.id.button1:

				// get the checked items
				mListView.getCheckedItemIds();

				mSelectionInterface.confirmSelection();
				break;
		}
	}
}
