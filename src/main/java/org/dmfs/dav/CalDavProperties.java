package org.dmfs.dav;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ChildObjectBuilder;
import org.dmfs.xml.builder.NumberObjectBuilder;

/**
 * Properties in the CalDAV namespace related to managed attachments.
 */
public final class CalDavProperties
{
  /**
   * The URL of the managed attachments server.
   */
  static final ElementDescriptor managedAttachmentsServerUrl =
    ElementDescriptor.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "managed-attachments-server-URL"), new ChildObjectBuilder(
      DavElements.href));

  /**
   * The maximum size of an attachment.
   */
  static final ElementDescriptor maxAttachmentSize =
    ElementDescriptor.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "max-attachment-size"), NumberObjectBuilder.INTEGER);

  /**
   * The maximum number of attachments per resource.
   */
  static final ElementDescriptor maxAttachmentsPerResource =
    ElementDescriptor.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "max-attachments-per-resource"), NumberObjectBuilder.INTEGER);
}
