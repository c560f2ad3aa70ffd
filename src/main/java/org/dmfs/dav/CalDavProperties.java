package org.dmfs.dav;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.properties.Property;
import org.dmfs.properties.QualifiedName;
import org.dmfs.properties.converters.ChildElementConverter;
import org.dmfs.properties.converters.IntegerConverter;

/**
 * Properties in the CalDAV namespace related to managed attachments.
 */
public final class CalDavProperties
{
  /**
   * The URL of the managed attachments server.
   */
  static final Property managedAttachmentsServerUrl =
    Property.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "managed-attachments-server-URL"), new ChildElementConverter(
      DavElements.href));

  /**
   * The maximum size of an attachment.
   */
  static final Property maxAttachmentSize =
    Property.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "max-attachment-size"), IntegerConverter.INSTANCE);

  /**
   * The maximum number of attachments per resource.
   */
  static final Property maxAttachmentsPerResource =
    Property.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "max-attachments-per-resource"), IntegerConverter.INSTANCE);
}
