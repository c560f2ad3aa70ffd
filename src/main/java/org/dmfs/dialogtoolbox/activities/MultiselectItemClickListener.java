package org.dmfs.dialogtoolbox.activities;

import android.view.View;
import android.widget.AdapterView;

/**
 * A {@link AdapterView.OnItemClickListener} for the case if only one normal click shall select an item.
 * 
 * 
 */
final class MultiselectItemClickListener implements AdapterView.OnItemClickListener
{

	final MultiselectActivity activity;


	MultiselectItemClickListener(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	/**
	 * Without a next button a click finishes at once. With one, the click only records the adapter
	 * position for onNextClick.
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!activity.hasNextButton)
		{
			activity.finishWithResult(position);
		}
		else
		{
			activity.selectedKey = position;
		}
	}
}
