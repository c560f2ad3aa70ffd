package org.dmfs.http2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A content-type, used by {@link Response} and {@link Request}. It doesn't verify that the types used in it are actually valid MIME types.
 * 
 */
public final class ContentType
{
	private final static Pattern PARAMETER_SEPARATOR = Pattern.compile(";");
	private Map parameters;

	public final String mediaType, primaryType, subType;


	/**
	 * Create a new instance of a content type, split from an HTTP contentType string.
	 * 
	 * @param contentType
	 *            The content type string to parse.
	 * 
	 * @exception IllegalArgumentException
	 *                if the content type string doesn't contain a slash.
	 */
	public ContentType(String contentType)
	{
		if (contentType == null)
		{
			// A null string yields an instance with all fields null. equals then never matches and
			// hashCode is 0.
			mediaType = primaryType = subType = null;
			this.parameters = null;
		}
		else
		{
			// Limit 0 drops trailing empty parts, so "text/plain;" has no parameters. The first
			// part is always the media type.
			String[] parts = PARAMETER_SEPARATOR.split(contentType, 0);
			mediaType = parts.length == 0 ? "" : parts[0].trim();

			int slash = mediaType.indexOf('/');
			if (slash < 0)
			{
				throw new IllegalArgumentException("invalid content-type string (missing slash): '" + contentType + "'");
			}
			// Only the first slash splits: "text/calendar" gives primary "text" and sub
			// "calendar".
			primaryType = mediaType.substring(0, slash);
			subType = mediaType.substring(slash + 1);

			// parse all parameters. Ignore invalid parameter strings.
			int count = parts.length;
			for (int i = 1; i < count; i++)
			{
				try
				{
					ContentTypeParameter p = new ContentTypeParameter(parts[i]);
					if (this.parameters == null)
					{
						this.parameters = new HashMap(8);
					}
					// Names are lower-cased, so a later duplicate in any case replaces an earlier
					// one.
					this.parameters.put(p.name, p);
				}
				catch (IllegalArgumentException ex)
				{
					// this just isn't a valid parameter string, ignore it
				}
			}
		}
	}


	/**
	 * Create a ContentType with a media-type string and parameters.
	 * 
	 * @param mediaTypeString
	 *            The media-type string.
	 * @param parameters
	 *            The parameters.
	 */
	public ContentType(String mediaTypeString, ContentTypeParameter... parameters)
	{
		this(mediaTypeString);

		if (parameters != null && parameters.length > 0)
		{
			if (this.parameters == null)
			{
				this.parameters = new HashMap(8);
			}
			// Explicit parameters replace parsed ones of the same name.
			for (ContentTypeParameter param : parameters)
			{
				this.parameters.put(param.name, param);
			}
		}
	}


	/**
	 * Returns a {@link ContentTypeParameter} that is labeled "charset" and holds the given value.
	 * 
	 * @param value
	 *            The charset for the parameter.
	 * @return A {@link ContentTypeParameter}.
	 */
	public static ContentTypeParameter charsetParameter(String value)
	{
		return new ContentTypeParameter("charset", value);
	}


	/**
	 * Returns the parameter with the given name (case doesn't matter).
	 * 
	 * @return The parameter or null if there is none.
	 */
	public final ContentTypeParameter getParameter(String name)
	{
		return parameters == null ? null : (ContentTypeParameter) parameters.get(name.toLowerCase(Locale.ENGLISH));
	}


	/**
	 * Returns the charset of this {@link ContentType}.
	 * 
	 * @return The charset or null if there is no charset (case doesn't matter).
	 */
	public final String getCharset()
	{
		if (parameters == null)
		{
			return null;
		}

		ContentTypeParameter p = (ContentTypeParameter) parameters.get("charset");
		if ((p == null))
		{
			// try lower-case
			p = (ContentTypeParameter) parameters.get("charset".toLowerCase(Locale.ENGLISH));
		}

		return p == null ? null : p.value;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object compareObject)
	{
		// Equality and hash use only the media type, case-sensitively. Parameters such as charset
		// are ignored.
		return compareObject instanceof ContentType && mediaType != null && mediaType.equals(((ContentType) compareObject).mediaType);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode()
	{
		return mediaType == null ? 0 : mediaType.hashCode();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder(String.valueOf(mediaType));
		if (parameters != null)
		{
			// HashMap order is unspecified, so parameter order can differ from the input. Values
			// are always written quoted.
			Iterator it = parameters.values().iterator();
			while (it.hasNext())
			{
				sb.append("; ");
				ContentTypeParameter param = (ContentTypeParameter) it.next();
				sb.append(param.name).append("=\"").append(param.value).append("\"");
			}
		}
		return sb.toString();
	}
}
