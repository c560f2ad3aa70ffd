/*
 * Runs a local HTTP server before each test that records the method, the Depth header and the body
 * of every request, and answers with mStatus and mResponseBody. A test can change those two fields
 * before it calls propfind to vary the reply. propfind sends a PROPFIND for nine properties,
 * wrapped in a BufferingRequest, to base() through an HttpExecutor and casts the result to
 * MultiStatusParser. The tests then take the responses one at a time with hasResult and
 * readResponse, checking hrefs resolved against base(), typed property values, dropped 404
 * propstats, rejected propstats without a status, and an HTTP 404 that raises NotFoundError.
 */
package org.dmfs.davxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.dmfs.dav.DavRequestHandler;
import org.dmfs.dav.acl.AclPropertySets;
import org.dmfs.dav.acl.PrivilegeNames;
import org.dmfs.dav.addmember.AddMemberProperties;
import org.dmfs.dav.caldav.CalDavPropertyAliases;
import org.dmfs.dav.caldav.CalendarResourceType;
import org.dmfs.dav.elements.DavElements;
import org.dmfs.dav.elements.DavProperties;
import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.elements.Response;
import org.dmfs.dav.properties.CalendarProperties;
import org.dmfs.dav.propfind.PropFindRequest;
import org.dmfs.dav.requests.ResponseContext;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.sync.SyncTokenAlias;
import org.dmfs.http.HttpClientBuilder;
import org.dmfs.http.HttpExecutor;
import org.dmfs.http.buffer.BufferingRequest;
import org.dmfs.http.error.NotFoundError;
import org.dmfs.http.error.RequestException;
import org.dmfs.xml.QualifiedName;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;


/**
 * A Depth 1 PROPFIND of a calendar collection, sent through {@link HttpExecutor} to a loopback server that answers with a
 * multistatus as a CalDAV server does, read through {@link MultiStatusParser} into the DAV element objects.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiStatusParserTest
{
	/**
	 * Two responses: the collection, with seven properties in a 200 propstat and
	 * calendar-description in a 404 propstat, then one member with a percent-encoded href and an
	 * empty resourcetype; the &amp; entity has to decode to "&".
	 */
	private final static String MULTISTATUS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
		+ "<D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\" xmlns:CS=\"http://calendarserver.org/ns/\""
		+ " xmlns:I=\"http://apple.com/ns/ical/\">\n" //
		+ " <D:response>\n  <D:href>/cal/user/work/</D:href>\n" //
		+ "  <D:propstat>\n   <D:prop>\n" //
		+ "    <D:displayname>Work &amp; Play</D:displayname>\n" //
		+ "    <D:resourcetype><D:collection/><C:calendar/><CS:shared-owner/></D:resourcetype>\n" //
		+ "    <CS:getctag>ctag-17</CS:getctag>\n" //
		+ "    <D:sync-token>http://radicale.org/ns/sync/17</D:sync-token>\n" //
		+ "    <I:calendar-color>#FF8000FF</I:calendar-color>\n" //
		+ "    <D:current-user-privilege-set><D:privilege><D:read/></D:privilege><D:privilege><D:write-content/></D:privilege>"
		+ "<D:privilege><D:all/></D:privilege></D:current-user-privilege-set>\n" //
		+ "    <C:supported-calendar-component-set><C:comp name=\"VEVENT\"/><C:comp name=\"VTODO\"/></C:supported-calendar-component-set>\n"
		+ "   </D:prop>\n   <D:status>HTTP/1.1 200 OK</D:status>\n  </D:propstat>\n" //
		+ "  <D:propstat>\n   <D:prop><C:calendar-description/></D:prop>\n   <D:status>HTTP/1.1 404 Not Found</D:status>\n  </D:propstat>\n"
		+ " </D:response>\n" //
		+ " <D:response>\n  <D:href>/cal/user/work/event%201.ics</D:href>\n" //
		+ "  <D:propstat><D:prop><D:getetag>\"e-1\"</D:getetag><D:resourcetype/></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>\n"
		+ " </D:response>\n" //
		+ "</D:multistatus>\n";

	private HttpServer mServer;

	/**
	 * Read by the handler on each request, so an assignment made before propfind decides the
	 * reply.
	 */
	private String mResponseBody = MULTISTATUS;

	/**
	 * 207 is the Multi-Status code that a PROPFIND reply normally has.
	 */
	private int mStatus = 207;

	private String mRequestLine;

	private String mRequestBody;


	@Before
	public void startServer() throws Exception
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange ->
		{
			// Method and Depth header joined by a space, for example "PROPFIND 1"; a missing
			// header gives "PROPFIND null".
			mRequestLine = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Depth");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody())
			{
				// The whole request body is read before the reply is sent, so mRequestBody holds
				// the full PROPFIND XML.
				in.transferTo(body);
			}
			mRequestBody = body.toString("UTF-8");
			byte[] reply = mResponseBody.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The length is the byte count of the UTF-8 encoding, not the number of characters in
			// the string.
			exchange.sendResponseHeaders(mStatus, reply.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(reply);
			}
		});
		mServer.start();
	}


	@After
	public void stopServer()
	{
		mServer.stop(0);
	}


	private MultiStatusParser propfind(Depth depth) throws Exception
	{
		PropFindRequest request = new PropFindRequest(new ParserProvider(new DavRequestHandler()), depth, DavProperties.displayName,
			DavProperties.resourceType, CalendarProperties.ctag, SyncTokenAlias.syncTokenAliasProperty, CalendarProperties.calendarColor,
			AclPropertySets.currentUserPrivilegeSet, CalDavPropertyAliases.supportedCalendarComponentSet, CalDavPropertyAliases.calendarDescription,
			DavProperties.etag);
		HttpExecutor executor = new HttpClientBuilder().build();
		// The cast depends on the request's handler producing a MultiStatusParser for a 207 reply.
		return (MultiStatusParser) executor.execute(base(), new BufferingRequest(request));
	}


	private URI base()
	{
		// The trailing slash matters: hrefs and relative names are resolved against this URI.
		return URI.create("http://127.0.0.1:" + mServer.getAddress().getPort() + "/cal/user/work/");
	}


	@Test
	public void readsTheCalendarCollectionAndItsMembers() throws Exception
	{
		MultiStatusParser parser = propfind(Depth.one);
		assertEquals("PROPFIND 1", mRequestLine);
		assertTrue(mRequestBody, mRequestBody.contains("getctag"));

		assertTrue(parser.hasResult());
		Response collection = parser.readResponse();
		// The server-absolute href "/cal/user/work/" resolves against base() to base() itself.
		assertEquals(base(), collection.getHref());
		assertEquals("Work & Play", collection.getProperty(DavProperties.displayName));
		assertEquals(
			new HashSet<Object>(Arrays.asList(QualifiedName.get("DAV:", "collection"), CalendarResourceType.calendar,
				QualifiedName.get("http://calendarserver.org/ns/", "shared-owner"))), collection.getProperty(DavProperties.resourceType));
		assertEquals("ctag-17", collection.getProperty(CalendarProperties.ctag));
		assertEquals("http://radicale.org/ns/sync/17", collection.getProperty(SyncTokenAlias.syncTokenAliasProperty));
		// "#FF8000FF" is written as RRGGBBAA; moving the alpha FF to the front gives the ARGB int
		// 0xFFFF8000.
		assertEquals(0xffff8000, collection.getProperty(CalendarProperties.calendarColor));
		// Each privilege becomes one element of a set, so the order in the XML does not matter.
		assertEquals(new HashSet<Object>(Arrays.asList(PrivilegeNames.read, PrivilegeNames.writeContent, PrivilegeNames.all)),
			collection.getProperty(AclPropertySets.currentUserPrivilegeSet));
		assertEquals(new HashSet<Object>(Arrays.asList("VEVENT", "VTODO")),
			collection.getProperty(CalDavPropertyAliases.supportedCalendarComponentSet));
		// the 404 propstat is dropped
		assertNull(collection.getProperty(CalDavPropertyAliases.calendarDescription));

		assertTrue(parser.hasResult());
		Response event = parser.readResponse();
		// The href stays percent-encoded after resolution: ".../work/event%201.ics".
		assertEquals(base().resolve("event%201.ics"), event.getHref());
		assertEquals("\"e-1\"", event.getProperty(DavProperties.etag));
		// An empty resourcetype element gives an empty set, not null.
		assertEquals(new HashSet<Object>(), event.getProperty(DavProperties.resourceType));

		// Both responses have been read, so no third one is reported.
		assertFalse(parser.hasResult());
	}


	@Test
	public void readsTheRestOfTheMultistatusAfterTheFirstResponse() throws Exception
	{
		// the Depth 0 path of the DAV clients: the first response, then the rest of the multistatus
		MultiStatusParser parser = propfind(Depth.zero);
		assertEquals("PROPFIND 0", mRequestLine);
		assertTrue(parser.hasResult());
		assertEquals(base(), parser.readResponse().getHref());
		// readMultiStatus takes the remaining responses at once, after which hasResult is false.
		assertNotNull(parser.readMultiStatus());
		assertFalse(parser.hasResult());
	}


	@Test
	public void propstatWithoutStatusFailsTheRead() throws Exception
	{
		// The only propstat has a prop but no status element.
		mResponseBody = "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/a</D:href>"
			+ "<D:propstat><D:prop><D:displayname>x</D:displayname></D:prop></D:propstat></D:response></D:multistatus>";
		MultiStatusParser parser = propfind(Depth.zero);
		assertTrue(parser.hasResult());
		try
		{
			// The failure comes when the response is read, not when the request is executed or
			// when hasResult is called.
			parser.readResponse();
			fail("a propstat without status must be rejected");
		}
		catch (RequestException e)
		{
			// expected
		}
	}


	@Test
	public void responseWithOnlyNotFoundPropertiesHasNoValues() throws Exception
	{
		// The only propstat has a 404 status, so displayname gets no value at all.
		mResponseBody = "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/a/</D:href><D:propstat><D:prop><D:displayname/></D:prop>"
			+ "<D:status>HTTP/1.1 404 Not Found</D:status></D:propstat></D:response></D:multistatus>";
		MultiStatusParser parser = propfind(Depth.zero);
		assertTrue(parser.hasResult());
		assertNull(parser.readResponse().getProperty(DavProperties.displayName));
	}


	@Test
	public void addMemberResolvesAgainstACollectionHrefWithoutSlash() throws Exception
	{
		// The collection href has no trailing slash, and the add-member href "new" is relative.
		mResponseBody = "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/cal/user/work</D:href><D:propstat><D:prop>"
			+ "<D:add-member><D:href>new</D:href></D:add-member></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>";
		// loading AddMemberProperties registers the add-member element with the parser
		assertNotNull(AddMemberProperties.addMember);
		Response collection = propfind(Depth.zero).readResponse();
		// Plain resolution against "/cal/user/work" would give "/cal/user/new"; the expected
		// ".../cal/user/work/new" shows that the collection href is treated as if it ended in a
		// slash.
		assertEquals(base().resolve("new"), new CalDavCalendarResource(collection, new ResponseContext(base())).getAddMemberUri());
	}


	@Test(expected = NotFoundError.class)
	public void missingCollectionRaisesNotFound() throws Exception
	{
		// A 404 with a body that is not XML raises NotFoundError inside propfind, before any
		// response is read.
		mStatus = 404;
		mResponseBody = "not found";
		propfind(Depth.zero);
	}
}
