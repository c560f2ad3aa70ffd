package org.dmfs.dav.multistatus;

/**
 * A property with a text value, like displayname or getetag.
 */
public class TextProperty extends DavProperty
{
	/**
	 * A text property in the DAV: namespace.
	 */
	public TextProperty(String name)
	{
		super(name, "DAV:");
	}


	TextProperty(String name, String namespace)
	{
		super(name, namespace);
	}


	/**
	 * @return The text of the property (the text of all its descendants), trimmed, or <code>null</code> if the property has not been received.
	 */
	public final String getValue()
	{
		return element == null ? null : element.getTextContent().trim();
	}


	public final boolean isEmpty()
	{
		String value = getValue();
		return value == null || value.length() == 0;
	}
}
