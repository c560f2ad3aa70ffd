package org.dmfs.dav.caldav.filter;

/**
 * Base class for all filter types that are contained in a <code>comp-filter</code> element.
 * 
 */
public abstract class FilterItem extends Filter
{
}
