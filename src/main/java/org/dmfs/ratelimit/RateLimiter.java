package org.dmfs.ratelimit;

import lombok.SneakyThrows;

/**
 * This helper can be used to implement rate limiting, e.g. when a large number of units (e.g. calendar events) should be downloaded from a server that
 * isn't allowed to be hit too much.
 * <p>
 * Before processing the next unit simply call:
 * </p>
 * 
 * <pre>
 * rateLimiter.throttle();
 * </pre>
 * 
 * The throttler does its best to not sleep unless it has to.
 * 
 */
public final class RateLimiter
{
	private int intervalMillis;
	private RateListener listener;
	private int burst;

	private int counter;
	private long windowStart;


	/**
	 * @param intervalMillis
	 *            The interval of one unit in milliseconds, zero or less turns throttling off.
	 * @param burst
	 *            The number of units in a window before the limiter sleeps.
	 * @param listener
	 *            A {@link RateListener} or <code>null</code>.
	 */
	public RateLimiter(int intervalMillis, int burst, RateListener listener)
	{
		this.intervalMillis = intervalMillis;
		this.burst = burst;
		this.listener = listener;
	}

	/**
	 * Counts units per window. The first call after a window expires starts a new one, and the
	 * burst-th extra call inside it sleeps. Example: with interval 1000 and burst 3, a fourth call
	 * 100 ms in sleeps 2900 ms.
	 */
	@SneakyThrows
	public final void throttle() throws InterruptedException
	{
		// A zero or negative interval disables throttling.
		if (intervalMillis <= 0)
		{
			return;
		}

		long now = System.currentTimeMillis();

		if (windowStart + intervalMillis * (counter + 1) > now)
		{
			// we are in a window
			counter++;
			// The window check guarantees counter * intervalMillis exceeds the elapsed time, so
			// the delay is always positive.
			if (counter >= burst)
			{
				// burst is over, throttle

				long delay = counter * intervalMillis - (now - windowStart);

				if (listener != null)
				{
				}

				// sleep until the end the interval
				Thread.sleep(delay);

				windowStart = System.currentTimeMillis();
				counter = 0;
			}
		}
		else
		{
			// start a new window, reset counter
			windowStart = now;
			counter = 0;
		}
	}

}
