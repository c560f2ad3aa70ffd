/*
 * Reads the whole setup log into memory and opens an error report with the log as its message and
 * a visible send button.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.ErrorReportBuilder;
import org.dmfs.log.Log2;

final class SendSetupLogClickListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity activity;

	SendSetupLogClickListener(AuthenticatorActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			InputStream fileInputStream = Log2.openLogInput(activity, "1-setup.log");

			ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
			byte[] buffer = new byte[64 * 1024];
			// Reads in 64 KiB chunks until read returns -1 at the end of the stream. A 100 KiB log
			// takes chunks of 65,536 and 36,864 bytes, and each count is written as returned.
			int read = fileInputStream.read(buffer, 0, buffer.length);
			while (read > 0)
			{
				fileContent.write(buffer, 0, read);
				read = fileInputStream.read(buffer, 0, buffer.length);
			}
			fileInputStream.close();

			ErrorReportBuilder error = new ErrorReportBuilder(activity);

			error.setTitle("Log " + "1-setup.log");
			// toString() decodes the bytes with the platform's default charset.
			error.setMessage(fileContent.toString());
			error.ignoreDisabled();
			error.setSendButtonVisible(true);
			error.showNotification(false);

		}
		catch (FileNotFoundException e)
		{
			// A missing log file or a read error only prints a stack trace, and no report is
			// shown.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
