/*
 * Declares an empty final class with no fields or methods.
 */
package org.dmfs.dav.properties;

public final class EmptyProperties
{
}
