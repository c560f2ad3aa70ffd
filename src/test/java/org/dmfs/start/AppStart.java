/*
 * Boots the app under Robolectric, outside the test suite. It registers the calendar, task and
 * contacts providers, tells the shadow content resolver about the manifest's sync adapters, and
 * maps binds for the app's own services to created service instances. After these registrations it
 * builds and resumes one activity: the one named by the "activity" system property, or else the
 * first launcher activity found. The activity's title and the visible text of its view tree are
 * printed to standard output.
 */
package org.dmfs.start;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.provider.tasks.TaskProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.calendar.CalendarProvider;
import com.android.contacts.ContactsProvider;


/**
 * Starts the app in its host, Robolectric: creates and resumes the manifest's launcher activity (or the activity named by
 * <code>-Dactivity=</code>) and prints what its screen shows. Run it with <code>mvn -q test -Dtest=AppStart</code>; it is not part of the
 * test suite.
 */
@RunWith(HttpClientTestRunner.class)
public class AppStart
{
	/**
	 * Namespace of the android: attributes read from the sync adapter XML.
	 */
	private final static String ANDROID = "http://schemas.android.com/apk/res/android";


	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// the providers of the host that the app uses
		CalendarProvider.register();
		TaskProvider.register();
		ContactsProvider.register();
		registerSyncAdapters(context);
		bindServices(context);
		String name = System.getProperty("activity");
		// Without the property, the first activity in this package that answers MAIN with the
		// launcher category is used; if there is none, a message is printed and nothing starts.
		if (name == null || name.isEmpty())
		{
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
			List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
			if (found.isEmpty())
			{
				System.out.println("The app " + context.getPackageName() + " declares no launcher activity yet.");
				return;
			}
			name = found.get(0).activityInfo.name;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(context.getPackageName(), name));
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
		System.out.println("Activity: " + name);
		System.out.println("Title: " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
	}


	/**
	 * Tells the host's sync manager about the sync adapters that the manifest declares, as Android does when it installs the app.
	 */
	private static void registerSyncAdapters(Context context) throws Exception
	{
		List<SyncAdapterType> types = new ArrayList<SyncAdapterType>();
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
		// GET_META_DATA is requested so that each service's android.content.SyncAdapter XML can be
		// loaded.
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA))
		{
			XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(context.getPackageManager(), "android.content.SyncAdapter");
			// loadXmlMetaData gives null for a service without that entry, which skips it.
			// Otherwise each sync-adapter tag adds one type, and userVisible and supportsUploading
			// count as true when they are absent.
			while (xml != null && xml.next() != XmlPullParser.END_DOCUMENT)
			{
				if (xml.getEventType() == XmlPullParser.START_TAG && "sync-adapter".equals(xml.getName()))
				{
					types.add(new SyncAdapterType(value(context, xml, "contentAuthority"), value(context, xml, "accountType"),
						xml.getAttributeBooleanValue(ANDROID, "userVisible", true), xml.getAttributeBooleanValue(ANDROID, "supportsUploading", true)));
				}
			}
		}
		// The collected types, possibly none, go to the shadow resolver as one array.
		ShadowContentResolver.setSyncAdapterTypes(types.toArray(new SyncAdapterType[types.size()]));
	}


	private static String value(Context context, XmlResourceParser xml, String name)
	{
		// A resource reference is resolved to its string; otherwise the literal attribute text is
		// returned, or null if the attribute is absent.
		int id = xml.getAttributeResourceValue(ANDROID, name, 0);
		return id != 0 ? context.getString(id) : xml.getAttributeValue(ANDROID, name);
	}


	/**
	 * Android binds the app's own services in the app's process; Robolectric is told which service answers a bind to each one.
	 */
	@SuppressWarnings("unchecked")
	private static void bindServices(Context context) throws Exception
	{
		ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
		// services is null when the manifest declares none, and the empty array covers that case.
		for (ServiceInfo service : services == null ? new ServiceInfo[0] : services)
		{
			ComponentName component = new ComponentName(context.getPackageName(), service.name);
			Intent bind = new Intent().setComponent(component);
			// Each service is created, and the binder from its onBind is what a later bind to that
			// component receives.
			Service instance = Robolectric.buildService((Class<? extends Service>) Class.forName(service.name), bind).create().get();
			Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(bind, component, instance.onBind(bind));
		}
	}


	private static void print(View view, String indent)
	{
		// An invisible view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Only TextViews with non-empty text are printed, and children use the same indent as
		// their parent.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i)
			{
				print(group.getChildAt(i), indent);
			}
		}
	}
}
