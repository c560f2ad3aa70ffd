package org.dmfs.android.autodiscovery;

/**
 * Implemented by SetupActivity. PasswordFragment looks it up first on getParentFragment(), then on getActivity().
 */
public interface DiscoveryStarter
{
	/**
	 * Start the discovery for the given {@link Discovery}.
	 * 
	 * @param discovery
	 *            The {@link Discovery} that holds the information given by the user.
	 */
	void startDiscovery(Discovery discovery);
}
