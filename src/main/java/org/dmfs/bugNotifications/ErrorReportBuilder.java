package org.dmfs.bugNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Date;

import org.dmfs.aboutbox.R;

/**
 * Builds error reports that are shown either as a notification or as a dialog ({@link BugNotification}) with the option to send the report via mail.
 */
public final class ErrorReportBuilder
{
	static final String EXTRA_THEME = "org.dmfs.bugNotifications.THEME";
	static final String EXTRA_TITLE = "org.dmfs.bugNotifications.TITLE";
	static final String EXTRA_MESSAGE = "org.dmfs.bugNotifications.MESSAGE";
	static final String EXTRA_DATE = "org.dmfs.bugNotifications.DATE_OF_REPORT";
	static final String EXTRA_ENABLE_HTML = "org.dmfs.bugNotifications.ENABLE_HTML";
	static final String EXTRA_SHOW_SEND_BUTTON = "org.dmfs.bugNotifications.SHOW_SEND_BUTTON";
	static final String EXTRA_SIGNATURE = "org.dmfs.bugNotifications.SIGNATURE";
	static final String EXTRA_HIDE_DEVICE_INFO = "org.dmfs.bugNotification.HIDE_DEVICE_INFO";
	/**
	 * Read from the package's default "<package>_preferences" file; the fallback comes from
	 * R.bool.bug_notification_enabled_default.
	 */
	static final String PREF_ENABLE = "bug_notification_enable";
	/**
	 * Full key is prefix plus signature, as written by BugNotification.saveSignatureDisable.
	 */
	static final String PREF_SIGNATURE_DISABLE_PREFIX = "bug_notification_signature_disable:";

	private final Intent intent;
	private final Context context;
	private String signature;
	private String appName;
	private CharSequence tickerText;
	private String contentText = null;
	private int notificationId = 0;
	private boolean ignoreDisabled = false;
	private String tag = null;
	private CharSequence actionLabel = null;
	private boolean persistent = false;
	private boolean cancelable = true;


	public ErrorReportBuilder(Context context)
	{
		this.context = context;
		this.intent = new Intent(context, BugNotification.class);
		// The date is taken when the builder is created, not when the report is shown.
		intent.putExtra(EXTRA_DATE, new Date().toString());

		PackageManager pkgManager = context.getPackageManager();

		appName = this.context.getApplicationInfo().loadLabel(pkgManager).toString();
		tickerText = this.context.getText(R.string.bug_notification_ticker);
	}


	public ErrorReportBuilder(Context context, Throwable t)
	{
		this(context);

		String message = describeThrowable(t);
		intent.putExtra(EXTRA_MESSAGE, message);
		// Identical throwable text gives the same signature, so disabling one report silences all
		// identical ones. The hash may be negative, e.g. "-1523".
		setSignature(Integer.toString(message.hashCode()));
	}


	private String describeThrowable(Throwable t)
	{
		Throwable c = t.getCause();

		// Walks the cause chain recursively. A null message prints as "null".
		return t.getClass().getName() + ": " + t.getMessage() + "\n" + TextUtils.join("\n", t.getStackTrace()) + (c != null ? "\ncaused by:\n" + describeThrowable(c) : "");
	}


	public final ErrorReportBuilder setTitleResId(int titleResId)
	{
		this.intent.putExtra(EXTRA_TITLE, titleResId);
		return this;
	}


	/**
	 * Set a custom message. The message may contain HTML code if {@link #setHtmlEnabled(boolean)} was called with <code>true</code>.
	 * 
	 * @param message
	 *            the message to display.
	 */
	public final ErrorReportBuilder setMessage(String message)
	{
		this.intent.putExtra(EXTRA_MESSAGE, message);
		return this;
	}


	/**
	 * Shows the report as a notification.
	 * 
	 * @return Whether the report was shown. It's not shown if bug notifications are disabled or the user disabled its signature.
	 */
	public final boolean show()
	{
		return showNotification(true);
	}


	/**
	 * Shows the report either as a notification or as a dialog that appears above the current context.
	 * 
	 * @param showNotification
	 *            Whether to show a notification ({@code true}) or the dialog ({@code false}).
	 * @return Whether the report was shown. It's not shown if bug notifications are disabled or the user disabled its signature.
	 */
	@SuppressWarnings("deprecation")
	public final boolean showNotification(boolean showNotification)
	{
		Resources res = context.getResources();
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// ignoreDisabled only bypasses the global switch; a disabled signature always suppresses
		// the report. Without a signature, the signature check is skipped.
		if ((prefs.getBoolean(PREF_ENABLE, res.getBoolean(R.bool.bug_notification_enabled_default)) || ignoreDisabled) && (signature == null || !prefs.getBoolean(PREF_SIGNATURE_DISABLE_PREFIX + signature, false)))
		{

			if (showNotification)
			{
				NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				int id = notificationId != 0 ? notificationId : ++BugNotification.notificationCounter;
				// Intent matching ignores extras, so the notification id is used as request code to keep
				// each notification's report contents apart.
				PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT
					| PendingIntent.FLAG_IMMUTABLE);

				Notification.Builder builder = new Notification.Builder(context).setSmallIcon(android.R.drawable.stat_notify_sync).setTicker(tickerText)
					.setWhen(System.currentTimeMillis()).setContentTitle(appName).setContentText(contentText != null ? contentText : tickerText)
					.setContentIntent(pendingIntent).setAutoCancel(cancelable).setOngoing(persistent);
				if (actionLabel != null)
				{
					builder.addAction(android.R.drawable.stat_notify_sync, actionLabel, pendingIntent);
				}
				Notification notification = builder.build();
				nManager.notify(tag, id, notification);
			}
			else
			{
				// No FLAG_ACTIVITY_NEW_TASK is set, so the context must be an Activity for the
				// dialog to start.
				context.startActivity(intent);
			}

			return true;
		}
		else
		{
			return false;
		}

	}


	/**
	 * Hides all device info from the exception report.
	 */
	public final ErrorReportBuilder hideDeviceInfo()
	{
		this.intent.putExtra(EXTRA_HIDE_DEVICE_INFO, true);
		return this;
	}


	public final ErrorReportBuilder setAppNameResId(int appNameResId)
	{
		this.appName = context.getString(appNameResId);
		return this;
	}


	public final ErrorReportBuilder setTitle(String title)
	{
		this.intent.putExtra(EXTRA_TITLE, title);
		return this;
	}


	public final ErrorReportBuilder setSendButtonVisible(boolean sendButtonVisible)
	{
		this.intent.putExtra(EXTRA_SHOW_SEND_BUTTON, sendButtonVisible);
		return this;
	}


	/**
	 * Show this report even if bug notifications are disabled in the preferences. Reports with a disabled signature are still not shown.
	 */
	public final ErrorReportBuilder ignoreDisabled()
	{
		this.ignoreDisabled = true;
		return this;
	}


	public final ErrorReportBuilder setTickerResId(int tickerTextResId)
	{
		this.tickerText = context.getString(tickerTextResId);
		return this;
	}


	/**
	 * Set a signature for this error report. Once the user has disabled reports with this signature, the error report will not be shown again.
	 * <p>
	 * Signatures are shared across different components of your app.
	 * 
	 * @param signature
	 *            A signature. Any string will work.
	 */
	public final ErrorReportBuilder setSignature(String signature)
	{
		// Overrides the hash-based signature set by the Throwable constructor. Null turns off the
		// signature check.
		this.signature = signature;

		/*
		 * Set signature in intent as well to be able to disable the report in BugNotification.
		 */
		this.intent.putExtra(EXTRA_SIGNATURE, signature);
		return this;
	}


	/**
	 * Enable usage of HTML tags in the message.
	 * 
	 * @param enable
	 *            Whether to enable the use of HTML. default=<code>false</code>.
	 */
	public final ErrorReportBuilder setHtmlEnabled(boolean enable)
	{
		this.intent.putExtra(EXTRA_ENABLE_HTML, enable);
		return this;
	}


	/**
	 * Sets the content text for the notification message
	 */
	public final ErrorReportBuilder setContentTextResId(int contentTextResId)
	{
		this.contentText = context.getString(contentTextResId);
		return this;
	}


	/**
	 * Set the id of the notification. If no id is set, a new id is used for every notification.
	 */
	public final ErrorReportBuilder setNotificationId(int notificationId)
	{
		// 0 is treated as "not set" by showNotification.
		this.notificationId = notificationId;
		return this;
	}


	/**
	 * Show the report as a notification. {@link #show()} always does, so this only makes the intent clear at the caller.
	 */
	public final ErrorReportBuilder asNotification()
	{
		return this;
	}


	/**
	 * Set the tag of the notification, which together with the notification id identifies it.
	 */
	public final ErrorReportBuilder setTag(String tag)
	{
		this.tag = tag;
		return this;
	}


	/**
	 * Add an action with the given label to the notification. It opens the report like the notification itself.
	 */
	public final ErrorReportBuilder setActionLabel(int actionLabelResId)
	{
		this.actionLabel = context.getText(actionLabelResId);
		return this;
	}


	/**
	 * Whether the notification stays until it is removed by the app (ongoing). default=<code>false</code>.
	 */
	public final ErrorReportBuilder setPersistent(boolean persistent)
	{
		this.persistent = persistent;
		return this;
	}


	/**
	 * Whether the notification is removed when the user taps it. default=<code>true</code>.
	 */
	public final ErrorReportBuilder setCancelable(boolean cancelable)
	{
		this.cancelable = cancelable;
		return this;
	}

}
