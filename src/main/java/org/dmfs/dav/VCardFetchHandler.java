/*
 * Parses the address data of each multiget response into a VCard and stores it in the client's
 * parsedCards under the response href, where fetchCard takes it instead of sending a GET.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.exceptions.MimeDirParserException;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.ETags;

final class VCardFetchHandler
  implements MultiStatusHandler
{
  final CardDavClient client;
  
  VCardFetchHandler(CardDavClient client)
  {
    this.client = client;
  }
  
  @Override
  public final boolean handleResponse(DavMultiStatus response)
  {
    try
    {
      TextProperty addressData = (TextProperty)response.getProperty("address-data", "urn:ietf:params:xml:ns:carddav");
      
      TextProperty eTag = (TextProperty)response.getProperty("getetag");
      // Skipped: responses lacking an ETag or address data, responses whose ETag status is neither
      // 200 nor 0, and hrefs ending in "/".
      if ((eTag == null) || (addressData == null) || (addressData.isEmpty()) || ((eTag.getStatus() != 200) && (eTag.getStatus() != 0)) || (response.getHref().toString().endsWith("/"))) {
        response.release();
        return true;
      }
      ByteArrayInputStream is = new ByteArrayInputStream(addressData.getValue().getBytes());
      // The parser and its flags are shared with fetchCard, so both read vCards the same way.
      if (this.client.vCardParser == null) {
        this.client.vCardParser = new MimeDirParser(is, "UTF-8", 0x1f | (CardDavClient.syncDeletions ? 128 : 0));
      } else {
        this.client.vCardParser.setInput(is);
      }
      VCard card = (VCard)EntityFactory.readEntity(this.client.vCardParser, 0x1f | (CardDavClient.syncDeletions ? 128 : 0));
      if (card != null)
      {
        String value = eTag.getValue();
        // An empty ETag leaves the card's ETag unset.
        if (!TextUtils.isEmpty(value)) {
          card.setEtag(ETags.normalize(value));
        }
        this.client.parsedCards.put(response.getHref().toString(), card);
      }
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
    }
    catch (MimeDirParserException e)
    {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // Parse errors are only printed and the card stays out of the cache; the response is released
    // on every path.
    response.release();
    return true;
  }
}
