/*
 * Declares an empty final class with no fields or methods.
 */
package org.dmfs.dav.addmember;

public final class EmptyAddMember
{
}
