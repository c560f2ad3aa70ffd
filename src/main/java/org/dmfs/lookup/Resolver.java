/*
 * Declares a single lookup that maps a string key to a string.
 */
package org.dmfs.lookup;

public interface Resolver
{
	public String resolve(String key);
}
