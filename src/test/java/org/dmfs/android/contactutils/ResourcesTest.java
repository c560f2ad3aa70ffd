package org.dmfs.android.contactutils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The app's own resources are linked into R and loaded by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void holderPointsAtTheAppsString()
	{
		assertEquals("The selected accounts don't match.", RuntimeEnvironment.getApplication().getString(StringIds.accountsDontMatch));
	}
}
