/*
 * Per-thread record counter starting at zero, which Log2 uses between flushes.
 */
package org.dmfs.log;

final class FlushCounter extends ThreadLocal<Integer>
{
	@Override
	protected Integer initialValue()
	{
		return 0;
	}
}
