/*
 * Holds one propstat: the property map, the numeric status, an optional error and an optional
 * description. A status of -1 means none has been set yet.
 */
package org.dmfs.dav.elements;

import java.util.Map;

import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.parser.Recyclable;

public final class PropStat implements Recyclable
{
	Map props;
	int status = -1;
	ErrorElement error;
	String responseDescription;

	public static final ObjectBuilder SERIALIZER = new PropStatHandler();

	@Override
	public void recycle()
	{
		status = -1;
		if (props != null)
		{
			props.clear();
		}
		error = null;
		responseDescription = null;
	}
}
