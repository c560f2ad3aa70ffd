package org.dmfs.android.servicediscovery;

/**
 * A service that other components can find by binding it; its binder is a {@link ServiceDiscoveryBinder}.
 */
public interface DiscoverableService
{
}
