package org.dmfs.ratelimit;

/**
 * Listener of a {@link RateLimiter}.
 * 
 */
public interface RateListener
{
}
