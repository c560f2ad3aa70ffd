package org.dmfs.start;

import java.util.List;

import org.dmfs.provider.tasks.TaskProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.calendar.CalendarProvider;


/**
 * Starts the app in its host, Robolectric: creates and resumes the manifest's launcher activity (or the activity named by
 * <code>-Dactivity=</code>) and prints what its screen shows. Run it with <code>mvn -q test -Dtest=AppStart</code>; it is not part of the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// the providers of the host that the app uses
		CalendarProvider.register();
		TaskProvider.register();
		String name = System.getProperty("activity");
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


	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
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
