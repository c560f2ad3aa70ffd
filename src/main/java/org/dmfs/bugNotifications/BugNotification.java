/*
 * Shows an error report that ErrorReportBuilder packs into intent extras, and lets the user
 * dismiss it or send it by mail. onCreate resolves the title and message from extras, taking a
 * resource id before a string. It optionally appends device details and renders HTML. The
 * signature field, set in onCreate, is read by saveSignatureDisable. Dismiss, back and send all
 * call saveSignatureDisable before finishing, which records an opt-out flag that
 * ErrorReportBuilder.showNotification checks before showing the same report again.
 */
package org.dmfs.bugNotifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.dmfs.aboutbox.R;

/**
 * An activity that shows an error report with an option to send it via mail.
 * 
 * It takes the following extras:
 * 
 * <ul><li>org.dmfs.bugNotifications.THEME</li>
 * <li>org.dmfs.bugNotifications.TITLE</li>
 * <li>org.dmfs.bugNotifications.MESSAGE</li>
 * <li>org.dmfs.bugNotifications.DATE_OF_REPORT</li>
 * <li>org.dmfs.bugNotifications.ENABLE_HTML</li>
 * <li>org.dmfs.bugNotifications.SHOW_SEND_BUTTON</li>
 * <li>org.dmfs.bugNotifications.SIGNATURE</li>
 * <li>org.dmfs.bugNotification.HIDE_DEVICE_INFO</li></ul>
 * 
 * 
 * TITLE and MESSAGE might be Strings or res-ids.
 */

public class BugNotification extends Activity
{
	/**
	 * Log tag used when starting the mail chooser fails.
	 */
	private final static String TAG = "org.dmfs.bugNotifications.BugNotification";

	/**
	 * Counter used to generate notification ids.
	 */
	static int notificationCounter = 836321826;

	/**
	 * Assigned in onCreate only after setContentView, since findViewById looks up views in the
	 * inflated layout.
	 */
	private TextView messageView, titleView;
	private CheckBox signatureCheckBox;
	private Button sendButton;
	/**
	 * Copied from the signature extra; when null or empty the checkbox is hidden and
	 * saveSignatureDisable writes nothing.
	 */
	private String signature;


	/**
	 * Returns a description of the app and the device.
	 */
	private String getDeviceInfo(boolean addHTML, String date)
	{
		try
		{
			// The result starts with two line breaks, so the details sit below the message after a
			// blank line.
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// HTML mode needs explicit br tags because Html.fromHtml treats plain newlines as
			// ordinary whitespace.
			String nl = (addHTML ? "<br />\n" : "\n");
			return nl + nl + "App: " + pi.packageName + nl + "App version: " + pi.versionName + nl + "OS version: "
				+ android.os.Build.VERSION.SDK_INT + nl + "OS Info: " + android.os.Build.FINGERPRINT + nl + "Manufacturer: " + android.os.Build.MANUFACTURER + nl
				+ "Date: " + date;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// On lookup failure this fallback text is still appended to the message by onCreate.
		return "could not get package info";
	}


	/**
	 * Remembers that the user disabled reports with the current signature.
	 */
	private void saveSignatureDisable()
	{
		// An unchecked box leaves future reports with this signature enabled.
		if (!TextUtils.isEmpty(signature) && signatureCheckBox.isChecked())
		{
			// The file name and the key prefix must match those read in
			// ErrorReportBuilder.showNotification, or the opt-out would never be seen.
			SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("bug_notification_signature_disable:" + signature, true);
			// commit writes synchronously, so the flag is stored before the activity finishes.
			editor.commit();
		}
	}


	/**
	 * Takes a View so it fits the signature Android uses for click handlers.
	 */
	public void dismiss(View view)
	{
		saveSignatureDisable();
		finish();
	}


	@Override
	public void onBackPressed()
	{
		// Persists the checkbox choice on back as well and finishes directly instead of calling
		// super.
		saveSignatureDisable();
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent startingIntent = getIntent();

		// 0 means no theme was given; setTheme has to run before setContentView to affect the
		// inflated layout.
		if (startingIntent.getIntExtra(ErrorReportBuilder.EXTRA_THEME, 0) != 0)
		{
			setTheme(startingIntent.getIntExtra(ErrorReportBuilder.EXTRA_THEME, 0));
		}

		setContentView(R.layout.bug_notification);

		messageView = (TextView) findViewById(R.id.message);
		titleView = (TextView) findViewById(R.id.title);
		sendButton = (Button) findViewById(R.id.send_button);
		signatureCheckBox = (CheckBox) findViewById(R.id.disable_signature);

		// Stays empty when neither extra is usable, which also suppresses the device info below.
		String message = "";

		/**
		 * Handle dialog message for both res-ids and strings
		 */
		if (startingIntent.getIntExtra(ErrorReportBuilder.EXTRA_MESSAGE, 0) != 0)
		{
			// A String extra makes getIntExtra return the default 0, so for example a stack trace
			// from the Throwable constructor falls through to the string branch.
			message = getString(startingIntent.getIntExtra(ErrorReportBuilder.EXTRA_MESSAGE, 0));
		}
		else if (!TextUtils.isEmpty(startingIntent.getStringExtra(ErrorReportBuilder.EXTRA_MESSAGE)))
		{
			message = startingIntent.getStringExtra(ErrorReportBuilder.EXTRA_MESSAGE);
		}
		if (message != null && message.length() > 0)
		{

			/**
			 * If HTML mode is enabled, we set the text using fromHTML() and enable links to be clickable
			 */
			if (startingIntent.getBooleanExtra(ErrorReportBuilder.EXTRA_ENABLE_HTML, false))
			{
				// Without this movement method, links rendered by fromHtml would show but not
				// respond to taps.
				messageView.setMovementMethod(LinkMovementMethod.getInstance());
				messageView.setText(Html.fromHtml(message
					+ (
					startingIntent.getBooleanExtra(ErrorReportBuilder.EXTRA_HIDE_DEVICE_INFO, false) ? "" : getDeviceInfo(true,
						startingIntent.getStringExtra(ErrorReportBuilder.EXTRA_DATE))
					)));

			}
			else
			{
				messageView
					.setText(message + (
						startingIntent.getBooleanExtra(ErrorReportBuilder.EXTRA_HIDE_DEVICE_INFO, false) ? "" : getDeviceInfo(false,
							startingIntent.getStringExtra(ErrorReportBuilder.EXTRA_DATE))
					));
			}
		}

		/**
		 * Handle title for both res-ids and strings
		 */
		if (startingIntent.getIntExtra(ErrorReportBuilder.EXTRA_TITLE, 0) != 0)
		{
			// setText with an int loads the string resource.
			titleView.setText(startingIntent.getIntExtra(ErrorReportBuilder.EXTRA_TITLE, 0));
		}
		else if (!TextUtils.isEmpty(startingIntent.getStringExtra(ErrorReportBuilder.EXTRA_TITLE)))
		{
			titleView.setText(startingIntent.getStringExtra(ErrorReportBuilder.EXTRA_TITLE));
		}

		/**
		 * Let's hide the send button if we should
		 */
		if (!startingIntent.getBooleanExtra(ErrorReportBuilder.EXTRA_SHOW_SEND_BUTTON, true))
		{
			// The extra defaults to true, so the button is visible unless a caller explicitly
			// passed false.
			sendButton.setVisibility(View.GONE);
		}

		signature = startingIntent.getStringExtra(ErrorReportBuilder.EXTRA_SIGNATURE);

		if (TextUtils.isEmpty(signature))
		{
			signatureCheckBox.setVisibility(View.GONE);
		}

	}


	/**
	 * Send an email with the current report.
	 */
	public void sendReport(View view)
	{
		saveSignatureDisable();

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.bug_notification_email), "" });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
		// Sends the displayed text, so device info is included unless hidden, and HTML arrives
		// already rendered.
		sendIntent.putExtra(Intent.EXTRA_TEXT, messageView.getText());
		sendIntent.setType("text/plain");

		try
		{
			// The chooser lets the user pick a mail app; if starting it throws, a toast reports
			// the failure.
			startActivity(Intent.createChooser(sendIntent, getString(R.string.bug_notification_chooser_title)));
		}
		catch (Exception ex)
		{
			Log.v(TAG, ex.getMessage());
			ex.printStackTrace();
			Toast.makeText(this, R.string.bug_notification_send_failed, Toast.LENGTH_LONG).show();
		}
		// Finishes whether or not the chooser could be started.
		finish();
	}
}
