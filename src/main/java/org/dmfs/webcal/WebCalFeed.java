/*
 * Serves a plain HTTP iCalendar feed as a read-only calendar source that works on a local copy of
 * the file. openStream either reopens the stored copy or downloads the feed, sending If-None-Match
 * when an ETag and a file exist, and tees fresh downloads into the local file. sync scans that
 * stream for VEVENT or VTODO and VTIMEZONE blocks, records each object's UID-based url and content
 * digest, and keeps the scan result in parsedCalendar. downloadCalendar then cuts one object plus
 * the time zones it references out of the local file by byte ranges, so sync must run before
 * downloadCalendar and getEtagFor. checkServer and loadCalendarResource probe the server and fill
 * the persisted WebCalResource, which is saved through appContext.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.dmfs.dav.CalDavClient;
import org.dmfs.http2.ContentType;
import org.dmfs.dav.exceptions.DavRequestException;
import org.dmfs.dav.exceptions.DavProtocolException;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.dav.exceptions.DavStatusException;
import org.dmfs.dav.exceptions.UnexpectedStatusException;
import org.dmfs.dav.requests.GetRequest;
import org.dmfs.dav.requests.HeadRequest;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.errors.ScanException;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.MimeDirInputStream;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanResult;
import org.dmfs.scan.core.ScannerFactory;
import org.dmfs.scan.core.Token;
import org.dmfs.scan.core.digest.DigestFactory;
import org.dmfs.tags.prefix.PrefixDescriptor;
import org.dmfs.scan.core.text.PrefixFactory;
import org.dmfs.scan.io.RangeInputStream;
import org.dmfs.tags.range.ResultCollector;
import org.dmfs.tags.range.simple.SimpleTagRangeDescriptor;
import org.dmfs.util.Strings;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;

import external.android.provider.Duration;

/**
 * Implementation of {@link CalDavClient} that downloads a webcal (ICS) feed via plain HTTP. The class directly works on the local copy of the ICS file.
 */
public final class WebCalFeed extends CalDavClient
{

	// rules and tokens
	private static ScannerFactory ignoredFilter;
	/**
	 * Token factories are compared by identity (==) in sync and downloadCalendar to tell token
	 * kinds apart, so each must stay one shared instance.
	 */
	private final static ScannerFactory uidMatcher;
	private final static ScannerFactory tzidMatcher;
	private final static ScannerFactory tzidParamMatcher;

	/**
	 * well known CalDAV paths
	 */
	protected final static String[] wellKnownPaths = new String[] {
	/* @formatter:off */
	"/.well-known/caldav", //
			"/SOGo/dav/", //
			"/groupdav.php/", //
			"/dav/", //
			"/caldav/", //
			"/principals/", //
			"/", //
			"/remote.php/caldav/", //
			"/owncloud/remote.php/caldav/", //
	/* @formatter:on */
	};

	/**
	 * {@link Pattern} to extract the calendar name from a webcal feed
	 */
	private static final Pattern calNamePattern = Pattern.compile("X-WR-CALNAME:\\s*([^\n\r]*)", Pattern.CASE_INSENSITIVE);

	/**
	 * {@link Pattern} to extract the calendar color from a webcal feed
	 */
	private static final Pattern colorPattern = Pattern.compile("X-APPLE-CALENDAR-COLOR:\\s*([#0-9a-fA-F]*)", Pattern.CASE_INSENSITIVE);

	/**
	 * {@link Pattern} to extract the calendar's refresh rate from a webcal feed
	 */
	private static final Pattern ttlPattern = Pattern.compile("X-PUBLISHED-TTL:\\s*(P[0-9DTHMS]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Builds the shared token factories once per class load; if the digest algorithm is
	 * unavailable, ignoredFilter is set to null and the exception is only printed.
	 */
	static
	{
		try
		{
			ignoredFilter = new DigestFactory(new IgnoredPropertyFilter());
		}
		catch (NoSuchAlgorithmException e1)
		{
			ignoredFilter = null;
			e1.printStackTrace();
		}

		// The UID token text becomes the fragment of each object's url, as the feed uri plus '#'
		// plus the UID.
		uidMatcher = new PrefixFactory("UID:");
		// Inside VTIMEZONE ranges this names the zone definition, which downloadCalendar matches
		// against the TZID parameters found in objects.
		tzidMatcher = new PrefixFactory("TZID:");
		// Captures the TZID parameter value, either a quoted string or everything up to the next
		// ':', ',' or ';'. For example, ";TZID=Europe/Berlin:20140101T..." yields "Europe/Berlin";
		// quotes are stripped later with Strings.unquote.
		tzidParamMatcher = new PrefixDescriptor(";TZID=", "^(\"[^\"]+\"|[^:,;]+)");

	}

	/**
	 * Cleared at the start of each sync and by resetSyncState, and handed out through the iterate
	 * methods.
	 */
	private Set modifiedUrls = new HashSet();

	private Set removedUrls = new HashSet();

	/**
	 * urls of all objects found in the feed
	 */
	private Set objectUrls = new HashSet();

	/**
	 * map of object urls to their digests
	 */
	private Map objectData = new HashMap();

	private Map resourceCache = new HashMap();

	private Map resourceIndex = new HashMap();

	/**
	 * icalendar parser instance
	 */
	private MimeDirParser icalParser = null;

	/**
	 * Set by resetSyncState, cleared when sync starts, and reported by isFullSync.
	 */
	private boolean syncRequired = false;

	/**
	 * Cleared when sync starts and by resetSyncState, and reported by isIncrementalSync.
	 */
	private boolean syncComplete = true;

	private boolean supportsSync = false;

	/**
	 * result of indexing the ics file
	 */
	private ScanResult parsedCalendar = null;

	/**
	 * the last HEAD response
	 */
	private HeadRequest headResponse;

	/**
	 * the stored state of this feed
	 */
	private WebCalResource resource;

	private Time lastRefreshTime = null;

	private Time lastSyncTime = null;

	/**
	 * Cache the app context to be able to store the resource
	 */
	private final Context appContext;

	// <caldav_server> should contain the absolute http(s) url of the feed
	public WebCalFeed(Context context, String caldav_server)
	{
		// Passes ignoreOldData as false, so a still-valid local copy may be reused.
		this(context, caldav_server, false);
	}

	public WebCalFeed(Context context, String caldav_server, boolean ignoreOldData)
	{
		super(caldav_server);

		// URI.create throws IllegalArgumentException for a string that is not a valid URI.
		baseUri = URI.create(caldav_server);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);

		lastRefreshTime = null;
		lastSyncTime = null;

		appContext = context;

		// All download times, ETags, the file location and refresh settings are read from and
		// written to this persisted object.
		resource = WebCalResource.getForUri(context, Uri.parse(caldav_server));

		// A last download of -1 turns off checkServer's recent-HEAD shortcut, which needs a value
		// above zero, and makes a failed or non-calendar HEAD fall through to the GET check.
		if (ignoreOldData == true)
			resource.setLastDownload(-1);
	}

	/**
	 * Parse RGB(A) string into integer
	 * 
	 * @param color
	 *            either #ffaa12 or #ffaabb12
	 * @return an ARGB color value with A=0xff
	 */
	private static Integer parseColor(String color)
	{
		// Stays null for null or non-hex input, so callers must check before unboxing.
		Integer ret = null;

		if (color != null)
		{
			if (color.startsWith("#"))
			{
				color = color.substring(1);
			}

			try
			{
				// Parsed as a long so eight hex digits such as "ffaabb12" fit without overflow.
				long cval = Long.parseLong(color, 16);

				if (color.length() > 6)
				{
					// Eight digits are read as RRGGBBAA: "ffaabb12" gives 0xffaabb12, the
					// arithmetic shift by 8 yields 0xffffaabb, the mask keeps 0x00ffaabb, and the
					// result is 0xffffaabb with the trailing alpha dropped.
					ret = 0xff000000 | ((int) cval >> 8 & 0x00ffffff);
				}
				else
				{
					// Six digits are RRGGBB with full alpha added: "ffaa12" gives 0xffffaa12;
					// shorter input is treated the same way, so "fff" gives 0xff000fff.
					ret = (int) cval | 0xff000000;
				}

			}
			catch (NumberFormatException e)
			{
				Log2.debug("WebCal", "error in color " + color);
			}
		}
		return ret;
	}

	/**
	 * Returns the local file when no download is needed and it opens, otherwise the HTTP body teed
	 * into the local file, or the local file again after a 304; callers must close it, and a teed
	 * download is only fully stored once read to its end.
	 */
	@SneakyThrows
	private InputStream openStream() throws IOException
	{
		InputStream openGet = null;

		boolean localCopy = false;

		// Download needed?
		if (resource.isDownloadNeeded() == false)
		{
			// If opening the cached file then fails, localCopy keeps the request below
			// unconditional, so the server has to send the full body instead of a 304.
			localCopy = true;
			try
			{
				return new FileInputStream(resource.getFile());
			}
			catch (Exception e)
			{
				// something went wrong, so still download
			}
		}

		GetRequest get = new GetRequest(baseUri);
		if (resource.getFileEtag() != null)
		{
			if ((localCopy == false) && (resource.getFile().exists()))
			{
				// if we have already an tag and an existing local copy, give the server the chance to return a 304
				Log2.info("WebCal", "using if-none-match: " + resource.getFileEtag());
				get.setIfNoneMatch(resource.getFileEtag());
			}
		}

		// A 304 does not count as success here; it is handled by the last branch below.
		if (execute(get))
		{
			openGet = new MimeDirInputStream(get.getContent());
			resource.setLastDownload(System.currentTimeMillis());
			// Only expiry times in the future are stored; -1 means the response had no usable
			// Expires value.
			long expires = get.getExpires();
			if (expires != -1 && expires > System.currentTimeMillis())
			{
				Log2.info("WebCal", "local copy will expire on : " + expires);
				resource.setExpiryTime(expires);
			}
			// This string is the request's marker for a missing ETag, so in that case the
			// previously stored ETag is kept.
			if (!"---no etag returned on GET---".equals(get.getEtag()))
			{
				resource.setFileEtag(get.getEtag());
			}

			// Saved before the body is read, so the new download time and ETag are persisted even
			// if reading the body later fails.
			resource.save(appContext);

			// store a copy of the downloaded data in the local file
			File f = resource.getFile();
			// Opening the FileOutputStream truncates the old copy at once, so the previous data is
			// gone while the new body is still streaming.
			FileOutputStream fo = new FileOutputStream(f);
			openGet = new TeeInputStream(openGet, fo);
		}
		else if (get.getStatusCode() != 304)
		{
			if (get.getStatusCode() == 404)
				throw new NotFoundException("get on '" + baseUri + "' failed with 404 Not Found " + EntityUtils.toString(get.getEntity()));
			else
				throw new UnexpectedStatusException(get.getStatusCode(), "get", EntityUtils.toString(get.getEntity()));
		}
		else
		{
			// On 304 the download time is refreshed and the unchanged local file is served.
			resource.setLastDownload(System.currentTimeMillis());
			resource.save(appContext);
			Log2.info("WebCal", "Server retured \"not modified\" - using local copy");
			openGet = new FileInputStream(resource.getFile());
		}
		return openGet;
	}

	@Override
	public final String getHeaderValue(String key)
	{
		// Returns the first value of the named header from the last HEAD response, or null if no
		// HEAD ran or the header is absent.
		String aString = null;

		if (headResponse != null)
		{
			Header[] headers = headResponse.getResponseHeaders(key);
			if ( //
			(headers != null) && //
					(headers.length > 0) //
			)
			{
				Header h = headers[0];
				aString = h.getValue();
			}
		}
		return aString;
	}

	@Override
	public final void sync(String syncState, final boolean vtodo, boolean extended) throws IOException
	{
		boolean block = false;
		// Up to eight attempts: each status failure decrements the counter, and once a server
		// error leaves it at zero, the exception is rethrown.
		int retries = 8;
		do
		{
			block = false;
			try
			{
				syncRequired = false;
				syncComplete = false;
				String calendarType;

				if (vtodo)
				{
					calendarType = "VTODO";
				}
				else
				{
					calendarType = "VEVENT";
				}

				Log2.info("WebCal", "scanning ics feed!");

				// clear sets and maps
				modifiedUrls.clear();
				removedUrls.clear();
				objectUrls.clear();

				// Clearing the sets first means a failed scan leaves no objects from the previous
				// run in objectUrls.
				InputStream openStream = openStream();

				try
				{
					long start = System.currentTimeMillis();
					ScanEngine engine = new ScanEngine(openStream);
					// Each block type gets one rule for LF and one for CRLF line endings, because
					// the range markers include the line break.
					SimpleTagRangeDescriptor r1 = new SimpleTagRangeDescriptor("BEGIN:" + calendarType + "\n", "END:" + calendarType + "\n", 10);

					// Object ranges collect the content digest, the UID and any TZID parameters;
					// the VTIMEZONE rules below only need the zone's TZID.
					r1.addTag(ignoredFilter);
					r1.addTag(uidMatcher);
					r1.addTag(tzidParamMatcher);
					engine.addRule(r1);

					// @formatter:off
					r1 = new SimpleTagRangeDescriptor ( //
							"BEGIN:" + calendarType + "\r\n", //
							"END:" + calendarType + "\r\n", //
							10);

					// @formatter:on
					r1.addTag(ignoredFilter);
					r1.addTag(uidMatcher);
					r1.addTag(tzidParamMatcher);
					engine.addRule(r1);

					r1 = new SimpleTagRangeDescriptor("BEGIN:VTIMEZONE\n", "END:VTIMEZONE\n", 10);

					r1.addTag(tzidMatcher);
					engine.addRule(r1);

					r1 = new SimpleTagRangeDescriptor("BEGIN:VTIMEZONE\r\n", "END:VTIMEZONE\r\n", 10);

					r1.addTag(tzidMatcher);
					engine.addRule(r1);

					// Consumes the whole stream; the result is kept for downloadCalendar, which
					// reads ranges back from the local file.
					parsedCalendar = engine.buildResult();
					Iterator i = parsedCalendar.collectors.iterator();
					int numMatches = 0;

					while (i.hasNext())
					{
						ResultCollector c = (ResultCollector) i.next();
						Iterator ti = c.getTokens().iterator();
						Token t = null, vt = null;

						// If a kind of token appears more than once in a range, the last one wins.
						while (ti.hasNext())
						{
							Token next = (Token) ti.next();
							if (next.getFactory() == uidMatcher)
							{
								t = next;
							}
							else if (next.getFactory() == ignoredFilter)
							{
								vt = next;
							}
						}
						if (t != null)
						{
							String url = baseUri.toString() + "#" + t.toString();

							objectUrls.add(url);
							// The digest leaves out empty lines and DTSTAMP, LAST-MODIFIED,
							// CREATED and SEQUENCE lines, so it works as the object's ETag through
							// getEtagFor and does not change when only those lines change.
							objectData.put(url, vt.toString());
							numMatches++;
						}
						else
						{
							Log2.error("WebCal", "no UID found in " + calendarType + " Object from " + c.getStart() + " to " + c.getEnd() + " - ignoring");
						}
					}

					long end = System.currentTimeMillis();

					Log2.info("WebCal", "indexed " + numMatches + " " + calendarType + " objects in " + (end - start) + " ms");
				}
				finally
				{
					// Closing also closes the local file output when the data came from a fresh
					// download.
					openStream.close();
				}
			}
			catch (DavStatusException e)
			{
				// retry with a full sync if a sync with a sync state failed
				if (!TextUtils.isEmpty(syncState)
						&& (e.statusCode == 403 || //
						e.statusCode == 412 || //
						(e.statusCode == 400 && baseUri.getHost().contains("google"))) //
				)
				{
					Log2.verbose("WebCal", "sync-collection error, retrying with full sync");
					// A 403 or 412 (or a 400 from one host) with a non-empty sync state retries
					// once more with an empty state, which skips this branch next time.
					syncState = "";
					block = true;
					retries--;

					continue;
				}
				retries--;

				// temporary error - retry
				if (retries > 0 && e.statusCode >= 500)
				{
					Log2.warn("WebCal", "Server error - retrying up to " + retries + " times");
					block = true;
				}
				else
				{
					throw e;
				}
			}
			catch (ScanException e)
			{
				// A scan failure ends sync without a retry and without indexing.
				e.printStackTrace();
			}
		} while (block == true);
	}

	@Override
	public final void multiget(List events)
	{
		// not supported, all objects are taken from the downloaded feed
	}

	/**
	 * Decides whether the url serves a calendar and records the server ETag and last-modified
	 * time; a HEAD less than 59 s after the last one, with a download on record, reuses the stored
	 * download values without any network traffic.
	 */
	@Override
	@SneakyThrows
	public final boolean checkServer() throws IOException
	{
		boolean ret = true;
		long now = System.currentTimeMillis();

		if ((resource.getLastDownload() > 0L) && (resource.getLastHead() > (now - 59000)))
		{
			// copy download values to etag and time slots, so reloads are working as expected
			resource.setServerEtag(resource.getFileEtag());
			// One millisecond before the download time, so the server copy is recorded as older
			// than the local one.
			resource.setServerLastModified(resource.getLastDownload() - 1L);
			resource.setLastHead(now);
			resource.save(appContext);
		}
		else
		{
			Log2.verbose("WebCal", "running Head request");
			headResponse = new HeadRequest(baseUri);
			boolean headSucceeded = execute(headResponse);
			// && binds tighter than ||, so this branch runs when HEAD succeeded with
			// text/calendar, or whenever a last download of zero or more is on record.
			if (//
			headSucceeded && "text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mediaType) || //
					(resource.getLastDownload() >= 0L)//
			)
			{
				Log2.info("WebCal", "content-type " + headResponse.getContentType());
				Log2.info("WebCal", "etag " + headResponse.getEtag());
				String etag_or_date = headResponse.getEtag();

				if (!"---no etag returned on HEAD---".equals(etag_or_date))
				{
					// set etag
					resource.setServerEtag(etag_or_date);
				}

				long lastModifiedDate = headResponse.getLastModified();

				// only accept last-modified dates within the last 100 days
				if (lastModifiedDate > now - (1000L * 60 * 60 * 24 * 100))
				{
					Log2.verbose("WebCal", "last modification: " + lastModifiedDate);
					resource.setServerLastModified(lastModifiedDate);
				}

				// With no usable ETag and a last-modified within the last minute, the server may
				// be stamping the current time; after 1.1 s a second HEAD that reports a different
				// value clears the stored last-modified to -1.
				if (((etag_or_date == null) || ("---no etag returned on HEAD---".equals(etag_or_date))) && //
						(lastModifiedDate > (now - 60000))//
				)
				{
					Log2.info("WebCal", "last-modified just changed, checking again");
					// maybe we got the current time as last modified, check if it changes
					// but we need at least one second of clock hands move in the mean time
					try
					{
						Thread.sleep(1100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if ((execute(headResponse) == true) && (lastModifiedDate != headResponse.getLastModified()))
					{
						Log2.verbose("WebCal", "ignoring last-modified, look like it's always the current time");
						resource.setServerLastModified(-1L);
					}
				}

				// The HEAD time is only stored when a download exists, which is what enables the
				// 59 s shortcut above.
				if (resource.getLastDownload() > 0)
				{
					resource.setLastHead(now);
					resource.save(appContext);
				}

				// Fails only when the content is not text/calendar and no earlier download is on
				// record.
				if ((!headSucceeded || !"text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mediaType))
						&& resource.getLastDownload() <= 0L)
				{
					ret = false;
				}
			}
			else
			{
				Log2.info("WebCal", "HEAD request failed, retrying GET request");

				// some server don't support the HEAD request -> download the file
				InputStreamReader dataStream = null;
				ret = false;

				try
				{
					dataStream = new InputStreamReader(openStream());
					char[] evt = new char[1024];
					char[] dummy = new char[32 * 1024];

					// Only the first read, up to 1024 chars, is checked; the rest is drained so a
					// downloaded body is fully written to the local file.
					int read = dataStream.read(evt);
					// skip content
					while (dataStream.read(dummy) > 0)
						;

					if (read > 0)
					{
						// A body counts as a calendar when it starts with BEGIN:VCALENDAR in any
						// letter case.
						ret = (new String(evt, 0, read)).toUpperCase(Locale.ENGLISH).startsWith("BEGIN:VCALENDAR");
					}
				}
				catch (Exception e)
				{
					Log2.errorWithThrowable("WebCal", "could not fetch data", e);
				}
				finally
				{
					if (dataStream != null)
					{
						dataStream.close();
					}
				}
			}
		}

		return ret;
	}

	@Override
	public final boolean isPrincipal(String path)
	{
		// Feeds have no principals.
		return false;
	}

	@Override
	public final void deleteResource(String dav_url)
	{
		/* webcal feeds are read only */
	}

	@Override
	@SneakyThrows
	public final VCalendar downloadCalendar(String url) throws IOException
	{
		Log2.verbose("WebCal", "receiving calendar from url: " + url);

		File icsFile = resource.getFile();
		List tokenList;
		RandomAccessFile r;
		VCalendar ret = null;
		r = new RandomAccessFile(icsFile, "r");

		try
		{
			// resolve url to token
			Iterator i = ((List) parsedCalendar.tokensByFactory.get(uidMatcher)).iterator();
			// Stays null when no UID token matches url; the collector lookups below then fail and
			// the catch returns null.
			Token anyToken = null;

			while (i.hasNext())
			{
				Token next = (Token) i.next();
				if (url.equals(baseUri.toString() + "#" + next.toString()))
				{
					anyToken = next;
					break;
				}
			}

			tokenList = new ArrayList(32);

			List resultCollectors = (List) parsedCalendar.collectorsByToken.get(anyToken);

			// Each referenced zone is added only once, even if several properties name it.
			Set tzids = new HashSet(8);
			List tzTokens = (List) parsedCalendar.tokensByFactory.get(tzidMatcher);

			if (tzTokens != null)
			{
				// check for TZIDs before we add the UIDs
				for (Iterator collectorIterator = resultCollectors.iterator(); collectorIterator.hasNext();)
				{
					for (Iterator tokenIterator = ((ResultCollector) collectorIterator.next()).getTokens().iterator(); tokenIterator.hasNext();)
					{
						Token next = (Token) tokenIterator.next();

						if (next.getFactory() == tzidParamMatcher)
						{
							// found starting token
							String nextTzd = Strings.unquote(next.toString());

							if (!tzids.contains(nextTzd))
							{
								for (Iterator tzIterator = tzTokens.iterator(); tzIterator.hasNext();)
								{
									Token nextTz = (Token) tzIterator.next();

									if (TextUtils.equals(nextTz.toString(), nextTzd))
									{
										Log2.debug("WebCal", "adding '" + nextTzd + "' to ranges");
										tzids.add(nextTzd);
										tokenList.addAll((Collection) parsedCalendar.collectorsByToken.get(nextTz));
									}
								}
							}
						}
					}
				}
			}

			tokenList.addAll((Collection) parsedCalendar.collectorsByToken.get(anyToken));

			// Reads only the collected ranges from the RandomAccessFile, so the local file must
			// still match the scan from the last sync.
			InputStream s = new RangeInputStream(tokenList, r);

			try
			{
				((RangeInputStream) s).setPrefix("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n".getBytes());
				((RangeInputStream) s).setSuffix("END:VCALENDAR\r\n".getBytes());

				// The parser is created once and reused across calls through setInput.
				if (icalParser == null)
				{
					icalParser = new MimeDirParser(s, "UTF-8", 29);
				}
				else
				{
					icalParser.setInput(s);
				}

				ret = (VCalendar) EntityFactory.readEntity(icalParser, 93);
				if (ret == null)
				{
					// we failed
					return null;
				}
				// The ETag is the content digest recorded by the last sync.
				ret.setEtag(getEtagFor(url));
			}
			finally
			{
				((RangeInputStream) s).close();
			}
		}
		catch (Exception e)
		{
			Log2.verbose("WebCal", " " + e.getMessage());
			e.printStackTrace();
			ret = null;
		}
		finally
		{
			r.close();
		}
		return ret;
	}

	@Override
	public final String getEtagFor(String url)
	{
		return (String) objectData.get(url);
	}

	/**
	 * Ensures a HEAD response exists, reads the whole feed (storing a downloaded copy) and takes
	 * the name, color and refresh rate from the first 1024 chars, falling back to a name from the
	 * HEAD response or the path.
	 */
	@Override
	public final AbstractCalendarResource loadCalendarResource()
	{
		// make sure we have a HEAD response
		if (headResponse == null)
		{
			try
			{
				checkServer();
			}
			catch (ClientProtocolException p)
			{
				p.printStackTrace();
			}
			catch (IOException p)
			{
				p.printStackTrace();
			}
			catch (DavRequestException e)
			{
				e.printStackTrace();
			}
			catch (DavProtocolException e)
			{
				e.printStackTrace();
			}
		}

		String name = null;
		InputStreamReader dataStream = null;
		try
		{
			dataStream = new InputStreamReader(openStream());
			char[] evt = new char[1024];
			char[] dummy = new char[8 * 1024];

			int read = dataStream.read(evt);
			// Counts chars decoded by the reader, not raw bytes.
			int fullRead = read;
			int sread = 0;
			while ((sread = dataStream.read(dummy)) > 0)
			{
				fullRead += sread;
			}

			Log2.info("WebCal", "calendar size " + fullRead + " bytes");

			if (read > 0)
			{
				String firstpart = new String(evt, 0, read);
				Matcher m = calNamePattern.matcher(firstpart);
				if (m.find())
				{
					name = m.group(1);
					// set name
					resource.setDisplayName(name);
				}
				else
				{
					Log2.info("WebCal", "no name found");
				}

				m = colorPattern.matcher(firstpart);
				if (m.find())
				{
					Integer c = parseColor(m.group(1));
					if (c != null)
					{
						// set color
						resource.setColor(c.intValue());
					}
				}
				else
				{
					Log2.info("WebCal", "no color found");
				}

				m = ttlPattern.matcher(firstpart);
				if (m.find())
				{
					// use the published TTL, but not less than 30 minutes
					Duration ttl = new Duration();
					ttl.parse(m.group(1), true);
					// The published TTL is used with a floor of 30 minutes: PT15M gives 900,000
					// ms, raised to 1,800,000.
					resource.setRefreshRate(Math.max(ttl.getMillis(), 1800000L));
					Log2.info("WebCal", "set max update interval based on TTL to " + ttl.getMillis() + " ms");
				}
				else
				{
					// desired duration is max full mb per day -> max 96 times checked for update, at least once a day
					int timesPerDay = Math.max(1, Math.min(1048576 / fullRead, 96));
					int delay = 86400000 / timesPerDay;
					resource.setRefreshRate(delay);
					Log2.info("WebCal", "not TTL found, set max update interval to " + 86400 / timesPerDay + " s");
				}
			}
		}
		catch (Exception e)
		{
			Log2.errorWithThrowable("WebCal", "error while reading calendar", e);
		}
		finally
		{
			if (dataStream != null)
			{
				try
				{
					dataStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		// The fallback name needs a HEAD response, for its file name or as a sign the server was
		// reached.
		if ((name == null) && (headResponse != null))
		{
			name = headResponse.getFileName();
			if (name == null)
			{
				name = baseUri.getPath();
				// Takes the last path segment, strips ".ics" and turns underscores into spaces:
				// "/cal/my_holidays.ics" becomes "my holidays"; an empty result falls back to the
				// full path.
				int pos = name.lastIndexOf('/') + 1;
				name = name.substring(pos);
			}
			if (name.endsWith(".ics"))
				name = name.substring(0, name.length() - 4);
			// set name
			resource.setDisplayName(name.length() > 0 ? name.replace("_", " ") : baseUri.getPath());
		}
		return resource;
	}

	@Override
	public final String resolveUrl(String aPath)
	{
		// Relative paths resolve against the feed uri.
		return baseUri.resolve(aPath).toString();
	}

	@Override
	public final Iterator iterateChanged()
	{
		return removedUrls.iterator();
	}

	@Override
	public final Iterator iterateDeleted()
	{
		return modifiedUrls.iterator();
	}

	@Override
	public final Iterator iterateMissing()
	{
		// objectUrls holds every object url indexed by the last sync.
		return objectUrls.iterator();
	}

	@Override
	public final void resetSyncState()
	{
		// Also marks a full sync as required until the next sync starts.
		modifiedUrls.clear();
		removedUrls.clear();
		objectUrls.clear();
		syncRequired = true;
		syncComplete = false;
	}

	@Override
	public final boolean hasDummyEtag()
	{
		return supportsSync;
	}

	@Override
	public final boolean isFullSync()
	{
		return syncRequired;
	}

	@Override
	public final boolean isIncrementalSync()
	{
		return syncComplete;
	}
}
