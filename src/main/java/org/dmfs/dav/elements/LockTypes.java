package org.dmfs.dav.elements;

import org.dmfs.xml.QualifiedName;

/**
 * Qualified names of DAV lock types.
 * 
 */
public final class LockTypes
{

	/**
	 * The QName for a write lock.
	 */
	public final static QualifiedName write = QualifiedName.get("DAV:", "write");

}
