/*
 * Text property for DAV:getetag; getValue returns the trimmed etag once received.
 */
package org.dmfs.dav.multistatus;

/**
 * The DAV:getetag property.
 */
public final class EtagProperty extends TextProperty
{
	public EtagProperty()
	{
		super("getetag");
	}
}
