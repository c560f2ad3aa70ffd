package org.dmfs.dialogtoolbox.activities;

import android.view.View;
import android.widget.AdapterView;

/**
 * A {@link AdapterView.OnItemLongClickListener} for the case that a long click shall pop up a rename dialog.
 * 
 * 
 */
final class MultiselectItemLongClickListener implements AdapterView.OnItemLongClickListener
{

	final MultiselectActivity activity;


	MultiselectItemLongClickListener(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	/**
	 * Returning false leaves the long click unconsumed, so the view may still act on it.
	 */
	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		activity.showRenameDialog(position);
		return false;
	}
}
