package org.dmfs.dav;

import org.dmfs.xml.ElementDescriptor;

/**
 * Properties related to CalDAV managed attachments.
 */
public interface CalDavAttachmentProperties
{
    /**
     * The URL of the managed attachments server.
     */
    ElementDescriptor managedAttachmentsServerUrl = CalDavProperties.managedAttachmentsServerUrl;

    /**
     * The maximum size of an attachment.
     */
    ElementDescriptor maxAttachmentSize = CalDavProperties.maxAttachmentSize;

    /**
     * The maximum number of attachments per resource.
     */
    ElementDescriptor maxAttachmentsPerResource = CalDavProperties.maxAttachmentsPerResource;

}
