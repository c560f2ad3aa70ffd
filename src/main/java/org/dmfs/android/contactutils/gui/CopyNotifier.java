/*
 * Shows one notification for a contact copy and moves it through waiting, counting and finished
 * states. Each show method first resets the shared builder with setupBaseNotification, then
 * overrides the text and progress. Every post and the cancel use notification id 0, so each call
 * replaces the one notification shown. The builder is reused, so a field a later call doesn't set
 * keeps its last value.
 */
package org.dmfs.android.contactutils.gui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import org.dmfs.android.contactutils.DrawableIds;
import org.dmfs.android.contactutils.ResourceIds2;

/**
 * Update the progress notifications when using a background task for an action.
 */
public final class CopyNotifier
{
	private Context context;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder builder;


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
		this.builder = new NotificationCompat.Builder(context);
	}


	/**
	 * Sets what every state shares: ongoing, so the user can't swipe it away, the title, the icon,
	 * and a tap that opens DisplayProgressActivity with its parent stack. showComplete overrides
	 * ongoing and the tap afterward.
	 */
	private void setupBaseNotification()
	{
		builder.setOngoing(true);
		builder.setContentTitle(context.getString(ResourceIds2.copyNotificationTitle));
		builder.setSmallIcon(DrawableIds.statNotifySync);
		// show the DisplayProgressActivity
		Intent notificationIntent = new Intent(context, DisplayProgressActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(DisplayProgressActivity.class);
		stackBuilder.addNextIntent(notificationIntent);
		// FLAG_UPDATE_CURRENT with request code 0 updates the same PendingIntent on each call
		// instead of adding another.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
	}


	public void showIndeterminateProgress()
	{
		if ((notificationManager != null) && (builder != null))
		{
			setupBaseNotification();
			// Build the notification
			builder.setContentText(context.getString(ResourceIds2.copyWaitingForSync));
			// make the progressBar indeterminate
			builder.setProgress(0, 0, true);

			notificationManager.notify(0, builder.build());
		}
	}


	/**
	 * Shows determinate progress: for 10 total and 3 copied, the bar stands at 3 of 10 and the
	 * format string gets 3, then 10.
	 */
	public void showProgress(final int totalContacts, final int copiedContacts)
	{
		if ((context != null) && (builder != null))
		{
			setupBaseNotification();
			// Set the progress bar
			builder.setProgress(totalContacts, copiedContacts, false).setContentText(String.format(context.getString(ResourceIds2.copyProgressFormat), copiedContacts, totalContacts));
			// notify
			notificationManager.notify(0, builder.build());
		}
	}


	public void showComplete()
	{
		if ((notificationManager != null) && (builder != null))
		{
			setupBaseNotification();
			// update the notification when the copy is complete
			builder.setContentText(context.getString(ResourceIds2.copyComplete))
			// Removes the progress bar
					.setProgress(0, 0, false);
			builder.setOngoing(false);
			Intent intent = new Intent();
			// Once complete, the tap target becomes an empty Intent under request code -1, so it
			// no longer points to DisplayProgressActivity, and ongoing false lets the user dismiss
			// it.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			notificationManager.notify(0, builder.build());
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
