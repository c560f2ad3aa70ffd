/*
 * Second setup page. It reads a password for the user name given through withUserName. On submit
 * it builds a Discovery whose result is already set with that name and password. It passes that
 * Discovery to a DiscoveryStarter taken from the parent fragment or, failing that, the activity.
 * The name is kept both in a field and in the arguments bundle, so a recreated fragment still
 * knows it.
 */
package org.dmfs.android.autodiscovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.ui.PasswordEdit;

public final class PasswordFragment extends Fragment implements View.OnClickListener
{
	private PasswordEdit passwordEdit;
	/**
	 * Also held in the fragment arguments, which survive recreation.
	 */
	private String userName;


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(LayoutIds.passwordFragmentLayout, container, false);
		// Arguments take precedence. Without arguments, the value that withUserName stored in the
		// field is kept.
		userName = getArguments() == null ? userName : getArguments().getString("user_name");

		passwordEdit = (PasswordEdit) view.findViewById(ViewIds.input);

		View nextButton = view.findViewById(ViewIds.submitButton);
		nextButton.setOnClickListener(this);

		return view;
	}


	/**
	 * Attach a user name to a new {@link PasswordFragment}.
	 * 
	 * @param userName
	 *            The user name.
	 * @return This instance.
	 */
	public final PasswordFragment withUserName(String userName)
	{
		this.userName = userName;
		// Stores the name in arguments so it survives the fragment being recreated.
		Bundle arguments = new Bundle();
		arguments.putString("user_name", userName);
		setArguments(arguments);
		return this;
	}


	@Override
	public final void onClick(View v)
	{
		if (isAdded())
		{
			String password = passwordEdit.getPassword();

			// Looked up first on getParentFragment(), then on getActivity(); with neither, the click does nothing.
			Fragment f = getParentFragment();
			FragmentActivity activity = getActivity();
			DiscoveryStarter discoveryStarter;
			if (f != null && f instanceof DiscoveryStarter)
			{
				discoveryStarter = (DiscoveryStarter) f;
			}
			else if (activity != null && activity instanceof DiscoveryStarter)
			{
				discoveryStarter = (DiscoveryStarter) activity;
			}
			else
			{
				discoveryStarter = null;
			}

			if (discoveryStarter != null)
			{
				// setResult runs before startDiscovery, so DiscoveryTask's awaitResult returns at
				// once instead of blocking. The token carries the credentials that
				// DiscoveryService uses to configure its HTTP client.
				discoveryStarter.startDiscovery(new Discovery(userName).setResult("password:", new UserCredentialsSecret(getActivity(), userName, password, null),
					new UserCredentialsAuthToken(getActivity(), userName, password, null)));
			}
		}
	}
}
