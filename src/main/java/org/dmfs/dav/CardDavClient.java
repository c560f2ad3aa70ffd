/*
 * Speaks CardDAV on top of DavClient in three stages. Discovery probes the server with
 * isCardDavServer and finds address books through principals, home sets or a list of candidate
 * paths in getAddressbooks. Sync picks sync-collection, a full sync-collection or a PROPFIND ETag
 * listing and fills the changed, modified and deleted URL sets that callers then iterate. Cards
 * are read through multiget, which caches parsed cards for fetchCard, or through single GETs; they
 * are written with conditional PUTs and removed with DELETE. getHeaderValue and
 * supportsAccessControl read the context left by isCardDavServer, so that probe has to run first.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.dmfs.dav.acl.AclPropertySets;
import org.dmfs.dav.elements.DavProperties;
import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.elements.Response;
import org.dmfs.dav.exceptions.AddressbookNotFoundException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavProtocolException;
import org.dmfs.dav.exceptions.DavStatusException;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.HrefListProperty;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.ResourceTypeProperty;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.dav.properties.CalendarProperties;
import org.dmfs.dav.reports.ReportSetProperties;
import org.dmfs.dav.requests.DeleteRequest;
import org.dmfs.dav.requests.PropfindRequest;
import org.dmfs.dav.requests.GetRequest;
import org.dmfs.dav.requests.HeadRequest;
import org.dmfs.dav.requests.MultigetRequest;
import org.dmfs.dav.requests.PutRequest;
import org.dmfs.dav.requests.ResponseContext;
import org.dmfs.dav.requests.SyncCollectionRequest;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.dav.sync.SyncTokenAlias;
import org.dmfs.davxml.MultiStatusParser;
import org.dmfs.dav.propfind.PropFindRequest;
import org.dmfs.http.HttpExecutor;
import org.dmfs.http.buffer.BufferingRequest;
import org.dmfs.http.error.HttpException;
import org.dmfs.http.error.NotFoundError;
import org.dmfs.http.error.RequestException;
import org.dmfs.http.error.TransportException;
import org.dmfs.http.error.UnauthorizedError;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.ETags;

public final class CardDavClient
  extends DavClient
{
  /**
   * Tried in this order when no principal is found; getAddressbooks puts a caller-supplied base
   * path in front, and the search stops at the first path that yields a home set.
   */
  protected static final String[] candidatePaths = { "/.well-known/carddav", "/SOGo/dav/", "/groupdav.php/", "/dav/", "/carddav/", "/principals/", "/", "/remote.php/carddav/", "/owncloud/remote.php/carddav/" };
  
  /**
   * Whether vCards are parsed with the flag that keeps deleted entries (128), for the contact sync and its vCard adapter.
   */
  public static boolean syncDeletions = false;
  
  /**
   * These three sets are filled by the response handlers during sync and read through the iterator
   * getters; listAllEtags, syncCollection and reset empty all three before use.
   */
  Set changedUrls = new HashSet();
  Set deletedUrls = new HashSet();
  Set modifiedUrls = new HashSet();
  
  Map etags = new HashMap();
  
  /**
   * Set by isCardDavServer and null until it runs; getHeaderValue and supportsAccessControl read
   * it.
   */
  private ResponseContext responseContext;
  
  /**
   * Created by whichever of fetchCard or VCardFetchHandler parses first, then reused by both
   * through setInput.
   */
  MimeDirParser vCardParser = null;
  /**
   * Filled by VCardFetchHandler during multiget, keyed by href string, and drained entry by entry
   * by fetchCard.
   */
  Map parsedCards = new HashMap();
  
  /**
   * True after a sync that listed everything, which makes isIncremental false even while
   * incremental is set.
   */
  private boolean fullSync = false;
  
  boolean syncFinished = false;
  
  /**
   * Sent with every sync-collection request; sync sets it to 0 when a limited request is refused.
   */
  private int resultLimit = 0;
  
  public final boolean isIncremental()
  {
    return (this.incremental) && (!this.fullSync);
  }
  
  /**
   * Uploads the card with a conditional PUT and returns its ETag, taken from the PUT response,
   * else a HEAD, else a GET. asNew sends If-None-Match; otherwise If-Match carries the given etag,
   * so the server can refuse the write when its copy has a different ETag.
   */
  private String putCard(String uid, String etag, MimeDirEntity card, boolean asNew)
    throws IOException, DavException, DavProtocolException
  {
    PutRequest putRequest = new PutRequest(this.baseUri.resolve(uid));
    putRequest.setEntity(new AttachmentEntity(card));
    putRequest.setContentType("text/vcard; charset=utf-8");
    if (asNew) {
      putRequest.setIfNoneMatch();
    } else {
      putRequest.setIfMatch(etag);
    }
    if (execute(putRequest)) {
      etag = putRequest.getEtag();
      String location = putRequest.getLocation();
      if (location != null) {
        // A Location header replaces uid, so the HEAD and GET below address the resource where the
        // server stored it.
        uid = location;
      }
      // no usable ETag in the PUT response, ask for it with a HEAD request
      if (TextUtils.equals("no etag returned", etag) || TextUtils.isEmpty(etag)) {
        HeadRequest headRequest = new HeadRequest(this.baseUri.resolve(uid));
        if (execute(headRequest))
        {
          etag = headRequest.getEtag();
          if (TextUtils.isEmpty(etag))
          {
            Log2.verbose("org.dmfs.dav.CardDav", "could not get valid eTag!");
            // A successful HEAD without an ETag yields the fixed value "1", which fails the check
            // below, so no GET follows.
            etag = "1";
          }
        }
      }
      // still no usable ETag, fall back to a GET request
      if (TextUtils.equals("no etag returned", etag) || TextUtils.equals("no etag returned by david webbox", etag) || TextUtils.isEmpty(etag))
      {
        GetRequest getRequest = new GetRequest(this.baseUri.resolve(uid));
        if (execute(getRequest))
        {
          HttpEntity entity = getRequest.getEntity();
          if (entity != null) {
            // The body is consumed so the connection is released; only the GET's ETag is returned,
            // even when it is empty.
            entity.consumeContent();
          }
          return getRequest.getEtag();
        }
      }
    }
    else
    {
      // Any PUT that execute reports as unsuccessful ends here, with the status code and the card
      // text in the message.
      throw new IOException("Error " + putRequest.getStatusCode() + " during upload of \n" + card.toString());
    }
    return etag;
  }
  
  /**
   * Returns the first value of the named header from the last isCardDavServer probe, or null
   * before any probe.
   */
  public final String getHeaderValue(String name)
  {
    String ret = null;
    if (this.responseContext != null)
    {
      Header[] headers = this.responseContext.getResponseHeaders(name);
      if (headers.length != 0) {
        ret = headers[0].getValue();
      }
    }
    return ret;
  }
  
  public final String updateCard(String uid, String etag, MimeDirEntity card)
    throws IOException, DavException, DavProtocolException
  {
    return putCard(uid, etag, card, false);
  }
  
  public final String createCard(String uid, MimeDirEntity card)
    throws IOException, DavException, DavProtocolException
  {
    return putCard(uid, null, card, true);
  }
  
  /**
   * A null or empty list does nothing and keeps earlier cached cards. Otherwise the cache is
   * cleared first, so only this call's cards remain for fetchCard. Errors are printed and
   * swallowed, which leaves missing cards out of the cache, and fetchCard then GETs those one by
   * one.
   */
  public final void multiget(List hrefs)
  {
    if ((hrefs == null) || (hrefs.size() == 0)) {
      return;
    }
    Log2.verbose("org.dmfs.dav.CardDav", "multiget called");
    this.parsedCards.clear();
    MultigetRequest request = new MultigetRequest(this.baseUri);
    request.addProperty(DavProperty.create("getetag"));
    request.addProperty(DavProperty.create("address-data", "urn:ietf:params:xml:ns:carddav"));
    request.setHrefs(hrefs);
    request.setHandler(new VCardFetchHandler(this));
    try {
      execute(request);
    }
    catch (ClientProtocolException e1)
    {
      e1.printStackTrace();
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
    catch (DavException e)
    {
      e.printStackTrace();
    }
    catch (DavProtocolException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * PROPFINDs resourcetype and displayname on uid with a trailing slash, feeding each response to
   * handler; returns the responses, or null when execute reports failure. Callers here rely on the
   * handler, not on the return value.
   */
  private Iterator propfind(String uid, int depth, MultiStatusHandler handler)
    throws IOException, DavException, DavProtocolException
  {
    if (!uid.endsWith("/")) {
      uid = uid + "/";
    }
    PropfindRequest request = new PropfindRequest(this.baseUri.resolve(uid));
    request.setDepth(depth);
    request.addProperty((ResourceTypeProperty)DavProperty.create(ResourceTypeProperty.propertyName(), "DAV:"));
    request.addProperty((TextProperty)DavProperty.create("displayname"));
    request.setHandler(handler);
    if (execute(request)) {
      return request.getResponses();
    }
    return null;
  }
  
  /**
   * Accepts the server when the probe succeeds and either an address book class comes with class 1
   * and PROPFIND allowed, or classes 1, 2, calendar-access and calendar-schedule come with a base
   * path containing two specific segments, or the raw path has the exact four-segment form of the
   * pattern.
   */
  public final boolean isCardDavServer()
    throws IOException, DavException, DavProtocolException
  {
    this.responseContext = new ResponseContext(this.baseUri);
    boolean success = execute(this.responseContext);
    if (success && this.responseContext.hasNoDavHeaders())
    {
      Log2.info("org.dmfs.dav.CardDav", "no DAV headers found - checking for Zimbra 'shared resources bug'");
      String path = this.baseUri.getRawPath();
      // Only paths with at least two slashes have a parent to try: "/dav/user/" has slashes at 0
      // and 9 and moves the probe to "/dav/", while "/" stays as it is. The parent's context
      // replaces the first one for the checks below and for later header lookups.
      if ((path != null) && (path.indexOf("/") != path.lastIndexOf("/")))
      {
        URI parentUri = this.baseUri.resolve("..");
        this.responseContext = new ResponseContext(parentUri);
        success = execute(this.responseContext);
        if (success) {
          Log2.info("org.dmfs.dav.CardDav", "Workaround for Zimbra 'shared resources bug' triggered!");
        }
      }
    }
    return success && (((this.responseContext.hasDavClass("addressbook") || (this.responseContext.hasDavClass("addressbook-access"))) && (this.responseContext.hasDavClass("1")) && (this.responseContext.allowsMethod("PROPFIND"))) || ((this.responseContext.hasDavClass("1")) && (this.responseContext.hasDavClass("2")) && (this.responseContext.hasDavClass("calendar-access")) && (this.responseContext.hasDavClass("calendar-schedule")) && (this.baseUri.getPath().contains("/SOGo/dav/")) && (this.baseUri.getPath().contains("/Contacts/"))) || ((this.baseUri.getRawPath().matches("^/SOGo/dav/[^/]+/Contacts/[^/]+/$"))));
  }
  
  /**
   * Returns a map from address book URL, ending in "/", to display name. With no home set found,
   * the base path itself is read at depth 0 and counts only if it is an address book; otherwise
   * every home set is read at depth 1 so that its children are listed.
   */
  public final Map getAddressbooks(String basePath)
    throws IOException, DavException, DavProtocolException
  {
    ArrayList candidates = new ArrayList(Arrays.asList(candidatePaths));
    if (!TextUtils.isEmpty(basePath)) {
      candidates.add(0, basePath.endsWith("/") ? basePath : basePath + "/");
    }
    Set homeSets = discoverAddressbookHomeSets(candidates);
    Map addressbooks = null;
    int depth = 0;
    if (homeSets != null)
    {
      addressbooks = new HashMap();
      if (homeSets.size() == 0)
      {
        depth = 0;
        homeSets.add(basePath);
      }
      else
      {
        depth = 1;
      }
      Iterator it = homeSets.iterator();
      while (it.hasNext())
      {
        String homeSet = (String)it.next();
        Log2.verbose("org.dmfs.dav.CardDav", "Addressbookhomeset " + homeSet);
        propfind(homeSet, depth, new AddressbookDiscoveryHandler(this, addressbooks));
      }
      // look at the base path itself if none of the address books found is below it
      boolean fallback = true;
      Iterator it2 = addressbooks.keySet().iterator();
      while (it2.hasNext())
      {
        try
        {
          // Example: basePath "/dav/" and a key whose raw path is "/dav/books/a/" turn fallback
          // off. An empty map keeps it on, and a key that does not parse turns it off.
          fallback = (!new URI((String)it2.next()).getRawPath().startsWith(basePath)) && (fallback);
          if (!fallback) {
            break;
          }
        }
        catch (URISyntaxException e)
        {
          fallback = false;
          break;
        }
      }
      if (fallback)
      {
        Log2.info("org.dmfs.dav.CardDav", "additionally looking for address book in " + basePath);
        try
        {
          // Failures of this extra lookup are ignored, so the address books already found are
          // still returned.
          propfind(basePath, 0, new AddressbookLookupHandler(this, addressbooks));
        }
        catch (Exception e) {}
      }
    }
    return addressbooks;
  }
  
  public final boolean supportsAccessControl()
  {
    return this.responseContext.hasDavClass("access-control");
  }
  
  /**
   * A null or empty allowedUrls accepts every URL; otherwise only the listed URLs count.
   */
  @Override
  public final boolean isPrincipal(String url)
  {
    return (this.allowedUrls == null) || (this.allowedUrls.size() == 0) || (this.allowedUrls.contains(url));
  }
  
  private Set allowedUrls = null;
  
  /**
   * Full listing: a depth-1 PROPFIND of getetag and getcontenttype, handled by EtagListHandler. A
   * failure is thrown tagged "PROPFIND", which sync retries only for codes of 500 and above.
   */
  private void listAllEtags()
    throws IOException, DavException, DavProtocolException, DavStatusException
  {
    this.changedUrls.clear();
    this.deletedUrls.clear();
    this.modifiedUrls.clear();
    PropfindRequest request = new PropfindRequest(this.baseUri);
    request.setDepth(1);
    request.addProperty(DavProperty.create("getetag"));
    request.addProperty(DavProperty.create("getcontenttype"));
    // For hosts ending in this domain, an extra property named with the current time makes every
    // request body different.
    if (this.baseUri.getHost().endsWith("yahoo.com")) {
      request.addProperty(DavProperty.create("cache-void-" + System.currentTimeMillis(), "org.dmfs"));
    }
    request.setHandler(new EtagListHandler(this));
    if (execute(request)) {
      Log2.verbose("org.dmfs.dav.CardDav", "received " + this.changedUrls.size() + " items");
    } else {
      throw new DavStatusException(request.getStatusCode(), "PROPFIND", request.getBody());
    }
  }
  
  private boolean incremental = false;
  
  public CardDavClient(String baseUrl)
  {
    super(baseUrl);
    setUserAgent("CardDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
  }
  
  /**
   * When findPrincipals yields principals, each one is queried and all home sets are merged,
   * skipping principals that give no response. Otherwise the candidates are tried in order until
   * one returns a set. Returns an empty set when nothing is found.
   */
  private Set discoverAddressbookHomeSets(List candidates)
    throws IOException, DavException, DavProtocolException
  {
    Set homeSets = new HashSet();
    
    Set principals = findPrincipals(candidates);
    Iterator i;
    if ((principals != null) && (principals.size() > 0))
    {
      i = principals.iterator();
      while (i.hasNext())
      {
        String principal = (String)i.next();
        try
        {
          Set addressbookSet = discoverAddressbooks(principal);
          if (addressbookSet != null) {
            homeSets.addAll(addressbookSet);
          }
        }
        catch (NoHttpResponseException e)
        {
          Log2.error("org.dmfs.dav.CardDav", "no response during getAddressbookHomeSet");
        }
      }
      return homeSets;
    }
    if (candidates == null) {
      candidates = Arrays.asList(candidatePaths);
    }
    // no principals found, probe the candidate paths until one of them works
    i = candidates.iterator();
    while (i.hasNext())
    {
      String candidate = (String)i.next();
      Log2.verbose("org.dmfs.dav.CardDav", " getAddressBook from " + candidate);
      try
      {
        Set addressbookSet = discoverAddressbooks(candidate);
        if (addressbookSet != null)
        {
          homeSets.addAll(addressbookSet);
          
          break;
        }
      }
      catch (NoHttpResponseException localNoHttpResponseException) {}catch (DavException localDavException) {}
    }
    return homeSets;
  }
  
  /**
   * Depth-0 PROPFIND on uid for the CardDAV href-list property, with HomeSetCollector gathering
   * the hrefs. Returns null on failure and also when no href came back, and the candidate loop
   * then moves on to the next path.
   */
  private Set discoverAddressbooks(String uid)
    throws IOException, DavException, DavProtocolException
  {
    if (!uid.endsWith("/")) {
      uid = uid + "/";
    }
    PropfindRequest request = new PropfindRequest(this.baseUri.resolve(uid));
    Log2.verbose("org.dmfs.dav.CardDav", "get addressbooks " + uid);
    request.setDepth(0);
    Set homeSets = new HashSet();
    request.addProperty((HrefListProperty)DavProperty.create(HrefListProperty.propertyName(), "urn:ietf:params:xml:ns:carddav"));
    request.setHandler(new HomeSetCollector(this, homeSets));
    if (execute(request)) {
      return homeSets.size() > 0 ? homeSets : null;
    }
    return null;
  }
  
  /**
   * sync treats an empty token as a full sync. A failure is thrown tagged "sync-collection", the
   * method name sync matches when it chooses a fallback.
   */
  private void syncCollection(String syncToken)
    throws IOException, DavException, DavProtocolException, DavStatusException
  {
    this.changedUrls.clear();
    this.deletedUrls.clear();
    this.modifiedUrls.clear();
    SyncCollectionRequest request = new SyncCollectionRequest(this.baseUri);
    request.setSyncLevel();
    request.setSyncToken(syncToken);
    request.setLimit(this.resultLimit);
    request.addProperty(DavProperty.create("getetag"));
    request.addProperty(DavProperty.create("getcontenttype"));
    request.setHandler(new SyncCollectionHandler(this, syncToken));
    if (execute(request))
    {
      Log2.verbose("org.dmfs.dav.CardDav", "sync-token: " + request.getSyncToken());
      // The new sync token is kept in newSyncToken. The refused-connection fallback in sync()
      // sets it to null.
      this.newSyncToken = request.getSyncToken();
      Log2.verbose("org.dmfs.dav.CardDav", "received " + this.deletedUrls.size() + " deletes and  " + (this.changedUrls.size() + this.modifiedUrls.size()) + " updates");
    }
    else
    {
      throw new DavStatusException(request.getStatusCode(), "sync-collection", request.getBody());
    }
  }
  
  public final boolean isSyncFinished()
  {
    return this.syncFinished;
  }
  
  public final Iterator getDeletedUrls()
  {
    return this.deletedUrls.iterator();
  }
  
  /**
   * Serves a card from the multiget cache and removes it, so each cached card is returned once;
   * otherwise it GETs url and parses one vCard. Returns null on a failed GET, an empty parse or a
   * parse error, consuming any body first.
   */
  public final VCard fetchCard(String url)
    throws IOException, DavException, DavProtocolException
  {
    if (this.parsedCards.containsKey(url)) {
      return (VCard)this.parsedCards.remove(url);
    }
    GetRequest getRequest = new GetRequest(this.baseUri.resolve(url));
    boolean success = execute(getRequest);
    getRequest.getStatusCode();
    if (success) {
      try
      {
        // The flags are 0x1f, plus 128 when syncDeletions is set, the same as in
        // VCardFetchHandler.
        int flags = 128;
        if (this.vCardParser == null) {
          this.vCardParser = new MimeDirParser(getRequest.getContent(), "UTF-8", 0x1f | (syncDeletions ? 128 : 0));
        } else {
          this.vCardParser.setInput(getRequest.getContent());
        }
        VCard card = (VCard)EntityFactory.readEntity(this.vCardParser, 0x1f | (syncDeletions ? flags : 0));
        if (card != null)
        {
          card.setEtag(ETags.normalize(getRequest.getEtag()));
          getRequest.getEntity().consumeContent();
          return card;
        }
      }
      catch (Exception e)
      {
        Log2.verbose("org.dmfs.dav.CardDav", e.getMessage());
        e.printStackTrace();
      }
    }
    if (getRequest.getEntity() != null) {
      getRequest.getEntity().consumeContent();
    }
    return null;
  }
  
  public final String getCachedEtag(String url)
  {
    return (String)this.etags.get(url);
  }
  
  public final Iterator getChangedUrls()
  {
    return this.changedUrls.iterator();
  }
  
  public final Iterator getModifiedUrls()
  {
    return this.modifiedUrls.iterator();
  }
  
  /**
   * A non-null token uses sync-collection, and an empty token counts as a full sync; a null token
   * uses the ETag listing. Status failures that no fallback absorbs reach the retry check, which
   * retries only codes of 500 and above, for five attempts in all: five 503 answers bring retries
   * from 5 down to 0, and the fifth is thrown.
   */
  public final void sync(String syncToken)
    throws IOException, DavException, DavProtocolException, DavStatusException
  {
    int retries = 5;
    for (;;)
    {
      DavStatusException error;
      if (syncToken != null)
      {
        try
        {
          Log2.verbose("org.dmfs.dav.CardDav", "using sync-collection");
          syncCollection(syncToken);
          this.fullSync = TextUtils.isEmpty(syncToken);
          this.incremental = (!this.fullSync);
          return;
        }
        catch (DavStatusException e)
        {
          try
          {
            // A rejected non-empty token (400, 412, or 403 without the limit message) leads to a
            // fresh sync-collection without a token.
            if ((!TextUtils.isEmpty(syncToken)) && (((e.statusCode == 403) && ((e.getMessage() == null) || (!e.getMessage().contains("number-of-matches-within-limits")))) || (e.statusCode == 412) || (e.statusCode == 400)) && ("sync-collection".equals(e.method)))
            {
              Log2.verbose("org.dmfs.dav.CardDav", "sync-collection failed: trying initial sync");
              syncCollection(null);
              this.fullSync = true;
              this.incremental = false;
              return;
            }
            // A 507 or 403 on a limited request is repeated once without a limit. Any other status
            // is thrown here, caught just below and passed to the retry check.
            if ((this.resultLimit <= 0) || ((e.statusCode != 507) && (e.statusCode != 403)) || (!"sync-collection".equals(e.method))) {
              throw e;
            }
            Log2.verbose("org.dmfs.dav.CardDav", "sync-collection failed with insufficient storage space, trying again without limit");
            this.resultLimit = 0;
            syncCollection(syncToken);
            this.fullSync = TextUtils.isEmpty(syncToken);
            this.incremental = (!this.fullSync);
            return;
          }
          catch (DavStatusException e2)
          {
            error = e2;
          }
        }
        catch (HttpHostConnectException e)
        {
          try
          {
            Throwable cause = e.getCause();
            // Only a refused connection falls back to the ETag listing; any other connection
            // failure reaches the caller unchanged.
            if ((cause == null) || (!(cause instanceof ConnectException)) || (cause.getMessage() == null) || (!cause.getMessage().contains("ECONNREFUSED"))) {
              throw e;
            }
            Log2.verbose("org.dmfs.dav.CardDav", "sync-collection refused - falling back to full sync");
            listAllEtags();
            this.fullSync = true;
            this.newSyncToken = null;
            this.incremental = false;
            return;
          }
          catch (DavStatusException e2)
          {
            error = e2;
          }
        }
      }
      else
      {
        try
        {
          Log2.verbose("org.dmfs.dav.CardDav", "sync-collection not supported - falling back to full sync");
          listAllEtags();
          this.incremental = false;
          return;
        }
        catch (DavStatusException e)
        {
          error = e;
        }
      }
      // retry on server errors only
      if ((--retries <= 0) || (error.statusCode < 500)) {
        throw error;
      }
      Log2.errorWithThrowable("org.dmfs.dav.CardDav", "Server error, retrying " + retries + "times", error);
    }
  }
  
  public final String resolveUrl(String url)
  {
    return this.baseUri.resolve(url).toString();
  }
  
  /**
   * PROPFINDs the collection's own properties at depth zero and wraps the first response.
   * Not-found and authorization errors map to their own exceptions, and request and transport
   * errors to ClientProtocolException. Other HTTP errors are retried at once, four requests in
   * all: the counter is tested before it drops, going 3, 2, 1, and 0 throws.
   */
  public final CardDavAddressbookResource getAddressbookInfo()
    throws IOException, DavException, AddressbookNotFoundException, DavStatusException
  {
    PropFindRequest propFindRequest = new PropFindRequest(this.davSession, Depth.zero);
    propFindRequest.addProperties(DavProperties.displayName);
    
    propFindRequest.addProperties(SyncTokenAlias.syncTokenAliasProperty);
    
    propFindRequest.addProperties(ReportSetProperties.supportedReportSet);
    
    propFindRequest.addProperties(CalendarProperties.ctag);
    
    propFindRequest.addProperties(AclPropertySets.currentUserPrivilegeSet);
    if (this.baseUri.getHost().endsWith("yahoo.com")) {
      propFindRequest.addProperties(org.dmfs.xml.ElementDescriptor.create(org.dmfs.xml.QualifiedName.get("http://dmfs.org/ns/", "cache-void-" + System.currentTimeMillis()), org.dmfs.xml.builder.StringObjectBuilder.INSTANCE));
    }
    HttpExecutor exec = new HttpExecutor(this.httpClient);
    int maxRateLimitRetries = 3;
    
    while (true) {
      try
      {
        MultiStatusParser parser = (MultiStatusParser)exec.execute(this.baseUri, new BufferingRequest(propFindRequest));
        if (!parser.hasResult()) {
          throw new ClientProtocolException("no reponses in server response");
        }
        Response response = parser.readResponse();
        parser.readMultiStatus();
        return new CardDavAddressbookResource(response);
      }
      catch (RequestException e)
      {
        throw new ClientProtocolException("can't get addressbook info", e);
      }
      catch (TransportException e)
      {
        throw new ClientProtocolException("can't get addressbook info", e);
      }
      catch (NotFoundError e)
      {
        throw new AddressbookNotFoundException("addressbook at " + this.baseUri + " not found");
      }
      catch (UnauthorizedError e)
      {
        throw new UnauthorizedException("authorization failed", e);
      }
      catch (HttpException e)
      {
        if (maxRateLimitRetries-- == 0) {
          throw new DavStatusException(e.getStatusCode(), "get addressbook info", e.getMessage());
        }
      }
    }
  }
  
  /**
   * Afterwards isIncremental returns true until the next sync decides otherwise.
   */
  public final void reset()
  {
    this.changedUrls.clear();
    this.deletedUrls.clear();
    this.modifiedUrls.clear();
    this.fullSync = false;
    this.incremental = true;
  }
  
  /**
   * A null or empty uid sends nothing, and the outcome of the DELETE is not returned.
   */
  public final void deleteCard(String uid)
    throws IOException, DavException, DavProtocolException
  {
    if (!TextUtils.isEmpty(uid)) {
      execute(new DeleteRequest(this.baseUri.resolve(uid)));
    }
  }
}
