package org.dmfs.dav.multistatus;

/**
 * A text property in any namespace.
 */
public class NamedProperty extends TextProperty
{
	public NamedProperty(String name, String namespace)
	{
		super(name, namespace);
	}
}
