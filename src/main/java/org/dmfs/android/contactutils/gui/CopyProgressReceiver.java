package org.dmfs.android.contactutils.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dmfs.log.Log2;

/**
 * Forwards worker broadcasts to the fragment. The action strings must match the filters registered
 * in CopyProgressFragment.
 */
final class CopyProgressReceiver extends BroadcastReceiver
{
	final CopyProgressFragment copyProgressFragment;


	CopyProgressReceiver(CopyProgressFragment copyProgressFragment)
	{
		this.copyProgressFragment = copyProgressFragment;
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("contact_copy_progress_broadcast"))
		{
			// Missing extras default to 0. A copied count of exactly 1 is logged as the start of
			// the copy.
			int pendingContacts = intent.getIntExtra("pending_contacts", 0);
			int copiedContacts = intent.getIntExtra("copied_contacts", 0);
			if (copiedContacts == 1)
			{
				Log2.debug(CopyProgressFragment.TAG, "Broadcast received: Copy started");
			}
			copyProgressFragment.updateProgress(pendingContacts, copiedContacts);
		}
		else if (intent.getAction().equals("contact_copy_waiting_broadcast"))
		{
			Log2.debug(CopyProgressFragment.TAG, "Broadcast received: Waiting to copy");
			copyProgressFragment.waiting = true;
			copyProgressFragment.showWaiting();
		}
		else if (intent.getAction().equals("contact_copy_complete"))
		{
			Log2.debug(CopyProgressFragment.TAG, "Broadcast received: Copy complete");
			copyProgressFragment.showComplete();
			// unbind service if bound
			if (copyProgressFragment.bound)
			{
				// The connection may already be unbound. The IllegalArgumentException from that
				// case is swallowed, and bound is cleared either way so onDetach does not unbind a
				// second time.
				try
				{
					copyProgressFragment.activity.unbindService(copyProgressFragment.serviceConnection);
				}
				catch (IllegalArgumentException e)
				{
					// ignore exception
				}
			}
			copyProgressFragment.bound = false;
		}
	}
}
