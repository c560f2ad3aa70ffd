package org.dmfs.android.contactutils.model;

/**
 * A row of values.
 * 
 */
public interface Row
{

}
