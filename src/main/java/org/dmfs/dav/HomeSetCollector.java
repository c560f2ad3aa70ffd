/*
 * Gathers home set URLs for discoverAddressbooks: from each response, every property that is an
 * href list adds all its hrefs to the caller's set, where repeats collapse.
 */
package org.dmfs.dav;

import java.util.Iterator;
import java.util.Set;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.HrefListProperty;
import org.dmfs.dav.multistatus.MultiStatusHandler;

final class HomeSetCollector
  implements MultiStatusHandler
{
  final CardDavClient client;
  private final Set homeSets;
  
  HomeSetCollector(CardDavClient client, Set homeSets)
  {
    this.client = client;
    this.homeSets = homeSets;
  }
  
  @Override
  public final boolean handleResponse(DavMultiStatus response)
  {
    Iterator it = response.getProperties();
    while (it.hasNext())
    {
      DavProperty property = (DavProperty)it.next();
      if ((property instanceof HrefListProperty))
      {
        HrefListProperty hrefListProperty = (HrefListProperty)property;
        // An empty set after the request makes discoverAddressbooks return null.
        this.homeSets.addAll(hrefListProperty.getHrefs());
      }
    }
    return true;
  }
}
