package org.dmfs.join;

/**
 * Interface which should be implemented by all listeners of {@link JoinAsyncTask}.
 *
 */
public interface JoinListener
{

	/**
	 * Called once all joined threads were executed
	 */
	public void onJoined();

}
