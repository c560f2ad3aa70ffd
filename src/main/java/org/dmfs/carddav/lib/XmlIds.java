package org.dmfs.carddav.lib;

/**
 * The xml resources of the address-book app.
 */
public final class XmlIds
{
	public static final int globalSettings = R.xml.global_settings;

	private XmlIds()
	{
	}
}
