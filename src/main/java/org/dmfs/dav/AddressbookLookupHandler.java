/*
 * Records a response as an address book, URL to display name, in the caller's map when its
 * resource type marks both a collection and an address book; getAddressbooks uses it for the extra
 * depth-0 lookup of the base path when no address book found so far lies under it.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.util.Map;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.ResourceTypeProperty;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.log.Log2;

final class AddressbookLookupHandler
  implements MultiStatusHandler
{
  final CardDavClient client;
  private final Map addressbooks;
  
  AddressbookLookupHandler(CardDavClient client, Map addressbooks)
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
      // A response needs a collection type in one of two forms and one of two address book types.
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
          href = href.substring(0, len + (href.endsWith("/") ? -1 : 0));
          // Example: path "/carddav/home/" is cut to "/carddav/home", giving the name "home".
          displayName = href.substring(href.lastIndexOf("/") + 1);
        }
        // The key ends in "/" just as in the discovery handler, so the same href written by both
        // yields one entry.
        this.addressbooks.put(url, displayName);
      }
    }
    return true;
  }
}
