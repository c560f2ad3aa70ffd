package org.dmfs.dav;

import org.dmfs.properties.Property;

/**
 * Properties related to CalDAV managed attachments.
 */
public interface CalDavAttachmentProperties
{
    /**
     * The URL of the managed attachments server.
     */
    Property managedAttachmentsServerUrl = CalDavProperties.managedAttachmentsServerUrl;

    /**
     * The maximum size of an attachment.
     */
    Property maxAttachmentSize = CalDavProperties.maxAttachmentSize;

    /**
     * The maximum number of attachments per resource.
     */
    Property maxAttachmentsPerResource = CalDavProperties.maxAttachmentsPerResource;

}
