package org.dmfs.android.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;


/**
 * The about dialog of the app: the app's name as title and the texts of its {@link InfoItem}s, with clickable links.
 */
public final class InfoDialog
{
	private final Activity activity;

	private final List<InfoItem> items = new ArrayList<InfoItem>();


	public InfoDialog(Activity activity)
	{
		this.activity = activity;
	}


	/**
	 * Starts a new dialog without items.
	 */
	public void init()
	{
		items.clear();
	}


	public void add(InfoItem item)
	{
		items.add(item);
	}


	public void show()
	{
		StringBuilder html = new StringBuilder();
		for (InfoItem item : items)
		{
			String part = item.getHtml(activity);
			if (part != null)
			{
				html.append(html.length() > 0 ? "<br/>" : "").append(part);
			}
		}
		TextView text = new TextView(activity);
		text.setText(Html.fromHtml(html.toString()));
		text.setMovementMethod(LinkMovementMethod.getInstance());
		new AlertDialog.Builder(activity).setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager())).setView(text)
			.setPositiveButton(android.R.string.ok, null).show();
	}
}
