package org.dmfs.dav.resources;

/**
 * A resource aware of its sync-token, if present.
 */
public interface SyncTokenAware
{
    /**
     * May return null when the resource has no sync token.
     */
    public String getSyncToken();
}
