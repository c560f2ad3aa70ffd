/*
 * Reads the whole setup log written during discovery into memory and opens an error report that
 * uses it as the message and shows a send button. If the log cannot be opened or read, the error
 * is only printed and nothing is shown.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.ErrorReportBuilder;
import org.dmfs.log.Log2;

final class LogSendClickListener implements
		android.content.DialogInterface.OnClickListener
{
	final AuthenticatorActivity activity;


	LogSendClickListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog,
			int which)
	{
		try
		{
			// attach the log file and attempt to send it
			InputStream in = Log2
					.openLogInput(this.activity, "1-setup.log"); //$NON-NLS-1$
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			byte[] buffer = new byte[0x10000];
			// Copies the stream in 64 KiB chunks until read returns -1 at the end of the stream.
			for (int read = in.read(buffer, 0, buffer.length); read > 0; read = in
					.read(buffer, 0, buffer.length))
			{
				log.write(buffer, 0, read);
			}
			in.close();

			ErrorReportBuilder mail = new ErrorReportBuilder(
					this.activity);
			mail.setTitle("Log " + "1-setup.log");
			// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
			mail.setMessage(log.toString());
			mail.ignoreDisabled();
			mail.setSendButtonVisible(true);
			mail.showNotification(false);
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
