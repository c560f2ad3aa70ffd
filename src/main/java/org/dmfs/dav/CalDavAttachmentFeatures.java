package org.dmfs.dav;

import org.dmfs.xml.QualifiedName;

/**
 * CalDAV managed attachments feature names.
 */
public interface CalDavAttachmentFeatures
{
    /**
     * Managed attachments support.
     */
    QualifiedName calendarManagedAttachments = QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-managed-attachments");

    /**
     * Managed attachments support without recurrence.
     */
    QualifiedName calendarManagedAttachmentsNoRecurrence = QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-managed-attachments-no-recurrence");
}
