package org.dmfs.android.contactutils.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.support.v4.widget.CursorAdapter;
import android.view.ViewGroup;

import org.dmfs.android.contactutils.LayoutIds;

/**
 * Caches the column indices of the current cursor so that binding a row does not look them up
 * again.
 */
public final class ContactsAdapter extends CursorAdapter
{

	int mDisplayNameIndex;
	int mPhotoUriIndex;
	final ContactSelectionFragment mFragment;
	LayoutInflater mInflater;


	public ContactsAdapter(ContactSelectionFragment fragment, Context context)
	{
		super(context, null, 0);
		mFragment = fragment;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// inflate a new contact list item
		return mInflater.inflate(LayoutIds.listItemContact, parent, false);
	}


	/**
	 * Indices are read again for every new cursor, since column positions can differ between
	 * cursors. A null cursor throws NullPointerException after the superclass call.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void changeCursor(Cursor cursor)
	{
		super.changeCursor(cursor);

		// remember the column indices of the new cursor
		mDisplayNameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
		mPhotoUriIndex = cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI);
	}


	/**
	 * The LayoutIds.listItemContact layout must inflate to a ContactItemView, or this cast fails.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// show the contact name in the list item
		((ContactItemView) view).setTitle(cursor.getString(mDisplayNameIndex));
	}

}
