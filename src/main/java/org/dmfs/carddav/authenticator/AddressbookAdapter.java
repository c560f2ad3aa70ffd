/*
 * Adapts a list of address book entries to two-line list rows. Each row shows the entry's name on
 * the first line and the path part of its URL on the second. A row is inflated from the given
 * layout only when no recycled view is offered, and the layout's root must be a TwoLineListItem.
 */
package org.dmfs.carddav.authenticator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TwoLineListItem;

import java.net.URI;
import java.util.List;

final class AddressbookAdapter extends ArrayAdapter<AddressbookEntry>
{
	final SelectAddressbookActivity activity;
	private final int layoutResId;
	private final LayoutInflater inflater;


	public AddressbookAdapter(SelectAddressbookActivity activity, Context context, int layoutResId, List<AddressbookEntry> list)
	{
		super(context, layoutResId, list);
		this.activity = activity;
		this.layoutResId = layoutResId;

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		AddressbookEntry item = getItem(position);
		// A null entry yields a null view instead of a row.
		if (item == null)
		{
			view = null;
		}
		else
		{
			if (convertView == null)
			{
				view = inflater.inflate(this.layoutResId, parent, false);
			}
			else
			{
				view = convertView;
			}

			// Recycled views are reused as they are, so both text views are overwritten on every
			// call.
			TwoLineListItem twoLineListItem = (TwoLineListItem) view;
			if (twoLineListItem.getText1() != null)
			{
				twoLineListItem.getText1().setText(item.name);
			}
			if (twoLineListItem.getText2() != null)
			{
				// URI.create throws on a malformed string, so every entry's url must parse as a
				// URI.
				twoLineListItem.getText2().setText(URI.create(item.url).getPath());
			}
		}
		return view;
	}

}
