/*
 * Per-thread flush interval defaulting to zero, so Log2 never flushes by count.
 */
package org.dmfs.log;

final class FlushIntervalHolder extends ThreadLocal<Integer>
{
	@Override
	protected Integer initialValue()
	{
		return 0;
	}
}
