/*
 * When its dialog button is clicked, reads the setup log file fully into memory. It then shows the
 * text in an error report with a visible send button. A failure to open or read the file is only
 * printed, and no report is shown.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.ErrorReportBuilder;
import org.dmfs.log.Log2;

final class SendLogClickListener implements DialogInterface.OnClickListener
{
	final WebCalAuthenticatorActivity activity;


	SendLogClickListener(WebCalAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		try
		{
			InputStream inputStream = Log2.openLogInput(this.activity, "1-setup.log");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			// The file is copied in chunks of up to 65536 bytes until read returns -1 at end of
			// stream; a return of 0 would also end the loop.
			int l = inputStream.read(buf, 0, 65536);
			while (l > 0)
			{
				bos.write(buf, 0, l);
				l = inputStream.read(buf, 0, 65536);
			}
			inputStream.close();

			ErrorReportBuilder errorBuilder = new ErrorReportBuilder(this.activity);
			errorBuilder.setTitle("Log " + "1-setup.log");
			// bos.toString decodes the collected bytes with the platform default charset.
			errorBuilder.setMessage(bos.toString());
			errorBuilder.ignoreDisabled();
			errorBuilder.setSendButtonVisible(true);
			errorBuilder.showNotification(false);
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
