/*
 * Declares an empty final class with no fields or methods.
 */
package org.dmfs.android.contactutils;

public final class ResourceIds
{
}
