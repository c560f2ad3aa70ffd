package org.dmfs.dav;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;

final class SniHostSetter
{

	private final static AtomicReference cachedClassRef = new AtomicReference();

	private final WeakReference cachedClass;
	private final WeakReference cachedMethod;


	private SniHostSetter(Class klass, Method method)
	{
		cachedClass = new WeakReference(klass);
		cachedMethod = method == null ? null : new WeakReference(method);
	}


	private static Method lookupSetHostname(final Class klass)
	{
		Method method = null;
		try
		{
			method = klass.getMethod("setHostname", String.class);
		}
		catch (SecurityException e)
		{
			// we can just ignore this
		}
		catch (NoSuchMethodException e)
		{
			// we can just ignore this
		}
		cachedClassRef.set(new SniHostSetter(klass, method));
		return method;
	}


	public static void setHostname(String host, SSLSocket socket)
	{
		Method setHostnameMethod = null;

		Class klass = socket.getClass();
		SniHostSetter snh = (SniHostSetter) cachedClassRef.get();
		if (snh == null)
		{
			/*
			 * no cached class at all -> lookup the method
			 */
			setHostnameMethod = lookupSetHostname(klass);
		}
		else if (snh.cachedClass.get() != klass)
		{
			/*
			 * cache for a different class -> lookup the method
			 */
			setHostnameMethod = lookupSetHostname(klass);
		}
		else if (snh.cachedMethod == null)
		{
			/*
			 * we cached for the correct class and no method => nothing to do here
			 */
		}
		else
		{
			/*
			 * we cached for the correct class and we have a cached method
			 */
			setHostnameMethod = (Method) snh.cachedMethod.get();
			if (setHostnameMethod == null)
			{
				/*
				 * method has been garbage collected
				 */
				setHostnameMethod = lookupSetHostname(klass);
			}
		}

		if (setHostnameMethod != null)
		{
			try
			{
				setHostnameMethod.invoke(socket, host);
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}
}
