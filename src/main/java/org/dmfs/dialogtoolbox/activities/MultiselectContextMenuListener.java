package org.dmfs.dialogtoolbox.activities;

import android.view.ContextMenu;
import android.view.View;

import org.dmfs.dialogtoolbox.StringIds;

/**
 * A {@link View.OnCreateContextMenuListener} for the case that more than one item of the context menu shall be shown.
 * 
 * 
 */
final class MultiselectContextMenuListener implements View.OnCreateContextMenuListener
{

	final MultiselectActivity activity;


	MultiselectContextMenuListener(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	/**
	 * Item ids 2 (rename) and 3 (edit color) must match the cases in
	 * MultiselectActivity.onContextItemSelected.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (activity.allowModify)
		{
			menu.add(0, 2, 0, activity.getString(StringIds.rename));
		}

		if (activity.editColor)
		{
			menu.add(0, 3, 0, activity.getString(StringIds.editColor));
		}

	}

}
