package org.dmfs.android.asd.discovery;

/**
 * Implemented by the classes named in handler elements and created through
 * HandlerHolder.loadHandler().
 */
public interface DiscoveryHandler
{

	/**
	 * Check if this handler is available.
	 * 
	 * @return <code>true</code> if this handler is available on the device, <code>false</code> otherwise.
	 */
	public boolean isAvailable();


	/**
	 * A name for this {@link DiscoveryHandler}.
	 * 
	 * @return The name of this handler.
	 */
	public String getName();
}
