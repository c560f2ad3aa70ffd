package org.dmfs.dav.elements;

import org.dmfs.xml.QualifiedName;

/**
 * Qualified names of DAV lock scopes.
 * 
 */
public final class LockScopes
{

	/**
	 * The qualified name of an exclusive lock scope.
	 */
	public final static QualifiedName exclusive = QualifiedName.get("DAV:", "exclusive");

	/**
	 * The qualified name of a shared lock scope.
	 */
	public final static QualifiedName shared = QualifiedName.get("DAV:", "shared");

}
