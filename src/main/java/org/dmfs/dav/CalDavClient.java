/*
 * Talks CalDAV to a server for a sync engine. It checks that the base URI advertises calendar
 * support, discovers calendar collections from principals, home sets and a list of common paths,
 * and loads one collection's properties. During sync it runs sync-collection, calendar-query or
 * PROPFIND, and clears the shared changed, deleted and missing URL sets before each attempt.
 * multiget prefetches bodies into a map that downloadCalendar drains before it falls back to GET.
 * Uploads use PUT or an add-member POST and return etags, with a dummy etag put in when the server
 * sends none. getCalendars must run before scanCollection, because it creates the resource-id set
 * that scanCollection reads.
 */
package org.dmfs.dav;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.sync.IgnoredItemListener;
import org.dmfs.calendar.CalendarResourceHolder;
import org.dmfs.dav.acl.AclPropertySets;
import org.dmfs.dav.addmember.AddMemberProperties;
import org.dmfs.dav.caldav.CalDavPropertyAliases;
import org.dmfs.dav.elements.DavProperties;
import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.elements.Response;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavStatusException;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.exceptions.UnexpectedStatusException;
import org.dmfs.dav.requests.CalendarQueryRequest;
import org.dmfs.dav.requests.DavRequest;
import org.dmfs.dav.requests.DeleteRequest;
import org.dmfs.dav.requests.GetRequest;
import org.dmfs.dav.requests.MultigetRequest;
import org.dmfs.dav.requests.PostRequest;
import org.dmfs.dav.requests.PropfindRequest;
import org.dmfs.dav.requests.PutRequest;
import org.dmfs.dav.requests.ResponseContext;
import org.dmfs.dav.requests.SyncCollectionRequest;
import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.CalendarHomeSet;
import org.dmfs.dav.multistatus.CalendarProxyReadFor;
import org.dmfs.dav.multistatus.CalendarProxyWriteFor;
import org.dmfs.dav.multistatus.CalendarUserAddressSet;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.MultiValueProperty;
import org.dmfs.dav.multistatus.NamedProperty;
import org.dmfs.dav.multistatus.PrivilegeProperty;
import org.dmfs.dav.multistatus.ResourceTypeProperty;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.dav.properties.CalendarProperties;
import org.dmfs.dav.query.CalendarFilter;
import org.dmfs.dav.query.CompFilter;
import org.dmfs.dav.query.TimeRange;
import org.dmfs.dav.reports.ReportSetProperties;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.sync.SyncTokenAlias;
import org.dmfs.http.buffer.BufferingRequest;
import org.dmfs.http.error.HttpException;
import org.dmfs.http.error.NotFoundError;
import org.dmfs.http.error.RequestException;
import org.dmfs.http.error.TransportException;
import org.dmfs.http.error.UnauthorizedError;
import org.dmfs.http.HttpExecutor;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.sync.SyncException;
import org.dmfs.util.ETags;
import org.dmfs.webcal.WebCalResource;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.davxml.MultiStatusParser;
import org.dmfs.davxml.ParserProvider;
import org.dmfs.dav.propfind.PropFindRequest;

public class CalDavClient extends DavClient {
	private static final String TAG = "org.dmfs.dav.CalDav";

	/**
	 * Stored in place of an etag when a successful upload returns none, or returns one of two
	 * known placeholder strings. dummyEtagUsed is set at the same time, so hasDummyEtag can report
	 * it.
	 */
	private static final String DUMMY_ETAG = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";

	/**
	 * Registered once at class load with a string builder, so the PROPFIND in loadCalendarResource
	 * can request and parse the source property.
	 */
	public final static ElementDescriptor sourceProperty = ElementDescriptor.register(QualifiedName.get("http://calendarserver.org/ns/", "source"),
		StringObjectBuilder.INSTANCE);
	public final static ElementDescriptor refreshRateProperty = ElementDescriptor.register(QualifiedName.get("http://apple.com/ns/ical/", "refreshrate"),
		StringObjectBuilder.INSTANCE);

	/**
	 * Fallback paths that discoverCalendars tries in order when no principal is found.
	 * getCalendars copies this list and puts the preferred URL in front, and the fallback loop
	 * stops at the first path that gives a non-null home-set result.
	 */
	protected static final String[] WELL_KNOWN_PATHS = new String[] { "/.well-known/caldav",
			"/SOGo/dav/",
			"/groupdav.php/",
			"/dav/",
			"/caldav/",
			"/principals/",
			"/",
			"/remote.php/caldav/",
			"/owncloud/remote.php/caldav/"
	};
	/**
	 * Null in the two constructors without a Context. scanCollection then skips subscribed
	 * collections instead of turning them into WebCal resources.
	 */
	private final Context androidContext;

	/**
	 * Told by skipWrongComponent about items that lack the component being synced. It may stay
	 * null, and then nothing is reported.
	 */
	IgnoredItemListener listener;

	Set calendarHomeSets = null;

	/**
	 * URL sets for the current sync. Every sync attempt clears all three before it sends its
	 * request, and resetSyncState clears them too.
	 */
	Set deletedUrls = new HashSet();
	Set changedUrls = new HashSet();
	Set missingUrls = new HashSet();

	/**
	 * Read by getEtagFor; an href with no entry gives null.
	 */
	Map etagsByUrl = new HashMap();

	/**
	 * Set by sync to VTodo or VEvent. It stays null before the first sync, and while it is null
	 * skipWrongComponent reports nothing.
	 */
	private Class componentClass;
	/**
	 * Created on the first GET in downloadCalendar and reused for later downloads by resetting its
	 * input.
	 */
	MimeDirParser mimeParser = null;
	/**
	 * Wraps a DavRequestHandler; loadCalendarResource passes it to PropFindRequest.
	 */
	private final ParserProvider connector;

	/**
	 * Keyed by href and filled through the multiget callback. downloadCalendar removes an entry
	 * when it hands it out, so each prefetched body is served once, and multiget clears whatever
	 * is left.
	 */
	Map prefetchedCalendars = new HashMap();
	/**
	 * Result of checkServer, or whatever setDavHeaders supplied. getHeaderValue reads it, and
	 * loadCalendarResource passes it into the CalDavCalendarResource it builds.
	 */
	private ResponseContext davHeaders;

	/**
	 * Set by each sync path and by resetSyncState; isFullSync returns it.
	 */
	private boolean fullSyncPending = false;
	/**
	 * Starts true. The sync retry logic reads it to decide whether a 500 switches the next attempt
	 * to PROPFIND.
	 */
	private boolean incrementalSync = true;
	private boolean dummyEtagUsed = false;
	/**
	 * Returned by isLimitExceeded.
	 */
	boolean limitExceeded = false;
	/**
	 * Sent as the sync-collection limit. Zero is the value the retry logic falls back to after a
	 * 507 or 403 while a limit is set.
	 */
	private int resultLimit = 0;
	/**
	 * The event calendar-query gets a time range only when both ends are non-null.
	 */
	private Time rangeStart;
	private Time rangeEnd;
	/**
	 * scanCollection and getCalendars read this without a null check, so scanning has to go
	 * through getCalendars, which creates it.
	 */
	private Set resourceIds; // used to detect resources listed in more than one collection

	/**
	 * With a Context, subscribed collections can become WebCal resources. No time range is set, so
	 * event queries fetch all events.
	 */
	public CalDavClient(Context androidContext, String href) {
		super(href);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		rangeStart = null;
		rangeEnd = null;

		this.androidContext = androidContext;
		this.connector = new ParserProvider(new DavRequestHandler());
	}

	/**
	 * Same as the constructor above but without a Context, so subscriptions are not picked up
	 * during scans.
	 */
	public CalDavClient(String href) {
		super(href);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		rangeStart = null;
		rangeEnd = null;

		this.androidContext = null;
		this.connector = new ParserProvider(new DavRequestHandler());

	}

	public CalDavClient(String href, Time myRangeStart, Time myRangeEnd) {
		super(href);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		rangeStart = myRangeStart;
		rangeEnd = myRangeEnd;

		this.androidContext = null; // slave client without webcal feature
		this.connector = new ParserProvider(new DavRequestHandler());
	}

	/**
	 * Upload a calendar item (VCALENDAR)
	 * 
	 * @param url
	 *            The URL to use, resolved against the base URI.
	 * @param etag
	 *            The etag the existing resource is expected to have.
	 * @param vCalendar
	 *            The item to upload
	 * @param createNew
	 *            If true, the server is asked not to overwrite an existing
	 *            resource; otherwise the upload is conditional on the given
	 *            etag.
	 * @return The new etag or null if the upload failed
	 */
	private String uploadEvent(String url, String etag, VCalendar vCalendar, boolean createNew) throws IOException {
		PutRequest put = new PutRequest(baseUri.resolve(url));
		put.setContentType("text/calendar; charset=utf-8");
		AttachmentEntity entity = new AttachmentEntity(vCalendar);
		put.setEntity(entity);
		if (createNew) {
			put.setIfNoneMatch();
		}
		else {
			// A replace whose stored etag no longer matches is answered with 412, and that is the
			// only failure that gets the second attempt below.
			put.setIfMatch(etag);
		}

		String newEtag = null;
		if (execute(put)) {
			newEtag = put.getEtag();
			// The body is consumed once the etag is read. The checks below then replace a missing
			// etag, or one of the known placeholder texts, with DUMMY_ETAG.
			put.consume();
			if (TextUtils.equals("no etag returned by david webbox", newEtag) || TextUtils.equals("no etag returned", newEtag)
					|| TextUtils.isEmpty(newEtag)) {
				newEtag = DUMMY_ETAG; // dummy etag
				dummyEtagUsed = true;
			}

			// A weak etag loses its two-character prefix before normalizing. For example, a value
			// starting with W/ has those two characters cut off and the rest goes to
			// ETags.normalize.
			if (newEtag != null && (newEtag.startsWith("w/") || newEtag.startsWith("W/"))) { // handle weak etags
				newEtag = ETags.normalize(newEtag.substring(2));
			}
		}
		else {
			// Only a 412 on a replace is retried, with a freshly built request and entity that use
			// setEtagCondition instead of If-Match. A failed create, or any other status, goes
			// straight to logging.
			if (put.getStatusCode() == 412 && !createNew) {
				// retry once with a different etag condition (Kerio workaround)
				put = new PutRequest(baseUri.resolve(url));
				put.setContentType("text/calendar; charset=utf-8");

				put.setEntity(new AttachmentEntity(vCalendar));
				Log2.debug(TAG, "upload failed with error 412, triggering Kerio workaround.");
				put.setEtagCondition(etag);
				if (execute(put)) {
					newEtag = put.getEtag();
					if (TextUtils.equals("no etag returned by david webbox", newEtag) || TextUtils.equals("no etag returned", newEtag)
							|| TextUtils.isEmpty(newEtag)) {
						newEtag = DUMMY_ETAG; // dummy etag
						dummyEtagUsed = true;
					}
					// A successful second attempt returns here, with the same dummy-etag
					// substitution applied.
					return newEtag;
				}

			}
			// The entity is written out again only for the debug log; the method then returns
			// null.
			Log2.debug(TAG, "could not upload data:\n");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			entity.writeTo(bos);
			Log2.debug(TAG, bos.toString());

			newEtag = null;
		}

		return newEtag;

	}

	/**
	 * Runs a depth-0 PROPFIND on a principal path for calendar-home-set, proxy read and write, and
	 * calendar user address set; PrincipalPropertyCallback is given the result and delegates sets
	 * along with the recursion value. Each delegate path is then queried the same way with
	 * recursion reduced by one, and its sets are merged in. Returns null when the PROPFIND fails,
	 * and otherwise whatever the callback put into the result set, possibly nothing.
	 */
	private Set getCalendarSet(String path, int recursion) throws IOException {
		if (!path.endsWith("/")) {
			path += "/"; // ensure PROPFIND is performed with a slash
		}
		PropfindRequest propfind = new PropfindRequest(baseUri.resolve(path));

		Log2.verbose(TAG, "get calendars " + path);
		propfind.setDepth(0);
		propfind.addProperty(DavProperty.create(CalendarHomeSet.propertyName(), "urn:ietf:params:xml:ns:caldav"));
		propfind.addProperty(DavProperty.create(CalendarProxyReadFor.propertyName(), "http://calendarserver.org/ns/"));
		propfind.addProperty(DavProperty.create(CalendarProxyWriteFor.propertyName(), "http://calendarserver.org/ns/"));
		propfind.addProperty(DavProperty.create(CalendarUserAddressSet.propertyName(), "urn:ietf:params:xml:ns:caldav"));

		Set result = new HashSet();
		Set delegates = new HashSet();
		PrincipalPropertyCallback tCallback = new PrincipalPropertyCallback(this, result, recursion, delegates);
		propfind.setHandler(tCallback);

		if (execute(propfind)) {

			for (Iterator delegateI = delegates.iterator(); delegateI.hasNext();) {
				String delegate = (String) delegateI.next();

				// A delegate whose PROPFIND fails gives null and is skipped. Exceptions from a
				// delegate are not caught here and end the whole call.
				Set sharedCollections = getCalendarSet(delegate, recursion - 1);
				if (sharedCollections != null) {
					result.addAll(sharedCollections);
				}

			}

			return result;
		}
		else {
			return null;
		}
	}

	/**
	 * Collects calendar home sets. If findPrincipals returns any principal, each one is asked with
	 * recursion 1 and then preferredUrl with recursion 0; otherwise the paths are probed one by
	 * one. The returned set is never null, though it may be empty.
	 */
	private Set discoverCalendars(List wellKnownPaths, String preferredUrl) throws IOException {
		Set calendarSet;

		Set result = new HashSet();
		Set principals = findPrincipals(wellKnownPaths);

		if (principals != null && principals.size() > 0) {
			for (Iterator principalI = principals.iterator(); principalI.hasNext();) {
				String principal = (String) principalI.next();
				// When the server drops the connection for one principal, the remaining principals
				// are still tried.
				try {
					calendarSet = getCalendarSet(principal, 1);
					if (calendarSet != null) {
						result.addAll(calendarSet);
						calendarSet = null;

					}
				}
				catch (NoHttpResponseException e) {
				}
			}
			// preferredUrl is queried directly only in the principal branch. The fallback branch
			// reaches it only because getCalendars put it first in the path list.
			if (!TextUtils.isEmpty(preferredUrl)) {

				Log2.info(TAG, "also looking for calendar home sets in " + preferredUrl);
				try {
					calendarSet = getCalendarSet(preferredUrl, 0);
					if (calendarSet != null) {
						result.addAll(calendarSet);
					}
				}
				catch (NoHttpResponseException e) {
				}
			}
		}
		else {

			Iterator p = null;
			// A null list falls back to the built-in paths.
			if (wellKnownPaths != null) {
				p = wellKnownPaths.iterator();
			}
			else {
				p = Arrays.asList(WELL_KNOWN_PATHS).iterator();
			}
			// no principal found, try the well known URLs
			while (p.hasNext()) {
				String wellKnownPath = (String) p.next();
				Log2.verbose(TAG, "get Calendar from " + wellKnownPath);

				try {
					calendarSet = getCalendarSet(wellKnownPath, 1);
					if (calendarSet != null) {
						result.addAll(calendarSet);
						// The first path that gives a non-null set ends the loop, even if that set
						// is empty. A path that answers with an authorization error is skipped,
						// like one that drops the connection.
						break;
					}
					calendarSet = null;

				}
				catch (NoHttpResponseException e) {
				}
				catch (UnauthorizedException e) {
				}
			}

		}
		return result;
	}

	/**
	 * Appends calendar resources found under path to resources. Each PROPFIND response is a
	 * calendar collection, a WebCal subscription, an entry to skip (mountpoints are followed
	 * instead), or another collection that is scanned with recursion reduced by one. When
	 * addChildren is true only the collection itself is requested, at depth 0. Example:
	 * getCalendars passes recursion 1, so nested calls get 0 and return at once.
	 */
	private void scanCollection(String path, List resources, boolean addChildren, int recursion) throws IOException {
		// check the remaining recursion depth
		if (recursion <= 0) {
			return;
		}

		// ownPath is the scanned collection's path with a trailing slash, or / if path isn't a
		// valid URI. It is used to skip the collection's own entry in a depth-1 listing.
		String ownPath = "/";
		try {
			ownPath = new URI(path.endsWith("/") ? path : path + "/").getPath();
		}
		catch (URISyntaxException e1) {
			e1.printStackTrace();
		}

		Log2.verbose(TAG, "looking for calendars in " + path);
		Iterator i = propfindCollection(path, (addChildren ? 0 : 1));

		// A failed PROPFIND ends this branch of the scan without an error.
		if (i == null) {
			return;
		}

		while (i.hasNext()) {
			DavMultiStatus response = (DavMultiStatus) i.next();
			ResourceTypeProperty resourceType = (ResourceTypeProperty) response.getProperty("resourcetype");

			// Responses without a resourcetype are ignored.
			if (resourceType == null) {
				continue;
			}
			Log2.verbose(TAG, "resourcetypes " + TextUtils.join(" ", resourceType.getTypes()));

			// collection is matched both in the DAV: namespace and with an empty namespace.
			if ((resourceType.hasType("DAV::collection") || resourceType.hasType(":collection"))
					&& resourceType.hasType("urn:ietf:params:xml:ns:caldav:calendar")) {
				try {
					CalDavCalendarResource newResource = new CalDavCalendarResource(response);
					// check for duplicate ressource id
					String resourceId = newResource.getResourceId();
					// A resource without a resource-id is always added. One whose id is already in
					// resourceIds, from any earlier scan in the same getCalendars call, is
					// dropped.
					if (!TextUtils.isEmpty(resourceId)) {
						if (resourceIds.contains(resourceId)) {
							Log2.info(TAG, "skipping duplicate resource " + newResource.getUri() +
									" with ressource-id " + resourceId);
							continue; // don't add resource
						}
						Log2.info(TAG, "adding resource-id " + resourceId + " for " + newResource.getUri());
						resourceIds.add(resourceId);
					}
					resources.add(newResource);
				}
				catch (IllegalArgumentException e) {
					// A response that the resource constructor rejects is logged and skipped, so
					// one bad collection doesn't end the scan.
					Log2.errorWithThrowable(TAG, "could not load calendar resource at " + response.getHref().toString(), e);
				}
			}
			else if (androidContext != null
					&& resourceType.hasType("DAV::collection")
					&& resourceType.hasType("http://calendarserver.org/ns/:subscribed")) {
				// WebCal subscription
				try {
					// Only reached when a Context is present; a response that can't be converted
					// is logged and skipped.
					resources.add(WebCalResource.fromDavResource(androidContext, response));
				}
				catch (IllegalArgumentException e) {
					Log2.errorWithThrowable(TAG, "could not load subscription resource at " + response.getHref().toString(), e);
				}
			}
			else if (!(resourceType.hasType("DAV::collection") || resourceType.hasType(":collection"))
					|| resourceType.hasType("urn:ietf:params:xml:ns:carddav:addressbook")
					|| resourceType.hasType("http://calendarserver.org/ns/:calendar-proxy-write")
					|| resourceType.hasType("http://calendarserver.org/ns/:calendar-proxy-read")
					|| resourceType.hasType("http://calendarserver.org/ns/:notification")
					|| resourceType.hasType("urn:ietf:params:xml:ns:caldav:schedule-inbox")
					|| resourceType.hasType("http://yahoo.com/ns/:mountpoint")
					// skip the scanned collection itself
					|| response.getHref().getPath().equals(ownPath)
					|| response.getHref().getPath().equals(ownPath.substring(0, ownPath.length() - 1))) {
				// Of the skipped types, only mountpoints lead further: the value getEtag returns
				// for the mountpoint href is scanned as a collection path.
				if (resourceType.hasType("http://yahoo.com/ns/:mountpoint")) {
					String mountpoint = getEtag(response.getHref().toString());
					try {
						Log2.info(TAG, "resolved mountpoint " + response.getHref().toString() + " to " + mountpoint);
						if (mountpoint != null) {
							// Any error inside the mountpoint scan, including running out of
							// memory, is logged and ignored, so the outer loop continues.
							scanCollection(mountpoint, resources, false, recursion - 1);
						}
					}
					catch (UnauthorizedException e) {
						// ignore mountpoints we have no access to
						Log2.verbose(TAG, "got authorization error during scan of " + mountpoint + " - ignoring ...");
					}
					catch (OutOfMemoryError e) {
						// avoid crashing due to memory exhaustion
						Log2.verbose(TAG, "ran out of memory during scan of " + mountpoint + " - ignoring ...");
					}
					catch (Exception e) {
						Log2.verbose(TAG, "got an Exception during scan of " + mountpoint + " - ignoring ...");
						e.printStackTrace();
					}

				}
			}
			else {
				// Any other collection may hold calendars, so it is scanned one level deeper. Here
				// only authorization errors and OutOfMemoryError are caught, and other
				// IOExceptions reach the caller.
				Log2.verbose(TAG, "non-calendar collection found at " + response.getHref().toString());
				try {
					// scan that collection (recursively) to find calendars
					scanCollection(response.getHref().toString(), resources, false, recursion - 1);

				}
				catch (UnauthorizedException e) {
					// ignore collections we have no access to
					Log2.verbose(TAG, "got authorization error during scan of " + response.getHref().toString() + " - ignoring ...");
				}
				catch (OutOfMemoryError e) {
					// avoid crashing due to memory exhaustion
					Log2.verbose(TAG, "ran out of memory during scan of " + response.getHref().toString() + " - ignoring ...");

				}
			}
		}
	}

	/**
	 * Checks whether the result contains any item from the wrong component (ie
	 * VTODO in a VEVENT sync). If so, the item is ignored.
	 * 
	 * @param calendar
	 *            the calendar to check
	 * @param url
	 *            The URL of the item
	 */
	private void skipWrongComponent(VCalendar calendar, String url) {
		// getComponents is given the componentClass that sync set. An item with none of those
		// components is reported through the listener, but downloadCalendar still returns it after
		// this check.
		Set vComponentSet = calendar.getComponents(componentClass);
		if ((vComponentSet == null || vComponentSet.size() == 0) && (listener != null) && componentClass != null) {
			listener.onItemIgnored(url);
			// Only the last path segment is logged. With no slash, lastIndexOf gives -1 and the
			// whole URL is logged.
			Log2.info(TAG, "ignoring item with wrong component: " + url.substring(url.lastIndexOf('/') + 1));
		}
	}

	/**
	 * Perform PROPFIND (list resources and their properties)
	 * 
	 * @param path
	 *            the path (relative)
	 * @param depth
	 *            the depth
	 * @return An iterator for the result set or null if the request failed
	 */
	private Iterator propfindCollection(String path, int depth) throws IOException {
		// For example, cal becomes cal/ before it is resolved against baseUri, so the request
		// targets the collection URL.
		if (!path.endsWith("/")) {
			path += "/"; // ensure PROPFIND is performed with a slash
		}
		PropfindRequest propfind = new PropfindRequest(baseUri.resolve(path));
		propfind.setDepth(depth);

		propfind.addProperty((ResourceTypeProperty) DavProperty.create(ResourceTypeProperty.propertyName(), "DAV:")); // request collection types
		propfind.addProperty((TextProperty) DavProperty.create("displayname")); // request displayname
		propfind.addProperty(DavProperty.create("calendar-color", "http://apple.com/ns/ical/")); // request calendar color
		propfind.addProperty(DavProperty.create("refreshrate", "http://apple.com/ns/ical/")); // request refresh rate
		propfind.addProperty(DavProperty.create(PrivilegeProperty.propertyName())); // request privileges
		propfind.addProperty(DavProperty.create("getetag"));
		propfind.addProperty(DavProperty.create("resource-id"));
		propfind.addProperty(new NamedProperty("source", "http://calendarserver.org/ns/"));

		propfind.addProperty(DavProperty.create(MultiValueProperty.propertyName(), "urn:ietf:params:xml:ns:caldav"));

		// A non-success status gives null rather than an exception. Exceptions thrown by execute
		// still propagate.
		if (!execute(propfind)) {
			return null;
		}

		return propfind.getResponses();
	}

	/**
	 * Returns the value of the first header with the given name in the
	 * response to the server check, if any.
	 */
	public String getHeaderValue(String name) {
		// Null when no check has run and no headers were set, or when the header is absent. Only
		// the first of several headers with that name is returned.
		String value = null;
		if (davHeaders != null) {
			Header[] headers = davHeaders.getResponseHeaders(name);
			if (headers.length != 0) {
				value = headers[0].getValue();
			}
		}
		return value;
	}

	/**
	 * Upload a calendar item (VCALENDAR) to replace an existing one.
	 * 
	 * @param url
	 *            The URL to use, resolved against the base URI.
	 * @param etag
	 *            The etag the existing resource is expected to have.
	 * @param vCalendar
	 *            The item to upload
	 * @return The new etag or null if the upload failed
	 */
	public final String putCalendar(String url, String etag, VCalendar vCalendar) throws IOException {
		// createNew is false, so the upload is always a conditional replace.
		return uploadEvent(url, etag, vCalendar, false);
	}

	/**
	 * Creates an event and returns its href in first and its etag in second. When the resource is
	 * a CalDAV collection with an add-member URI, the body is POSTed there and the Location header
	 * gives the href. If that POST fails, or there is no add-member URI, it falls back to a PUT to
	 * url that must not overwrite, and second is then null when the upload fails.
	 */
	public final StringPair createEvent(CalendarResourceHolder calendarResourceH, String url, VCalendar vCalendar) throws IOException {
		AbstractCalendarResource calendar = calendarResourceH.getResource();
		StringPair result = null;
		if (calendar instanceof CalDavCalendarResource) {
			URI addMemberUri = ((CalDavCalendarResource) calendar).getAddMemberUri();
			if (addMemberUri != null) {
				Log2.info(TAG, "using add-member on '" + addMemberUri + "' to create event");
				CalDavCalendarResource calDavCalendar = (CalDavCalendarResource) calendar;
				PostRequest post = new PostRequest(calDavCalendar.getAddMemberUri());
				post.setContentType("text/calendar; charset=utf-8");
				AttachmentEntity postContent = new AttachmentEntity(vCalendar);
				post.setEntity(postContent);
				// After a successful POST, first stays unset if the response has no Location. The
				// etag is cleaned the same way as in uploadEvent.
				result = new StringPair();
				if (execute(post)) {
					// get ressource URI and etag
					result.second = post.getEtag();

					String uri = post.getLocation();
					if (uri != null) {
						// A relative Location is resolved against baseUri, so a bare path becomes
						// a full URL on the same host.
						result.first = baseUri.resolve(uri).toString();
					}

					if (TextUtils.equals("no etag returned by david webbox", result.second) || TextUtils.equals("no etag returned", result.second)
							|| TextUtils.isEmpty(result.second)) {
						result.second = DUMMY_ETAG; // dummy etag
						dummyEtagUsed = true;
					}

					if (result.second != null && (result.second.startsWith("w/") || result.second.startsWith("W/"))) { // handle weak etags
						result.second = ETags.normalize(result.second.substring(2));
					}

				}
				else {
					Log2.debug(TAG, "could not upload data:\n");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					postContent.writeTo(bos);
					Log2.debug(TAG, bos.toString());
					// Setting result to null is what selects the PUT fallback below.
					result = null;
				}
				if (result != null) {
					// success!
					return result;
				}
				else {
					Log2.error(TAG, "add-member POST failed, falling back to PUT");
					// fall back to default handling below
				}

			}
		}
		// use PUT to save the event
		Log2.info(TAG, "using PUT to create event");
		result = new StringPair();
		// The caller's url is used as given for the PUT and returned unresolved.
		result.first = url;
		result.second = this.uploadEvent(url, null, vCalendar, true);
		return result;
	}

	/**
	 * The mode is chosen per attempt. A non-null token, including "", means sync-collection;
	 * otherwise calendar-query runs, or PROPFIND when usePropfind is set. Up to five attempts are
	 * allowed in total.
	 */
	public void sync(String aSyncToken, boolean todos, boolean usePropfind) throws IOException, NotFoundException, SyncException {
		// Set before any request, so that skipWrongComponent, called later from downloadCalendar,
		// knows which component counts.
		this.componentClass = todos ? VTodo.class : VEvent.class;

		String syncToken = aSyncToken;
		// Shared by all retry branches. The loop ends only by returning on success or by
		// rethrowing.
		int numRetries = 5;
		while (true) {

			try {

				if (syncToken != null) {

					Log2.verbose(TAG, "using sync-collection");

					final String component = todos ? "VTODO" : "VEVENT";

					// Clearing at the start of every attempt keeps entries from a failed attempt
					// out of the retry.
					deletedUrls.clear();
					changedUrls.clear();
					missingUrls.clear();

					SyncCollectionRequest syncCollection = new SyncCollectionRequest(baseUri);
					syncCollection.setSyncLevel();
					// resultLimit is sent as it stands; zero is the value the retry logic uses to
					// drop the limit.
					syncCollection.setLimit(resultLimit);
					syncCollection.setSyncToken(syncToken);
					syncCollection.addProperty(DavProperty.create("getetag"));
					syncCollection.addProperty(DavProperty.create("getcontenttype"));
					// The handler gets this client, the component name and the token in use.
					syncCollection.setHandler(new ChangedItemHandler(this, component, syncToken));
					// A 404 becomes NotFoundException, and any other failure becomes
					// UnexpectedStatusException carrying the status and body.
					if (!execute(syncCollection)) {
						if (syncCollection.getStatusCode() == 404) {
							throw new NotFoundException("sync-collection on '" + baseUri + "' failed with 404 Not Found " + syncCollection.getBody());
						}
						throw new UnexpectedStatusException(syncCollection.getStatusCode(), "sync-collection", syncCollection.getBody());
					}
					Log2.verbose(TAG, "sync-token: " + syncCollection.getSyncToken());
					// newSyncToken is inherited from DavClient.
					this.newSyncToken = syncCollection.getSyncToken();

					// An empty token marks an initial listing and leaves fullSyncPending false;
					// any other token sets it true. Either way incrementalSync ends false.
					this.fullSyncPending = (TextUtils.isEmpty(syncToken) ? false : true);
					this.incrementalSync = false;

				}
				else if (!usePropfind) {

					this.fullSyncPending = false;
					this.incrementalSync = true;

					Log2.verbose(TAG, "using calendar-query");

					// 1. build query
					CalendarFilter calendarFilter = new CalendarFilter();
					if (todos) {
						calendarFilter.add(new CompFilter("VCALENDAR")
								.add(new CompFilter("VTODO")));
					}
					else {
						CompFilter calendarComp = new CompFilter("VEVENT");
						// Events are limited to the window only when both ends are set. Otherwise
						// the query returns every event and incrementalSync is turned off.
						if (rangeStart != null && rangeEnd != null) {
							TimeRange compRange = new TimeRange(rangeStart, rangeEnd);
							calendarComp.setTimeRange(compRange);
						}
						else {
							this.incrementalSync = false;
						}

						calendarFilter.add(new CompFilter("VCALENDAR")
								.add(calendarComp));
					}

					// 2. send query to server
					deletedUrls.clear();
					changedUrls.clear();
					missingUrls.clear();
					CalendarQueryRequest query = new CalendarQueryRequest(baseUri);
					query.addProperty(DavProperty.create("getetag"));
					query.addProperty(DavProperty.create("getcontenttype"));

					String baseUrl = baseUri.getPath();
					query.setQuery(calendarFilter);

					// The handler gets this client and the path of baseUri.
					SimpleItemHandler contentItemHandler = new SimpleItemHandler(this, baseUrl);
					query.setHandler(contentItemHandler);

					if (!execute(query)) {
						if (query.getStatusCode() == 404) {
							throw new NotFoundException("calendar query on '" + baseUri + "' failed with 404 Not Found " + query.getBody());
						}
						throw new UnexpectedStatusException(query.getStatusCode(), "calendar-query", query.getBody());
					}

				}
				else {

					this.fullSyncPending = false;
					this.incrementalSync = false;

					final String component = todos ? "VTODO" : "VEVENT";

					Log2.warn(TAG, "using propfind request!");
					deletedUrls.clear();
					changedUrls.clear();
					missingUrls.clear();
					// A depth-1 PROPFIND lists every member with its etag and content type.
					// ContentItemHandler gets the component name.
					PropfindRequest propFind = new PropfindRequest(baseUri);
					propFind.setDepth(1);
					propFind.addProperty(DavProperty.create("getetag"));
					propFind.addProperty(DavProperty.create("getcontenttype"));

					String baseUrl = baseUri.getPath();
					ContentItemHandler multigetResponseHandler = new ContentItemHandler(this, baseUrl, component);
					propFind.setHandler(multigetResponseHandler);

					if (!execute(propFind)) {
						if (propFind.getStatusCode() == 404) {
							throw new NotFoundException("propfind on '" + baseUri + "' failed with 404 Not Found " + propFind.getBody());
						}
						throw new UnexpectedStatusException(propFind.getStatusCode(), "propfind", propFind.getBody());
					}

				}

				return; // success
			}
			catch (DavStatusException e) {
				// A rejected non-empty token (400, 403, 410 or 412) is replaced by an empty one,
				// so the next attempt is a fresh sync-collection. Because the token is then empty,
				// this branch can't fire a second time.
				if (!TextUtils.isEmpty(syncToken) && (e.statusCode == 403 || e.statusCode == 410 || e.statusCode == 412 || e.statusCode == 400)) {
					Log2.verbose(TAG, "sync-collection error, retrying with full sync");
					syncToken = "";
					numRetries--;
				}
				else if (resultLimit > 0 && (e.statusCode == 507 || e.statusCode == 403)) {
					Log2.verbose(TAG, "insufficient storage error, retrying without limit");
					resultLimit = 0;
					numRetries--;

				}
				else if (e.statusCode == 500 && incrementalSync && --numRetries > 0) {
					// A 500 on an incremental calendar-query switches the next attempt to
					// PROPFIND. usePropfind only matters while syncToken is null.
					Log2.warn(TAG, "Server error when doing a calendar query. Is this an ownCloud Server? Retrying WebDAV method");
					usePropfind = true;
				}
				else if (--numRetries > 0 && e.statusCode >= 500) {
					// Any other 5xx retries the same request while the counter stays above zero.
					// Example: a ranged event query failing with 500 every time runs once as
					// calendar-query, drops numRetries to 4 and switches to PROPFIND; PROPFIND
					// then fails with numRetries going 3, 2, 1, 0, and the last failure is
					// rethrown, five attempts in all.
					Log2.warn(TAG, "Server error - retrying up to " + numRetries + " times");
				}
				else {
					// Everything else, including a 4xx when no token is in use, is rethrown
					// unchanged.
					throw e;
				}
			}
		}

	}

	/**
	 * Prefetches bodies for the given hrefs in one calendar-multiget REPORT whose callback gets
	 * this client. A null or empty list does nothing and leaves older prefetched entries in place;
	 * otherwise the map is cleared first. Failures are only logged, and callers notice them only
	 * when downloadCalendar finds no prefetched entry and sends a GET.
	 */
	public void multiget(List addHrefs) {
		if ((addHrefs == null) || (addHrefs.size() == 0)) {
			return;
		}
		Log2.verbose(TAG, "multiget called");

		prefetchedCalendars.clear();
		MultigetRequest multiget = new MultigetRequest(baseUri);
		multiget.addProperty(DavProperty.create("getetag"));
		multiget.addProperty(DavProperty.create("calendar-data", "urn:ietf:params:xml:ns:caldav"));
		multiget.setHrefs(addHrefs);
		multiget.setHandler(new CalendarDataCallback(this));

		boolean success;
		try {
			success = execute(multiget);
			if (!success) {
				Log2.verbose(TAG, "multiget failed with code " + multiget.getStatusCode());
				// For hosts whose name contains one particular domain, a 5xx failure is repeated
				// up to twice more. The second repeat happens only if the first one again ends in
				// 5xx.
				if (multiget.getStatusCode() >= 500 && baseUri.getHost().contains("yahoo.com")) {
					// retry multiget up to 2 more times
					Log2.verbose(TAG, "retrying");
					success = execute(multiget);
					if (multiget.getStatusCode() >= 500) {
						Log2.verbose(TAG, "retrying");
						success = execute(multiget);
					}
				}
			}

		}
		catch (ClientProtocolException e) {
			// The caught exceptions are printed and dropped rather than passed to the caller.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (UnauthorizedException e) {
			e.printStackTrace();
		}
		catch (DavException e) {
			e.printStackTrace();
		}

	}

	public final void setIgnoreFilter(IgnoredItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Lets a caller reuse headers from an earlier check instead of calling checkServer.
	 */
	public final void setDavHeaders(ResponseContext davHeaders) {
		this.davHeaders = davHeaders;
	}

	/**
	 * Executes a ResponseContext request against baseUri and keeps it in davHeaders. If that
	 * succeeds but returns no DAV headers and the path has at least two slashes, the same request
	 * is sent to the parent collection. The result is true when the server advertises a calendar
	 * DAV class and PROPFIND, when one specific host with a matching path allows PROPFIND and
	 * REPORT with class 1, or for another specific host whatever the outcome.
	 */
	public boolean checkServer() throws IOException {
		davHeaders = new ResponseContext(baseUri);
		boolean success = execute((DavRequest) davHeaders);
		if (success && davHeaders.hasNoDavHeaders()) {
			Log2.info(TAG, "no DAV headers found - checking for Zimbra 'shared resources bug'");
			String path;
			path = baseUri.getRawPath();

			// Example: the raw path /a/b/ has slashes at 0 and 4, so the parent /a/ is tried. The
			// path / has one slash and is not retried. baseUri itself is left unchanged.
			if (path != null && path.indexOf("/") != path.lastIndexOf("/")) {
				URI baseUri2 = baseUri.resolve("..");
				davHeaders = new ResponseContext(baseUri2);
				success = execute((DavRequest) davHeaders);
				if (success) {
					Log2.info(TAG, "Workaround for Zimbra 'shared resources bug' triggered!");
				}
			}
		}

		return success
				&& ((davHeaders.hasDavClass("calendar") || davHeaders.hasDavClass("calendar-access")) && davHeaders.allowsMethod("PROPFIND")
						|| davHeaders.allowsMethod("PROPFIND") && davHeaders.allowsMethod("REPORT") && davHeaders.hasDavClass("1")
						&& baseUri.getHost().equals("sync.memotoo.com") && baseUri.getPath().contains("/calDAV/calendar/"))
				|| baseUri.getHost().equals("msync.daum.net");
	}

	/**
	 * Discovers the account's calendar collections. preferredUrl, with a trailing slash, is put in
	 * front of a copy of the well-known paths. The home sets found are scanned, and preferredUrl
	 * itself is checked with a depth-0 PROPFIND when no calendar found lies under it. resourceIds
	 * is reset here, so duplicates are detected across every scan in this call.
	 */
	public final List getCalendars(String preferredUrl) throws IOException {

		final List wellKnown = new ArrayList(Arrays.asList(WELL_KNOWN_PATHS));
		if (!TextUtils.isEmpty(preferredUrl)) {
			wellKnown.add(0, preferredUrl.endsWith("/") ? preferredUrl : preferredUrl + "/");
		}

		// keep track of all resource-ids to detect duplicates
		resourceIds = new HashSet();

		Set calendarHomeSets = discoverCalendars(wellKnown, preferredUrl);

		if (calendarHomeSets != null) {

			List calendars = new ArrayList();
			boolean searchThis = false;
			// if no calendar home sets have been found, use the context URL
			// as a candidate
			if (calendarHomeSets.size() == 0 && preferredUrl != null) {
				// With no home sets, preferredUrl becomes the only candidate, and searchThis makes
				// scanCollection request it at depth 0, the collection itself rather than its
				// members.
				calendarHomeSets.add(preferredUrl);
				// also search the context URL itself
				searchThis = true;
			}

			for (Iterator pathI = calendarHomeSets.iterator(); pathI.hasNext();) {
				String path = (String) pathI.next();
				// Recursion 1 scans each home set one level deep; nested collections found there
				// are not descended into.
				scanCollection(path, calendars, searchThis, 1);
			}

			// check whether any of the found calendars is located below the context URL
			boolean replaceContext = true;
			for (Iterator it = calendars.iterator(); it.hasNext();) {
				AbstractCalendarResource item = (AbstractCalendarResource) it.next();
				String colHref = item.getUri().getEncodedPath();
				// The flag stays true only while preferredUrl is non-null and no calendar path
				// starts with it. Example: with preferredUrl /cal/user/, a calendar at
				// /cal/user/work/ clears it, while calendars only under /cal/other/ keep it. An
				// empty list keeps it true.
				replaceContext &= preferredUrl != null && !colHref.startsWith(preferredUrl);
				if (!replaceContext)
					break;
			}

			if (replaceContext) {
				// also look in the current context collection
				Log2.verbose(TAG, "additionally looking for calendar in " + preferredUrl);
				Iterator basePropfindResponses = null;
				try {
					// Any failure of this extra PROPFIND is ignored and leaves the iterator null.
					basePropfindResponses = propfindCollection(preferredUrl, 0);
				}
				catch (Exception e) {
				}

				if (basePropfindResponses != null) {
					while (basePropfindResponses.hasNext()) {
						DavMultiStatus response = (DavMultiStatus) basePropfindResponses.next();
						ResourceTypeProperty resourceType = (ResourceTypeProperty) response.getProperty("resourcetype");

						if (resourceType == null) {
							continue;
						}
						Log2.verbose(TAG, "resourcetypes " + TextUtils.join(" ", resourceType.getTypes()));

						// Non-collections are skipped. Calendar collections go through the same
						// resource-id check as in scanCollection, and are added only if the list
						// doesn't already contain an equal resource.
						if (!(resourceType.hasType("DAV::collection") || resourceType.hasType(":collection"))) {
							continue;
						}
						if (resourceType.hasType("urn:ietf:params:xml:ns:caldav:calendar")) {
							try {
								CalDavCalendarResource newResource = new CalDavCalendarResource(response);
								// check for duplicate ressource id
								String resourceId = newResource.getResourceId();
								if (!TextUtils.isEmpty(resourceId)) {
									if (resourceIds.contains(resourceId)) {
										Log2.info(TAG, "skipping duplicate resource " + newResource.getUri() +
												" with ressource-id " + resourceId);
										continue; // don't add resource
									}
									Log2.info(TAG, "adding resource-id " + resourceId + " for " + newResource.getUri());
									resourceIds.add(resourceId);
								}

								// avoid duplicates in result
								if (!calendars.contains(newResource))
									calendars.add(newResource);
							}
							catch (IllegalArgumentException e) {
								Log2.errorWithThrowable(TAG, "could not load calendar resource at " + response.getHref().toString(), e);
							}
						}
					}

				}
			}

			return calendars;
		}
		else {
			return null;
		}

	}

	public final ResponseContext getDavHeaders() {
		return davHeaders;
	}

	public final Set getCalendarHomeSets() {
		return calendarHomeSets;
	}

	/**
	 * A null or empty href does nothing. The DELETE's status is not checked, so the only failure a
	 * caller sees is an exception from execute.
	 */
	public void deleteResource(String href) throws IOException {

		if (TextUtils.isEmpty(href)) {
			return;
		}

		execute(new DeleteRequest(baseUri.resolve(href)));

	}

	/**
	 * Returns the calendar at href, first from the multiget map and otherwise by GET; a prefetched
	 * entry is removed as it is returned. A downloaded body is parsed into a VCalendar that
	 * carries the response etag. A failed request, a parse error or a null parse result gives
	 * null, after the response entity is consumed.
	 */
	public VCalendar downloadCalendar(String href) throws IOException {

		VCalendar calendar = null;
		if (prefetchedCalendars.containsKey(href)) {
			calendar = (VCalendar) prefetchedCalendars.get(href);
			prefetchedCalendars.remove(href);
			skipWrongComponent(calendar, href);
			return calendar;
		}
		else {

			Log2.verbose(TAG, "receiving calendar from url: " + href);

			GetRequest get = new GetRequest(baseUri.resolve(href));

			boolean success = execute(get);
			get.getStatusCode();
			if (success) {
				try {
					// One MimeDirParser is created lazily and then reused for every download
					// through setInput.
					if (this.mimeParser == null) {

						mimeParser = new MimeDirParser(get.getContent(), "UTF-8", 29);
					}
					else {
						this.mimeParser.setInput(get.getContent());
					}
					calendar = (VCalendar) EntityFactory.readEntity(mimeParser, 93);
					if (calendar != null) {
						// The etag comes from the GET response and is normalized before it is
						// attached to the calendar.
						calendar.setEtag(ETags.normalize(get.getEtag()));
						get.getEntity().consumeContent();
						skipWrongComponent(calendar, href);
						return calendar;
					}

				}
				catch (Exception e) {
					Log2.verbose(TAG, " " + e.getMessage());
					e.printStackTrace();
				}
			}

			if (get.getEntity() != null) {
				get.getEntity().consumeContent();
			}
			return null;

		}
	}

	final public boolean isLimitExceeded() {
		return limitExceeded;
	}

	public String getEtagFor(String href) {
		return (String) etagsByUrl.get(href);
	}

	/**
	 * Loads the properties of the collection at baseUri with a depth-0 PROPFIND sent through
	 * HttpExecutor, and builds a CalDavCalendarResource from the first response together with
	 * davHeaders. Generic HttpException failures are retried; not-found, unauthorized, request and
	 * transport errors are converted at once. Every throwable, checked or not, leaves through
	 * sneakyThrow, so the method declares none.
	 */
	public AbstractCalendarResource loadCalendarResource() {
		try {
			PropFindRequest pf = new PropFindRequest(connector, Depth.zero);

			pf.addProperties(SyncTokenAlias.syncTokenAliasProperty);
			pf.addProperties(ReportSetProperties.supportedReportSet);
			pf.addProperties(CalendarProperties.ctag);

			// request caldav calendar properties
			if (!"msync.daum.net".equals(baseUri.getHost())) {
				pf.addProperties(DavProperties.displayName);
				pf.addProperties(CalendarProperties.calendarColor);
				pf.addProperties(CalDavPropertyAliases.supportedCalendarComponentSet);
				pf.addProperties(refreshRateProperty);
				pf.addProperties(AclPropertySets.currentUserPrivilegeSet);
				pf.addProperties(sourceProperty);
				pf.addProperties(CalDavAttachmentProperties.managedAttachmentsServerUrl);
				pf.addProperties(CalDavAttachmentProperties.maxAttachmentSize);
				pf.addProperties(CalDavAttachmentProperties.maxAttachmentsPerResource);
				pf.addProperties(AddMemberProperties.addMember);
			}
			else {
				Log2.info(TAG, "daum.net workaround triggered");
			}

			HttpExecutor executor = new HttpExecutor(this.httpClient);

			// retryCount-- != 0 lets a retry through while the old value is 3, 2 or 1, so at most
			// four requests are sent before the status is thrown as UnexpectedStatusException.
			int retryCount = 3; // number of retries after the first attempt
			while (true) {
				try {
					// execute the request on baseUri
					MultiStatusParser result = (MultiStatusParser) executor.execute(this.baseUri, new BufferingRequest(pf));
					// this is a PROPFIND depth 0 and we expect to get one response
					if (result.hasResult()) {
						// readMultiStatus is called after the first response has been read, and
						// the resource is built from that first response.
						Response response = result.readResponse();
						// fail if there are more responses
						result.readMultiStatus();
						return new CalDavCalendarResource(response, davHeaders);
					}
					else {
						// no response, throw an exception
						throw new ClientProtocolException("no reponses in server response");
					}
				}
				catch (RequestException e) {
					// Request and transport errors are wrapped without a retry.
					throw new ClientProtocolException("error during PROPFIND", e);
				}
				catch (TransportException e) {
					throw new ClientProtocolException("error during PROPFIND", e);
				}
				catch (NotFoundError e) {
					// A missing calendar becomes NotFoundException and a failed authorization
					// becomes UnauthorizedException; neither is retried.
					throw new NotFoundException("calendar at " + this.baseUri + " not found");
				}
				catch (UnauthorizedError e) {
					throw new UnauthorizedException("authorization failed", e);
				}
				catch (HttpException e) {
					// retry in case of temporary/unexpected errors
					if (retryCount-- != 0) {
						// retry
						continue;
					}
					throw new UnexpectedStatusException(e.getStatusCode(), "unexpected error", e.getMessage());
				}

			}
		}
		catch (Throwable e) {
			// sneakyThrow rethrows the caught throwable unchanged; the throw keyword here only
			// satisfies the compiler.
			throw CalDavClient.<RuntimeException> sneakyThrow(e);
		}
	}

	/**
	 * A relative href resolves against baseUri, and an absolute one comes back unchanged.
	 */
	public String resolveUrl(String addHref) {
		return baseUri.resolve(addHref).toString();
	}

	/**
	 * These iterators run over the live sets, which the next sync attempt or resetSyncState
	 * clears.
	 */
	public Iterator iterateChanged() {
		return changedUrls.iterator();
	}

	public Iterator iterateDeleted() {
		return deletedUrls.iterator();
	}

	public Iterator iterateMissing() {
		return missingUrls.iterator();
	}

	/**
	 * The next isFullSync and isIncrementalSync calls report a full, non-incremental sync until a
	 * sync call sets the flags again.
	 */
	public void resetSyncState() {
		deletedUrls.clear();
		changedUrls.clear();
		missingUrls.clear();
		fullSyncPending = true;
		incrementalSync = false;
	}

	/**
	 * dummyEtagUsed is only ever set to true, so this reports whether any upload by this client
	 * got DUMMY_ETAG.
	 */
	public boolean hasDummyEtag() {
		return dummyEtagUsed;
	}

	/**
	 * True after a sync-collection with a non-empty token, or after resetSyncState.
	 */
	public boolean isFullSync() {
		return fullSyncPending;
	}

	/**
	 * Starts true. Sync-collection, PROPFIND, event queries without a full range, and
	 * resetSyncState set it to false.
	 */
	public boolean isIncrementalSync() {

		boolean result = this.incrementalSync;
		return result;
	}

	// rethrows any throwable, including checked exceptions, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so no check happens and the original throwable is thrown. T is
		// inferred as RuntimeException at the call site, so callers need not declare it.
		throw (T) thrown;
	}

}
