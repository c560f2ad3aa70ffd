/*
 * Parses a small providers document with an XmlPullParser and XmlObjectParser, using a
 * ResourceResolver over the app's resources and Provider's registry, and checks the resulting
 * Provider list.
 */
package org.dmfs.xml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.net.URI;
import java.util.List;

import org.dmfs.android.asd.discovery.Provider;
import org.dmfs.android.asd.discovery.Service;
import org.dmfs.caldav.lib.R;
import org.dmfs.xml.android.resources.ResourceResolver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import android.content.res.Resources;


/**
 * A providers descriptor, as the account chooser reads it, through {@link XmlObjectParser} with the resource resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlObjectParserTest
{
	@Test
	public void readsProvidersWithResourceReferences() throws Exception
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// The first provider's name is '@' followed by the numeric id of a string resource; the
		// resolver is expected to swap in that string, which the first name assertion checks.
		String document = "<providers>\n" //
			+ " <provider name=\"@" + R.string.app_name + "\">\n" //
			+ "  <services><service url=\"https://dav.example.com/caldav/\"/></services>\n" //
			+ "  <domains><domain name=\"example.com\"/></domains>\n" //
			+ " </provider>\n" //
			+ " <provider name=\"Plain\"/>\n" //
			+ "</providers>";
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespace awareness is set before the parser is made, since the factory's settings apply
		// to the parsers it creates afterwards.
		factory.setNamespaceAware(true);
		XmlPullParser xml = factory.newPullParser();
		xml.setInput(new StringReader(document));

		XmlObjectParser parser = new XmlObjectParser(xml, new ResourceResolver(resources));
		parser.useRegistry(Provider.registry);
		List<Provider> providers = (List<Provider>) parser.parse(Provider.providersProperty, new ParserContext());

		assertEquals(2, providers.size());
		assertEquals(resources.getString(R.string.app_name), providers.get(0).name);
		assertEquals(URI.create("https://dav.example.com/caldav/"), ((Service) providers.get(0).services.get(0)).url);
		assertEquals("Plain", providers.get(1).name);
		// A provider without a services element keeps services null rather than getting an empty
		// list.
		assertNull(providers.get(1).services);
	}
}
