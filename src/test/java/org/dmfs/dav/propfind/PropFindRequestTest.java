/*
 * Builds a Depth 0 PROPFIND for three properties from three namespaces, writes its body into
 * memory and checks the media type and the XML declaration. It then reads the body back with a
 * namespace-aware pull parser and checks the structure: a propfind root, a single prop child, one
 * empty element for each requested property, and nothing after prop. The properties are gathered
 * into a set, so their order in the body does not matter.
 */
package org.dmfs.dav.propfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.dav.DavRequestHandler;
import org.dmfs.dav.acl.AclPropertySets;
import org.dmfs.dav.elements.DavProperties;
import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.properties.CalendarProperties;
import org.dmfs.davxml.ParserProvider;
import org.dmfs.http2.RequestBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;


/**
 * The body of a PROPFIND, written through {@link org.dmfs.davxml.XmlRequestBody}.
 */
@RunWith(RobolectricTestRunner.class)
public class PropFindRequestTest
{
	@Test
	public void writesThePropfindBody() throws Exception
	{
		PropFindRequest request = new PropFindRequest(new ParserProvider(new DavRequestHandler()), Depth.zero, DavProperties.displayName,
			CalendarProperties.ctag, AclPropertySets.currentUserPrivilegeSet);
		RequestBody body = request.getBody();
		assertEquals("application/xml", body.getContentType().mediaType);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		body.writeTo(out);
		String xml = out.toString("UTF-8");
		// The declaration is expected with single quotes and lower-case utf-8, exactly as the
		// serializer writes it.
		assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='utf-8'"));

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Without namespace awareness getNamespace would return an empty string and the "DAV: "
		// prefixes in the expected names would not match.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
		// nextTag skips whitespace and stops at the next start or end tag, failing on any text in
		// between.
		parser.nextTag();
		assertEquals("DAV: propfind", parser.getNamespace() + " " + parser.getName());
		parser.nextTag();
		assertEquals("DAV: prop", parser.getNamespace() + " " + parser.getName());
		Set<String> properties = new HashSet<String>();
		// The loop ends at the first END_TAG, which is the closing prop element.
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			properties.add(parser.getNamespace() + " " + parser.getName());
			// each requested property is an empty element
			assertEquals(XmlPullParser.END_TAG, parser.nextTag());
		}
		assertEquals(new HashSet<String>(Arrays.asList("DAV: displayname", "http://calendarserver.org/ns/ getctag", "DAV: current-user-privilege-set")),
			properties);
		// After prop closes, the next tag must be the end of propfind, so the body has no second
		// child.
		assertEquals(XmlPullParser.END_TAG, parser.nextTag());
		assertEquals("propfind", parser.getName());
	}
}
