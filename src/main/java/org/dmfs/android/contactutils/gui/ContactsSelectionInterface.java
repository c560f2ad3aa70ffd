package org.dmfs.android.contactutils.gui;

/**
 * Interface implemented by an Activity to handle contact selection requests from a {@link ContactSelectionFragment}.
 */
public interface ContactsSelectionInterface
{
	/**
	 * Called when the confirm button is pressed. No information about the checked contacts is
	 * passed.
	 */
	public void confirmSelection();
}
