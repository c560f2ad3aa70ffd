package org.dmfs.dialogtoolbox.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.dmfs.dialogtoolbox.ViewIds;
import org.dmfs.dialogtoolbox.gradient.GradientBackgrounds;

/**
 * List adapter for the multiselect list.
 * 
 * 
 */
final class MultiselectAdapter extends ArrayAdapter<ListItemData>
{
	final MultiselectActivity activity;
	private final LayoutInflater inflater;
	private final boolean showSummary;
	private final boolean showCheckboxes;


	public MultiselectAdapter(MultiselectActivity activity, Context context, List<ListItemData> objects, boolean showSummary,
		boolean enableCheckBoxes)
	{
		// getView inflates its own layout, so this id only satisfies the ArrayAdapter constructor.
		super(context, MultiselectActivity.listItemLayoutId, objects);

		this.activity = activity;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.showSummary = showSummary;
		showCheckboxes = enableCheckBoxes;
	}


	@SuppressWarnings("deprecation")
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// Get the data item for this position
		ListItemData listItem = getItem(position);

		if (listItem == null)
		{
			return null;
		}

		boolean recycledView = convertView != null;

		if (!recycledView)
		{
			// Check if an existing view is being reused, otherwise inflate the view
			convertView = inflater.inflate(showCheckboxes ? MultiselectActivity.twoLineItemLayoutId : MultiselectActivity.listItemLayoutId, parent, false);
		}

		TextView text = (TextView) convertView.findViewById(android.R.id.text1);
		TextView summary = (TextView) convertView.findViewById(android.R.id.text2);

		// Populate the data into the template view using the data object
		if (text != null)
		{
			text.setText(listItem.getName());
		}

		if (showSummary)
		{
			if (summary != null)
			{
				summary.setText(listItem.getSummary());
			}
		}
		else
		{
			// When summaries are hidden, the layout must contain android.R.id.text2.
			summary.setVisibility(View.GONE);
		}

		// add the background gradient to the color widget
		View colorWidget = convertView.findViewById(ViewIds.colorWidget);

		if (activity.showColors)
		{
			if (colorWidget != null)
			{
				// A new drawable is built for each bind, so each row shows its item's current
				// color.
				colorWidget.setBackgroundDrawable(GradientBackgrounds.createGradientDrawable(listItem.getColor()));
			}
		}
		else
		{
			if (colorWidget != null)
			{
				colorWidget.setVisibility(View.GONE);
			}
		}

		// Return the completed view to render on screen
		return convertView;
	}
}
