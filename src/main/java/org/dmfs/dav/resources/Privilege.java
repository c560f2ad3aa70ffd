/*
 * Enumerates privileges; resources turn underscores into hyphens to form DAV: names.
 */
package org.dmfs.dav.resources;

public enum Privilege
{
    write,
    write_content,
    write_properties,
    write_acl,
    read,
    read_current_user_privilege_set,
    read_free_busy,
    read_acl,
    unlock,
    bind,
    unbind,
    all

}
