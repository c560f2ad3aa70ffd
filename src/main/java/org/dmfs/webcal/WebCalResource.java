package org.dmfs.webcal;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import external.android.provider.Duration;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.dmfs.calendar.ServerCapabilities;
import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.HrefListProperty;
import org.dmfs.dav.multistatus.MultiValueProperty;
import org.dmfs.dav.multistatus.ResourceTypeProperty;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.log.Log2;
import org.dmfs.xml.QualifiedName;

/**
 * A web calendar subscription whose data is cached in a file and whose settings are stored in the database.
 */
public class WebCalResource extends AbstractCalendarResource implements Parcelable
{

	/**
	 * Order matters: loadFromCursor reads these columns by index, so uri must stay at 0,
	 * account_name at 8, account_type at 9 and managed at 10.
	 */
	private final static String[] columnNames = { "uri", "data_file", "display_name", "data_file_etag",
		"last_download", "last_head", "expiry_time", "refresh_rate", "account_name", "account_type", "managed" };

	private final static String TAG = "WebCalResource";

	private Uri uri;
	private String dataFile;
	private String displayName;

	/**
	 * The etag of this resource as reported by the server.
	 */
	private String serverEtag;
	/**
	 * The etag of the cached file.
	 */
	private String fileEtag;

	/**
	 * Last modified as reported by the server.
	 */
	private long serverLastModified = -1;

	/**
	 * The time the file was last downloaded.
	 */
	private long lastDownload = -1;

	/**
	 * The time the server headers were last updated.
	 */
	private long lastHead = -1;

	private long expiryTime = -1;

	private long refreshRate = DateUtils.HOUR_IN_MILLIS;

	private Account account;
	private boolean managed = false;

	private Integer color = null;

	/**
	 * The component types of a subscription as reported by the server. <code>null</code> if the supported component
	 * types are unknown yet, all component types are considered supported then.
	 */
	private EnumSet componentTypes = null;


	private WebCalResource()
	{}


	/**
	 * For the parcel creator, which builds an empty instance that readFromParcel then fills.
	 */
	WebCalResource(byte unused)
	{
		this();
	}

	private WebCalResource(Context context, Uri subscription)
	{
		uri = subscription;

		File storageBase = context.getCacheDir();
		File webCalsFolder = new File(storageBase, "webcals");
		if (!webCalsFolder.exists())
		{
			webCalsFolder.mkdirs();
		}

		// The uri is flattened into one file name under cache/webcals by replacing ':', '/' and
		// '?' with '_'.
		dataFile = new File(webCalsFolder, uri.toString().replaceAll("[:/?]", "_")).getAbsolutePath();

	}


	private WebCalResource(Context context, Cursor cursor)
	{
		File storageBase = context.getCacheDir();
		File webCalsFolder = new File(storageBase, "webcals");
		if (!webCalsFolder.exists())
		{
			webCalsFolder.mkdirs();
		}

		loadFromCursor(cursor);
	}


	/**
	 * Create a new instance from a dav resource.
	 */
	private WebCalResource(Context context, DavMultiStatus davResource)
	{

		// now parse the dav related stuff
		ResourceTypeProperty rt = (ResourceTypeProperty) davResource.getProperty("resourcetype");

		if (rt == null)
		{
			throw new IllegalArgumentException("no resource types have been reported");
		}

		// && binds tighter than ||, so either DAV::collection alone or ":collection" together with
		// the subscribed type is accepted.
		if (!(rt.hasType("DAV::collection") || rt.hasType(":collection")
			&& rt.hasType("http://calendarserver.org/ns/:subscribed")))
		{
			throw new IllegalArgumentException("not a valid subscription resource type in: "
				+ TextUtils.join(" ", rt.getTypes()));
		}

		DavProperty prop = davResource.getProperty("source", "http://calendarserver.org/ns/");
		if (prop instanceof HrefListProperty)
		{
			List uris = ((HrefListProperty) prop).getHrefs();
			if (uris != null && uris.size() > 0)
			{
				uri = Uri.parse((String) uris.get(0));
				// convert from webcal url scheme to http scheme
				if (uri.toString().startsWith("webcal"))
				{
					uri = Uri.parse("http" + uri.toString().substring(6));
				}
				Log2.info(TAG, "got subscription uri " + uri);
			}
		}

		prop = davResource.getProperty("refreshrate", "http://apple.com/ns/ical/");
		if (prop instanceof TextProperty)
		{
			String rr = ((TextProperty) prop).getValue();
			if (rr != null)
			{
				try
				{
					Duration duration = new Duration();
					duration.parse(rr);
					// Durations with a non-positive sign are ignored and the one hour default is
					// kept.
					if (duration.sign > 0)
					{
						refreshRate = duration.getMillis();
						Log2.info(TAG, "storing refresh rate  " + rr);
					}
					else
					{
						Log2.info(TAG, "ignoring negative refresh reate " + rr);
					}
				}
				catch (ParseException e)
				{
					Log2.info(TAG, "could not parse duration " + rr);
				}
			}
		}

		prop = davResource.getProperty("displayname");
		if (prop instanceof TextProperty)
		{
			displayName = ((TextProperty) prop).getValue();
		}

		if (TextUtils.isEmpty(displayName) && uri != null)
		{
			// no name given, create one from the uri
			String path = uri.getPath();
			// Strips one trailing slash and keeps the last path segment, so "/cal/work/" gives
			// "work".
			path = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
			displayName = path.substring(path.lastIndexOf("/") + 1);
		}

		prop = davResource.getProperty("calendar-color", "http://apple.com/ns/ical/");
		if (prop instanceof TextProperty)
		{
			color = parseColor(((TextProperty) prop).getValue());
		}

		prop = davResource.getProperty(MultiValueProperty.propertyName(), "urn:ietf:params:xml:ns:caldav");
		if (prop instanceof MultiValueProperty)
		{
			componentTypes = EnumSet.noneOf(CalendarComponent.class);
			for (Object compName : ((MultiValueProperty) prop).getValues())
			{
				try
				{
					componentTypes.add(CalendarComponent.valueOf((String) compName));
				}
				catch (IllegalArgumentException e)
				{
					try
					{
						// Retries in upper case with a fixed locale so the result does not depend
						// on the device language; names unknown in both forms are logged and
						// skipped.
						componentTypes.add(CalendarComponent.valueOf(((String) compName).toUpperCase(Locale.ENGLISH)));
					}
					catch (IllegalArgumentException e2)
					{
						Log2.error(TAG, "unknown component type " + compName);
					}
				}
			}
		}

		managed = true;

		// Thrown only after all properties are read. The instance is unusable without a uri
		// because the data file name and the database key derive from it.
		if (uri == null)
		{
			throw new IllegalArgumentException("No webcal url found in response.");
		}

		File storageBase = context.getCacheDir();
		File webCalsFolder = new File(storageBase, "webcals");
		if (!webCalsFolder.exists())
		{
			webCalsFolder.mkdirs();
		}

		// Here only ':' and '/' are replaced, so a uri with a query gives a different file name
		// than the uri constructor.
		dataFile = new File(webCalsFolder, uri.toString().replaceAll("[:/]", "_")).getAbsolutePath();
	}


	/**
	 * Return a list of all known web calendars.
	 * 
	 * @param context
	 *            {@link Context} to get the database instance.
	 * @param account
	 *            Optional account for which to list the resources. If this is null return all resources, even without
	 *            account.
	 */
	public static List listForAccount(Context context, Account account)
	{
		List resultList = new ArrayList<WebCalResource>(32);
		WebCalDatabaseHelper helper = new WebCalDatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c;
		// A null account returns every row, including rows without an account.
		if (account != null)
		{
			c =
				db.query("webcals", columnNames, "account_name=? and account_type=?", new String[] {
					account.name, account.type }, null, null, null);
		}
		else
		{
			c = db.query("webcals", columnNames, null, null, null, null, null);
		}
		try
		{
			if (c != null)
			{
				while (c.moveToNext())
				{
					resultList.add(new WebCalResource(context, c));
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			db.close();
		}

		return resultList;
	}


	/**
	 * Return a new {@link WebCalResource} for the given uri. If we already have an entry for this uri return the stored
	 * {@link WebCalResource}, otherwise create a new {@link WebCalResource}.
	 * 
	 * @param context
	 *            {@link Context} to use.
	 * @param uri
	 *            The subscription uri.
	 * @return A {@link WebCalResource} for this uri.
	 */
	public static WebCalResource getForUri(Context context, Uri uri)
	{
		WebCalDatabaseHelper helper = new WebCalDatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query("webcals", columnNames, "uri =?", new String[] { uri.toString() }, null, null, null);
		try
		{
			// Any other row count falls through to a fresh instance that is not stored until save
			// is called.
			if (c != null && c.getCount() == 1 && c.moveToFirst())
			{
				// return stored entry
				return new WebCalResource(context, c);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			db.close();
		}
		// nothing found, create a new instance
		return new WebCalResource(context, uri);
	}


	/**
	 * Create a new instance backed by a dav resource.
	 */
	public static WebCalResource fromDavResource(Context context, DavMultiStatus davResource)
	{
		WebCalResource res = new WebCalResource(context, davResource);
		WebCalDatabaseHelper helper = new WebCalDatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query("webcals", columnNames, "uri =?", new String[] { res.uri.toString() }, null, null, null);

		try
		{
			// Only a single matching row is used; with none or several the instance keeps only the
			// dav values and is not saved here.
			if (c != null && c.getCount() == 1 && c.moveToFirst())
			{
				// there is already an entry for this uri.
				// we have to keep the display name and the refresh rate, everything else
				// can be overwritten
				String displayName = res.displayName;
				long refreshRate = res.refreshRate;

				// This overwrites everything, including managed, with the stored row. The dav
				// display name is never empty here because the constructor falls back to the uri
				// path.
				res.loadFromCursor(c);

				// restore the display name unless it's empty
				if (!TextUtils.isEmpty(displayName))
				{
					res.displayName = displayName;
				}
				// The refresh rate from the dav response always wins, even when it is still the
				// one hour default.
				res.refreshRate = refreshRate;
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			db.close();
		}
		return res;
	}


	private void loadFromCursor(Cursor c)
	{
		uri = Uri.parse(c.getString(0));
		dataFile = c.getString(1);
		displayName = c.getString(2);
		fileEtag = c.getString(3);
		lastDownload = c.getLong(4);
		lastHead = c.getLong(5);
		expiryTime = c.getLong(6);
		refreshRate = c.getLong(7);
		managed = c.getInt(10) != 0;
		String accountName = c.getString(8);
		String accountType = c.getString(9);
		// The account is set only when both parts are stored; otherwise the field keeps its
		// previous value.
		if (accountName != null && accountType != null)
		{
			account = new Account(accountName, accountType);
		}
	}


	/**
	 * Parse a color value in the form of #RRGGBB or #RRGGBBAA, the alpha value of the latter is ignored.
	 */
	private static Integer parseColor(String colorString)
	{
		if (colorString == null)
		{
			return null;
		}

		if (colorString.startsWith("#"))
		{
			colorString = colorString.substring(1);
		}
		int rgb;
		try
		{
			// Parsed as a long because eight hex digits such as "FF000000" overflow int; the cast
			// keeps the low 32 bits.
			rgb = (int) Long.parseLong(colorString, 16);
		}
		catch (NumberFormatException e)
		{
			Log2.debug(TAG, "error in color " + colorString);
			return null;
		}

		// For #RRGGBBAA the low byte is alpha, so "#11223344" shifts to 0x112233 and becomes
		// 0xFF112233; six digits only get full opacity.
		if (colorString.length() > 6)
		{
			return (rgb >> 8 & 0xFFFFFF) | 0xFF000000;
		}
		else
		{
			return rgb | 0xFF000000;
		}
	}


	@Override
	public final Uri getUri()
	{
		return uri;
	}


	@Override
	public final void setColor(int color)
	{
		this.color = color;

	}


	public final String getFileEtag()
	{
		return fileEtag;
	}


	final void setServerLastModified(long lastModified)
	{
		serverLastModified = lastModified;
	}


	final void setServerEtag(String etag)
	{
		serverEtag = etag;
	}


	final void setFileEtag(String ctag)
	{
		fileEtag = ctag;
	}


	@Override
	public final ServerCapabilities getConnectionInfo()
	{
		return new ServerCapabilities(null);
	}


	@Override
	public final String getSyncToken()
	{
		// the actual "sync-token"
		String syncToken;
		// build a fallback token in case the server doesn't support 'getctag' from the expiry time or, if there is
		// none, from the download time plus the refresh rate.
		// as long as that time hasn't passed yet, the download time is used instead.
		long token = -1;
		if (expiryTime > 0)
		{
			token = expiryTime;
		}
		else if (lastDownload > 0)
		{
			token = lastDownload + refreshRate;
		}

		if (serverEtag != null)
		{
			syncToken = serverEtag;
		}
		else if (serverLastModified > 0)
		{
			syncToken = "" + serverLastModified;
		}
		else
		{
			// With no etag and no last-modified the token stays at lastDownload until the refresh
			// time passes. For lastDownload 1000 and refreshRate 3600000 it is "1000" until
			// 3601000, then "3601000". With no times at all it is "-1".
			syncToken = "" + (token > System.currentTimeMillis() ? lastDownload : token);
		}
		return syncToken;
	}


	public final void setAccount(Account account)
	{
		this.account = account;
	}


	final long getLastDownload()
	{
		return lastDownload;
	}


	final void setLastDownload(long lastDownload)
	{
		this.lastDownload = lastDownload;
	}


	final long getLastHead()
	{
		return lastHead;
	}


	@Override
	public final void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}


	@Override
	public final boolean supportsReport(QualifiedName reportType)
	{
		return false;
	}


	@Override
	public final boolean supportsComponent(CalendarComponent componentType)
	{
		// A null or empty set means every component type is treated as supported.
		return componentTypes == null || componentTypes.size() == 0 || componentTypes.contains((componentType));
	}


	@Override
	public final boolean isOnlyComponent(CalendarComponent componentType)
	{
		// Requires exactly one known type; an unknown or empty set never counts as a single
		// component.
		return componentTypes != null && componentTypes.size() == 1 && supportsComponent(componentType);
	}


	@Override
	public final String getDisplayName()
	{
		return displayName;
	}


	final void setExpiryTime(long expires)
	{
		expiryTime = expires;
	}


	final void setLastHead(long lastHead)
	{
		this.lastHead = lastHead;
	}


	final File getFile()
	{
		return new File(dataFile);
	}


	@Override
	public final Integer getColor()
	{
		return color;
	}


	public final void setRefreshRate(long refreshRate)
	{
		this.refreshRate = refreshRate;
	}


	/**
	 * Check if this resource needs to be downloaded in order to refresh the cached data file.
	 */
	final boolean isDownloadNeeded()
	{

		// Sources are checked in priority order: a server etag decides alone, else last-modified,
		// else the expiry time, else lastDownload plus refreshRate. A missing data file always
		// forces a download.
		return !new File(dataFile).isFile() || serverEtag != null && !serverEtag.equals(fileEtag)
			|| (serverEtag == null && (serverLastModified > 0 && serverLastModified > lastDownload))
			|| (serverEtag == null && serverLastModified <= 0 && (expiryTime > 0 && expiryTime < System
				.currentTimeMillis()))
			|| (serverEtag == null && serverLastModified <= 0 && expiryTime <= 0
			&& lastDownload + refreshRate < System.currentTimeMillis());
	}


	public final void delete(Context context)
	{
		File file = getFile();

		// try to delete the file
		if (file.isFile())
		{
			file.delete();
		}

		// delete webcal from db
		WebCalDatabaseHelper helper = new WebCalDatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("webcals", "uri =?", new String[] { uri.toString() });
		db.releaseReference();
	}


	public final boolean isManaged()
	{
		return managed;
	}


	public final void save(Context context)
	{
		WebCalDatabaseHelper helper = new WebCalDatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uri", uri.toString());
		if (account != null)
		{
			values.put("account_name", account.name);
			values.put("account_type", account.type);
		}
		values.put("data_file", dataFile);
		values.put("display_name", displayName);
		values.put("data_file_etag", fileEtag);
		values.put("last_download", lastDownload);
		values.put("last_head", lastHead);
		values.put("expiry_time", expiryTime);
		values.put("refresh_rate", refreshRate);
		values.put("managed", managed ? 1 : 0);
		// REPLACE deletes a conflicting row and inserts a new one, so columns not put here, such
		// as the account when it is null, get their defaults.
		db.insertWithOnConflict("webcals", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();

	}


	public final void readFromParcel(Parcel in)
	{
		uri = in.readParcelable(getClass().getClassLoader());
		dataFile = in.readString();
		displayName = in.readString();
		serverEtag = in.readString();
		fileEtag = in.readString();
		lastDownload = in.readLong();
		lastHead = in.readLong();
		expiryTime = in.readLong();
		refreshRate = in.readLong();
		managed = in.readInt() == 0 ? false : true;
		String accountName = in.readString();
		String accountType = in.readString();
		if (accountName != null && accountType != null)
		{
			account = new Account(accountName, accountType);
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Write order must match readFromParcel exactly.
		dest.writeParcelable(uri, flags);
		dest.writeString(dataFile);
		dest.writeString(displayName);
		dest.writeString(serverEtag);
		dest.writeString(fileEtag);
		dest.writeLong(lastDownload);
		dest.writeLong(lastHead);
		dest.writeLong(expiryTime);
		dest.writeLong(refreshRate);
		dest.writeInt(managed ? 1 : 0);
		// Two null strings mark a missing account; readFromParcel creates an Account only if both
		// strings are non-null.
		if (account != null)
		{
			dest.writeString(account.name);
			dest.writeString(account.type);
		}
		else
		{

			dest.writeString(null);
			dest.writeString(null);
		}
	}


	public final static Parcelable.Creator CREATOR = new WebCalResourceCreator();
}
