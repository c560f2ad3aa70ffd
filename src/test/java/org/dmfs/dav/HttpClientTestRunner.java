package org.dmfs.dav;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;


/**
 * Robolectric with the app's Apache httpclient 4.5: android-all carries an older org.apache.http of its own, which the sandbox would load in its place.
 */
public class HttpClientTestRunner extends RobolectricTestRunner
{
	public HttpClientTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}


	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		// the class is named too, because sandboxes are shared by configurations that name the same classes
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http")
			.doNotAcquireClass("org.apache.http.HttpEntity").build();
	}
}
