/*
 * Receives copy-pass start, completion and per-batch progress events from the executor.
 */
package org.dmfs.android.contactutils.service;

public interface CopyListener
{

	void onCopyStart();

	void onCopyComplete();

	void onContactsCopied();
}
