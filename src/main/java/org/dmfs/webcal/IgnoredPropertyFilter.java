package org.dmfs.webcal;

import android.text.TextUtils;

import org.dmfs.scan.core.digest.DigestFilter;

/**
 * A filter for the digest scanner that matches empty lines and the DTSTAMP, LAST-MODIFIED, CREATED and SEQUENCE properties.
 */
final class IgnoredPropertyFilter implements DigestFilter
{

	@Override
	public final boolean ignores(String line)
	{
		// Prefixes match only in all-upper or all-lower case; "Dtstamp" is not matched. Any line
		// starting with a listed word matches, e.g. "CREATED-BY".
		return //
		TextUtils.isEmpty(line) || //
				line.startsWith("DTSTAMP") || //
				line.startsWith("LAST-MODIFIED") || //
				line.startsWith("CREATED") || //
				line.startsWith("SEQUENCE") || //
				line.startsWith("dtstamp") || //
				line.startsWith("last-modified") || //
				line.startsWith("created") || //
				line.startsWith("sequence");
	}

}
