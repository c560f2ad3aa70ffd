package org.dmfs.carddav.lib;

/**
 * The string arrays of the address-book app.
 */
public final class ResourceArrays
{
	/**
	 * The patterns of the URLs that the setup form rewrites (full match).
	 */
	public static final int errorPatterns = R.array.error_patterns;

	/**
	 * The URLs that the matching patterns are rewritten to; &lt;code&gt;%s&lt;/code&gt; stands for a group of the pattern.
	 */
	public static final int errorMessages = R.array.error_messages;

	private ResourceArrays()
	{
	}
}
