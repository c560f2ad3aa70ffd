package org.dmfs.android.autodiscovery;

import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * A {@link Future} that holds a {@link DiscoveryResult}.
 */
public final class Discovery implements Future<DiscoveryResult>
{
	/**
	 * Guards result and serves as the monitor that awaitResult waits on.
	 */
	private Object lock = new Object();
	private final String input;
	private volatile DiscoveryResult result;
	private volatile URI service;


	public Discovery(String input)
	{
		this.input = input;
	}


	/**
	 * Wait for the background tasks to finish and get the result.
	 * 
	 * @throws InterruptedException
	 */
	public final DiscoveryResult awaitResult() throws InterruptedException
	{
		synchronized (lock)
		{
			// Blocks until setResult runs. The check is repeated after every wakeup.
			while (result == null)
			{
				lock.wait();
			}

			return result;
		}
	}


	/**
	 * Wait for the background tasks to finish and get the result or until a timeout elapsed.
	 * 
	 * @throws InterruptedException
	 * @throws TimeoutException
	 */
	public final DiscoveryResult awaitResult(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
	{
		synchronized (lock)
		{
			if (result == null)
			{
				// Example: 30000 ms waits up to 30 s. A timeout of 0 makes Object.wait block with
				// no limit. The wait is repeated after a wakeup before the result is set, until the time is up.
				long left = unit.toMillis(timeout);
				long end = System.currentTimeMillis() + left;
				do
				{
					lock.wait(left);
					left = end - System.currentTimeMillis();
				}
				while (result == null && left > 0);
				if (result == null)
				{
					throw new TimeoutException("get Future timed out");
				}
			}

			return result;
		}
	}


	/**
	 * Set the future result.
	 */
	public final Discovery setResult(String secretType, StoredSecret secret, AuthToken token)
	{
		// A later call replaces an earlier result.
		synchronized (lock)
		{
			result = new DiscoveryResult(input, secretType, secret, token);
			// Wakes all waiting threads.
			lock.notifyAll();
		}

		return this;
	}


	/**
	 * Returns the URL of the service that the discovery found, or <code>null</code>.
	 */
	public final URI getService()
	{
		return service;
	}


	final void setService(URI service)
	{
		this.service = service;
	}


	@Override
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		// XXX: not implemented yet
		return false;
	}


	@Override
	public final DiscoveryResult get() throws InterruptedException
	{
		return awaitResult();
	}


	@Override
	public final DiscoveryResult get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
	{
		return awaitResult(timeout, unit);
	}


	/**
	 * Always false because cancellation is not supported.
	 */
	@Override
	public final boolean isCancelled()
	{
		return false;
	}


	@Override
	public final boolean isDone()
	{
		// Read without holding the lock.
		return result != null;
	}
}
