/*
 * Handles OK in the rename dialog by storing the edited name, refreshing the list and flagging the
 * change for the activity's result.
 */
package org.dmfs.dialogtoolbox.activities;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Listener for clicks on the positive button of the rename dialog.
 * 
 * 
 */
final class RenameClickListener implements DialogInterface.OnClickListener
{
	final MultiselectActivity activity;

	private final ListItemData item;
	private final EditText nameField;


	RenameClickListener(MultiselectActivity activity, ListItemData item, EditText nameField)
	{
		this.activity = activity;
		this.item = item;
		this.nameField = nameField;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Writes into the shared names list at the item's original index, not at its sorted row.
		item.setName(nameField.getText().toString());
		activity.adapter.notifyDataSetChanged();
		activity.colorOrNameChanged = true;

	}
}
