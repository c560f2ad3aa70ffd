package org.dmfs.android.contactutils.model;

import java.util.Iterator;

/**
 * An iterator for rows.
 * 
 */
public interface RowIterator extends Iterator<Row[]>
{

}
