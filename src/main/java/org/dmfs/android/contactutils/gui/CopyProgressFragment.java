package org.dmfs.android.contactutils.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.dmfs.android.contactutils.LayoutIds;
import org.dmfs.android.contactutils.ResourceIds2;
import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.log.Log2;

/**
 * Shows copy progress from CopyWorkerService. Updates arrive as local broadcasts through
 * CopyProgressReceiver, and CopyServiceConnection tracks the binding.
 */
public final class CopyProgressFragment extends Fragment implements View.OnClickListener
{
	Activity activity;

	Context appContext;
	/**
	 * Set by the receiver when a waiting broadcast arrives and cleared by each progress update. It
	 * decides whether button2 sends a cancel.
	 */
	protected boolean waiting;
	private Button actionButton;
	private Button cancelButton;

	protected static final String TAG = "CopyProgressFragment";

	private ProgressBar progressBar;

	private TextView statusText;
	/**
	 * Set true only when the service connects. It is cleared on disconnect or completion.
	 */
	protected boolean bound;
	/**
	 * Set once bindService has been called, so onDetach releases the connection even if it never
	 * connected or was disconnected.
	 */
	private boolean bindCalled;
	private Intent copyIntent;
	/**
	 * Once the user cancels, no unregister broadcast is sent during teardown.
	 */
	protected boolean cancelled;


	/**
	 * Must be called before onAttach(Activity) runs. A non-null intent starts the worker; null only joins
	 * a worker that is already running.
	 */
	public void setCopyIntent(Intent intent)
	{
		copyIntent = intent;
	}

	protected int totalContacts;
	protected int copiedContacts;

	private BroadcastReceiver receiver = new CopyProgressReceiver(this);

	ServiceConnection serviceConnection = new CopyServiceConnection(this);


	/**
	 * Example: 12 pending and 3 copied give 0.25, so the bar shows 25. With 0 pending and 0
	 * copied, 0/0 is NaN, and the int cast turns it into 0. The counts are stored even when the
	 * view branch is skipped.
	 */
	protected final void updateProgress(int pendingContacts, int copiedContacts)
	{
		if (isAdded())
		{
			progressBar.setIndeterminate(false);
			waiting = false;
			// set progress bar to a percentage value
			float percent = (float) copiedContacts / pendingContacts;
			progressBar.setProgress((int) (percent * 100));
			String message = String.format(getString(ResourceIds2.copyProgressFormat), copiedContacts, pendingContacts);
			statusText.setText(message);
			// When the counts are equal, the button gets the same label that showComplete uses.
			if (copiedContacts == pendingContacts)
			{
				actionButton.setText(getString(ResourceIds2.copyButtonClose));
			}
			else
			{
				actionButton.setText(getString(ResourceIds2.copyButtonHide));
			}
			cancelButton.setVisibility(View.GONE);
		}
		totalContacts = pendingContacts;
		this.copiedContacts = copiedContacts;
	}


	protected final void showComplete()
	{
		progressBar.setIndeterminate(false);
		progressBar.setProgress(progressBar.getMax());
		statusText.setText(ResourceIds2.copyComplete);
		actionButton.setText(getString(ResourceIds2.copyButtonClose));
	}


	protected final void showWaiting()
	{
		progressBar.setIndeterminate(true);
		cancelButton.setVisibility(View.VISIBLE);
		actionButton.setText(getString(ResourceIds2.copyButtonHide));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.fragmentCopyProgress, container, false);

		progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
		statusText = (TextView) view.findViewById(android.R.id.text1);
		actionButton = (Button) view.findViewById(android.R.id.button1);
		cancelButton = (Button) view.findViewById(android.R.id.button2);

		actionButton.setText(getString(ResourceIds2.copyButtonHide));
		actionButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return view;
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		this.activity = activity;
		// The receiver is registered against the application context, and onDetach unregisters it from
		// that same context.
		appContext = this.activity.getApplicationContext();
		// register the local broadcast receivers
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
		// One receiver handles all three actions. CopyProgressReceiver branches on these exact
		// strings, so the names must stay in step.
		broadcastManager.registerReceiver(receiver, new IntentFilter("contact_copy_progress_broadcast"));
		broadcastManager.registerReceiver(receiver, new IntentFilter("contact_copy_waiting_broadcast"));
		broadcastManager.registerReceiver(receiver, new IntentFilter("contact_copy_complete"));

		if (copyIntent != null)
		{
			Log2.debug(TAG, "Copy intent received. Starting worker service");
			// bind the worker service
			bindCalled = true;
			activity.bindService(copyIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			// start worker service, with the copy intent unless the bind hands it on already
			Intent intent = "insert_records".equals(copyIntent.getAction()) ? new Intent(activity, CopyWorkerService.class) : copyIntent;
			activity.startService(intent);
		}
		else
		{
			Log2.debug(TAG, "No copy intent received. Binding worker service");
			// join worker service
			Intent intent = new Intent(activity, CopyWorkerService.class);
			// Without BIND_AUTO_CREATE this bind does not create the service. A false result
			// closes the activity.
			bindCalled = true;
			if (!activity.bindService(intent, serviceConnection, 0))
			{
				// no service to join, don't show the dialog
				this.activity.finish();
			}
		}
	}


	@Override
	public void onDetach()
	{
		super.onDetach();

		// unbind the worker service
		if (bindCalled)
		{
			try
			{
				activity.unbindService(serviceConnection);
			}
			catch (IllegalArgumentException e)
			{
				// the connection was already released
			}
		}

		// unregister from worker service if it wasn't cancelled
		if (!cancelled)
		{
			Intent intent = new Intent("contact_copy_worker_service_broadcast");
			intent.setPackage(getActivity().getPackageName());
			intent.putExtra("extra_unregister", true);
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}

		// unregister local broadcast receiver
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case android.R.id.button1:
				activity.finish();
				break;
			case android.R.id.button2:
				// button2 sends a cancel only while waiting. Either way it closes the activity,
				// just as button1 does.
				if (waiting)
				{
					// button should be used to cancel the copy
					Intent intent = new Intent("cancel_pending_records");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
					cancelled = true;
				}
				activity.finish();
				break;
		}
	}
}
