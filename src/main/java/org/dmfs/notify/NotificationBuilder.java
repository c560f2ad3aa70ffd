package org.dmfs.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * <p>
 * A class to create Notifications. It can be used by calling the set*() methods and eventually <code>show()</code> (like a Builder), or using one of the
 * convenience constructors. All set*() methods return this instance to allow chaining.
 * </p>
 * <p>
 * The notification title defaults to the application's label. All notifications created with the same convenience constructor share the same id, so another
 * notification created that way will replace the previous one.
 * </p>
 * 
 * 
 */

public final class NotificationBuilder
{

	/**
	 * Source of ids for nextId(). It is used only when id is -1, which no public constructor
	 * passes.
	 */
	private static int nextId = 989130213;

	private CharSequence contentText = "";

	private CharSequence contentTitle;

	private PendingIntent contentIntent;

	private final Notification notification;

	private final Context context;

	private final int id;


	/**
	 * The timestamp is taken here, not in show(). The title defaults to the app label, and
	 * auto-cancel starts on.
	 */
	private NotificationBuilder(Context context, int id)
	{
		this.context = context;
		notification = new Notification();
		this.id = id == -1 ? nextId() : id;

		notification.when = System.currentTimeMillis();
		PackageManager pm = context.getPackageManager();
		contentTitle = context.getApplicationInfo().loadLabel(pm);
		setAutoCancel(true);
	}

	/**
	 * @param marker
	 *            Only distinguishes this constructor from the private (Context, int) one.
	 */
	public NotificationBuilder(Context context, int contentText, byte marker)
	{
		// Fixed id: each notification built this way replaces the previous one. It differs from
		// the CharSequence constructor's id, so the two never replace each other.
		this(context, 78979);
		setContentText(contentText);
	}

	public NotificationBuilder(Context context, CharSequence contentText)
	{
		this(context, 8912792);
		this.contentText = contentText;
	}

	/**
	 * Synchronized so concurrent callers never get the same id.
	 */
	private static synchronized int nextId()
	{
		return nextId++;
	}

	public NotificationBuilder setContentText(int resId)
	{
		contentText = context.getString(resId);
		return this;
	}

	public NotificationBuilder setTitle(int resId)
	{
		contentTitle = context.getString(resId);
		return this;
	}

	public NotificationBuilder setTicker(int resId)
	{
		notification.tickerText = context.getString(resId);
		return this;
	}

	/**
	 * Set the notification's icon.
	 * 
	 * @return this instance for chaining
	 */
	public NotificationBuilder setIcon(int icon)
	{
		notification.icon = icon;
		return this;
	}

	/**
	 * Set the action to perform when the notification is clicked.
	 * 
	 * @return this instance for chaining
	 */
	public NotificationBuilder setContentIntent(Intent intent)
	{
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
		// extras, which changes it for earlier notifications too.
		contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return this;
	}

	public NotificationBuilder setAutoCancel(boolean autoCancel)
	{
		if (autoCancel)
		{
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		else
		{
			notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
		}
		return this;
	}

	public void show()
	{
		if (contentIntent == null)
		{
			// Falls back to an empty Intent so a content intent is always passed on.
			contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// Posting with an id already shown replaces that notification.
		manager.notify(id, notification);
	}

	/**
	 * Cancels by id, e.g. the value from getId().
	 */
	public static void cancel(Context context, int id)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public int getId()
	{
		return id;
	}
}
