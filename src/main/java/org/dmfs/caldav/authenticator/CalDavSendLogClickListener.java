package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.ErrorReportBuilder;
import org.dmfs.log.Log2;

/**
 * Sends the setup log.
 */
final class CalDavSendLogClickListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity activity;


	CalDavSendLogClickListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		/*
		 * open a file input stream for the file we want to send and read it to a temporary stream
		 */
		try
		{
			InputStream is = Log2.openLogInput(activity, "1-setup.log");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[65536];
			int read = is.read(buffer, 0, 65536);
			while (read > 0)
			{
				baos.write(buffer, 0, read);
				read = is.read(buffer, 0, 65536);
			}
			is.close();

			// now start error reporting activity
			ErrorReportBuilder reporter = new ErrorReportBuilder(activity);
			reporter.setTitle("Log " + "1-setup.log");
			reporter.setMessage(baos.toString());
			reporter.ignoreDisabled();
			reporter.setSendButtonVisible(true);
			reporter.showNotification(false);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
