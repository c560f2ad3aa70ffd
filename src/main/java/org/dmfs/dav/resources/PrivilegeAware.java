package org.dmfs.dav.resources;

/**
 * A resource aware of its privileges.
 */
public interface PrivilegeAware
{

    /**
     * Implementations here return true when no privilege set is known.
     */
    public boolean supportsPrivilege(Privilege required);
}
