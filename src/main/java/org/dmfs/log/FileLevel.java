package org.dmfs.log;

import android.util.Log;

/**
 * Per-thread file threshold. Every new thread starts with file logging off.
 */
final class FileLevel extends ThreadLocal<Integer>
{
	@Override
	protected Integer initialValue()
	{
		// one above ASSERT, so nothing is written to the log file by default
		return Log.ASSERT + 1;
	}
}
