package org.dmfs.android.contactutils.gui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ay;
import android.support.v4.app.cl;

import org.dmfs.android.contactutils.DrawableIds;
import org.dmfs.android.contactutils.ResourceIds2;

/**
 * Update the progress notifications when using a background task for an action.
 */
public final class CopyNotifier
{
	/**
	 * Every notification uses id 0, so each call replaces the previous one, and cancelNotification
	 * removes whichever one was shown last.
	 */
	private Context context;
	private NotificationManager notificationManager;
	private ay builder;


	/**
	 * Instantiate a new {@link CopyNotifier} for a {@link Context}.
	 * 
	 * @param context
	 *            The App's {@link Context}.
	 */
	public CopyNotifier(Context context)
	{
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Instantiate a new builder
		this.builder = new ay(context);
	}


	/**
	 * Runs before every update because the builder is shared. showComplete overwrites the boolean
	 * flag and the pending intent, and a later update would otherwise keep those values.
	 */
	private void setupBaseNotification()
	{
		builder.a(true);
		builder.a();
		builder.a(context.getString(ResourceIds2.j));
		builder.a(DrawableIds.a);
		// show the DisplayProgressActivity
		Intent notificationIntent = new Intent(context, DisplayProgressActivity.class);
		cl stackBuilder = cl.a(context);
		stackBuilder.a(DisplayProgressActivity.class);
		stackBuilder.a(notificationIntent);
		PendingIntent resultPendingIntent = stackBuilder.a();
		builder.a(resultPendingIntent);
	}


	public void showIndeterminateProgress()
	{
		if ((notificationManager != null) && (builder != null))
		{
			setupBaseNotification();
			// Build the notification
			builder.b(context.getString(ResourceIds2.g));
			// make the progressBar indeterminate
			builder.a(0, 0, true);

			notificationManager.notify(0, builder.b());
		}
	}


	public void showProgress(final int totalContacts, final int copiedContacts)
	{
		if ((context != null) && (builder != null))
		{
			setupBaseNotification();
			// Set the progress bar
			builder.a(totalContacts, copiedContacts, false).b(String.format(context.getString(ResourceIds2.f), copiedContacts, totalContacts));
			// notify
			notificationManager.notify(0, builder.b());
		}
	}


	public void showComplete()
	{
		if ((notificationManager != null) && (builder != null))
		{
			setupBaseNotification();
			// update the notification when the copy is complete
			builder.b(context.getString(ResourceIds2.e))
			// Removes the progress bar
					.a(0, 0, false);
			builder.a(false);
			Intent intent = new Intent();
			// Request code -1 and FLAG_UPDATE_CURRENT apply to an empty intent, which replaces the
			// tap target that setupBaseNotification set.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.a(pendingIntent);
			notificationManager.notify(0, builder.b());
		}
	}


	public void cancelNotification()
	{
		if (notificationManager != null)
		{
			notificationManager.cancel(0);
		}
	}
}
