/*
 * Per-thread minimum logcat level for Log2, starting at VERBOSE on each thread.
 */
package org.dmfs.log;

import android.util.Log;

final class MinLevel extends ThreadLocal<Integer>
{
	@Override
	protected Integer initialValue()
	{
		return Log.VERBOSE;
	}
}
