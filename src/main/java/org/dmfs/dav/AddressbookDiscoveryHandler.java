/*
 * Turns each multistatus response of a PROPFIND into an address book entry when its resource type
 * marks both a collection and an address book, storing URL to display name in a map the caller
 * owns; getAddressbooks uses it for each home set it queries.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.util.Map;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.ResourceTypeProperty;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.log.Log2;

final class AddressbookDiscoveryHandler
  implements MultiStatusHandler
{
  final CardDavClient client;
  private final Map addressbooks;
  
  AddressbookDiscoveryHandler(CardDavClient client, Map addressbooks)
  {
    this.client = client;
    this.addressbooks = addressbooks;
  }
  
  @Override
  public final boolean handleResponse(DavMultiStatus response)
  {
    ResourceTypeProperty resourceType = (ResourceTypeProperty)response.getProperty("resourcetype");
    if (resourceType != null)
    {
      Log2.verbose("org.dmfs.dav.CardDav", "resourcetypes " + TextUtils.join(" ", resourceType.getTypes()));
      // A response needs one of the two collection forms plus one of the two address book types,
      // so a plain collection is skipped.
      if (((resourceType.hasType("DAV::collection")) || (resourceType.hasType(":collection"))) && ((resourceType.hasType("urn:ietf:params:xml:ns:carddav:addressbook")) || (resourceType.hasType("http://groupdav.org/:vcard-collection"))))
      {
        String displayName = null;
        TextProperty texProperty;
        if (response.getProperty("displayname") != null)
        {
          texProperty = (TextProperty)response.getProperty("displayname");
          displayName = texProperty.getValue();
          Log2.verbose("org.dmfs.dav.CardDav", "addressbook found " + displayName);
        }
        String url = response.getHref().toString();
        if (!url.endsWith("/")) {
          url = url + "/";
        }
        // without a display name use the last path segment
        if (TextUtils.isEmpty(displayName))
        {
          String href = response.getHref().getPath();
          int len = href.length();
          // Example: "/dav/books/work/" drops its final slash, leaving "work" after the last
          // slash; "/dav/books/work" gives the same.
          href = href.substring(0, len + (href.endsWith("/") ? -1 : 0));
          displayName = href.substring(href.lastIndexOf("/") + 1);
        }
        // The trailing slash added above keeps one key per collection, and a repeated URL keeps
        // the later name.
        this.addressbooks.put(url, displayName);
      }
    }
    return true;
  }
}
