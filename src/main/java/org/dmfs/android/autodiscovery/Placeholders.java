/*
 * Declares an empty final class with no members and no behaviour.
 */
package org.dmfs.android.autodiscovery;

public final class Placeholders
{
}
