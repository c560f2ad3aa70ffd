package org.dmfs.android.contactutils.service;

import android.os.Binder;

/**
 * Binder returned to clients bound to the {@link CopyWorkerService}.
 */
public final class ServiceBinder extends Binder
{
	/**
	 * Gives bound clients in this package access to the service instance.
	 */
	final CopyWorkerService service;

	public ServiceBinder(CopyWorkerService localService)
	{
		service = localService;
	}
}
