/*
 * Shows CalendarEntry objects in a list using the activity's item layout: display name, path and a
 * gradient swatch in the entry's colour. A recycled view is refilled in place rather than inflated
 * again.
 */
package org.dmfs.caldav.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.dmfs.dialogtoolbox.gradient.GradientBackgrounds;

/**
 * A list adapter for the calendar entries.
 * 
 */
final class CalendarListAdapter extends ArrayAdapter<CalendarEntry>
{
    private final LayoutInflater inflater;
    final EditCalendarsActivity activity;


    public CalendarListAdapter(EditCalendarsActivity pActivity, final Context context, final List<CalendarEntry> tasks)
    {
        super(context, EditCalendarsActivity.listItemType, tasks);
        activity = pActivity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public final boolean areAllItemsEnabled()
    {
        return true;
    }


    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent)
    {
        final CalendarEntry calendar = (CalendarEntry) (getItem(position));
        if (calendar == null)
        {
            // A missing item yields no view at all.
            return null;
        }
        View view;

        if (convertView == null)
        {
            view = inflater.inflate(EditCalendarsActivity.listItemType, parent, false);
            convertView = view;
        }
        else
        {
            view = convertView;
        }

        // The two text views may be absent from the layout and are null-checked, but the colour
        // widget below is not, so every item layout must contain it.
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView text = (TextView) view.findViewById(android.R.id.text2);
        if (title != null)
        {
            title.setText(calendar.getDisplayName());
        }
        if (text != null)
        {
            text.setText(calendar.getPath());
        }

        // A new gradient drawable is built from the entry's colour on every bind, so a colour
        // change shows after notifyDataSetChanged.
        view.findViewById(R.id.dialogtoolbox_color_widget).setBackgroundDrawable(GradientBackgrounds.createGradientDrawable(calendar.getColor()));

        return convertView;
    }

}
