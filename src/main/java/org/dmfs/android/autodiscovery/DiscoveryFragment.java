/*
 * Shows the first setup page, where the user types an email address or account name. On attach it
 * binds DiscoveryService, and FragmentServiceConnection fills discoveryApi and bound. Each text
 * change then asks the api for a known provider or starts a LookupTask on the domain, whose result
 * returns through onHostResolved. Clicks look up SetupCallbacks on the parent fragment, then the
 * activity, and either open the password page or hand back a Discovery whose result is already
 * set. Until the service connects, edits change nothing on screen.
 */
package org.dmfs.android.autodiscovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

public final class DiscoveryFragment extends Fragment implements TextWatcher, View.OnClickListener, LookupCallback
{
	private EditText emailField;
	private TextView providerButton;
	private TextView manualButton;
	private TextView nextButton;
	/**
	 * Written by FragmentServiceConnection on connect and disconnect, which is why these two
	 * fields are package-private.
	 */
	DiscoveryApi discoveryApi;
	boolean bound = false;
	/**
	 * The provider button's state as inflated, restored whenever no provider or reachable host is
	 * known for the current input.
	 */
	private boolean defaultEnabled = false;
	private int defaultVisibility;
	private ServiceConnection serviceConnection = new FragmentServiceConnection(this);


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.discoveryFragmentLayout, container, false);

		emailField = (EditText) view.findViewById(ViewIds.input);

		providerButton = (TextView) view.findViewById(ViewIds.providerButton);
		providerButton.setOnClickListener(this);
		// Read before any change to the button, so later restores return it to the layout's own
		// state.
		defaultVisibility = providerButton.getVisibility();
		defaultEnabled = providerButton.isEnabled();

		manualButton = (TextView) view.findViewById(ViewIds.manualButton);
		manualButton.setOnClickListener(this);

		// this may be null depending on the UI flavour
		nextButton = (TextView) view.findViewById(ViewIds.nextButton);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		emailField.addTextChangedListener(this);

		return view;
	}


	@Override
	public final void onAttach(Activity activity)
	{
		super.onAttach(activity);
		activity.bindService(new Intent(activity, DiscoveryService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}


	@Override
	public final void onHostResolved(String host, InetAddress address)
	{
		if (nextButton == null && bound) // don't try to resolve the domain if we don't have a manual next button
		{
			String userInput = emailField.getText().toString();
			String domainName = discoveryApi.extractDomain(userInput);

			if (TextUtils.equals(host, domainName))
			{
				// A null address means the lookup failed, so the button falls back to its inflated
				// state.
				if (address != null)
				{
					// host resolved
					providerButton.setVisibility(View.VISIBLE);
					providerButton.setEnabled(true);
					providerButton.setText(getString(StringIds.hostResolvedText, host));
				}
				else
				{
					// host is currently not available
					providerButton.setVisibility(defaultVisibility);
					providerButton.setEnabled(defaultEnabled);
				}
			}
		}
	}


	@Override
	public final void afterTextChanged(Editable s)
	{
		if (bound)
		{
			String userInput = s.toString();
			String providerName = discoveryApi.discover(userInput);
			String domainName = discoveryApi.extractDomain(userInput);

			if (nextButton != null)
			{
				// user must enter a username and password, don't show any provider buttons
				nextButton.setEnabled(userInput.length() > 0);
			}
			else if (providerName != null)
			{
				// a provider was found
				providerButton.setVisibility(View.VISIBLE);
				providerButton.setEnabled(true);
				providerButton.setText(getString(StringIds.providerFoundText, providerName));
			}
			else if (domainName != null)
			{
				// A new task is started per edit, and each holds this fragment only weakly;
				// whichever result arrives is filtered in onHostResolved.
				new LookupTask(this).execute(domainName);
			}
			else
			{
				// no domain found no auto-setup possible
				providerButton.setVisibility(defaultVisibility);
				providerButton.setEnabled(defaultEnabled);
			}
		}
	}


	@Override
	public final void onDetach()
	{
		super.onDetach();
		// The service is unbound from getActivity(), the context it was bound to.
		getActivity().unbindService(serviceConnection);
		// Cleared here as well, so afterTextChanged stops calling the api once the fragment is
		// detached.
		bound = false;
	}


	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}


	@Override
	public final void onClick(View v)
	{
		// Clicks are ignored unless isAdded() holds.
		if (isAdded())
		{
			SetupCallbacks callbacks;
			Fragment f = getParentFragment();
			FragmentActivity activity = getActivity();
			// Callbacks are taken from getParentFragment() first, then from getActivity(); with neither, the click does
			// nothing.
			if (f != null && f instanceof SetupCallbacks)
			{
				callbacks = (SetupCallbacks) f;
			}
			else if (activity != null && activity instanceof SetupCallbacks)
			{
				callbacks = (SetupCallbacks) activity;
			}
			else
			{
				callbacks = null;
			}

			if (callbacks != null)
			{
				if (v.getId() == ViewIds.providerButton)
				{
					callbacks.showPasswordPage(emailField.getText().toString());
				}
				else if (v.getId() == ViewIds.manualButton)
				{
					String userInput = emailField.getText().toString();
					Discovery discovery = new Discovery(userInput);
					// The result is set before the callback, so isDone() is true and SetupActivity
					// can read the user name and the empty password without blocking.
					discovery.setResult("password:", new UserCredentialsSecret(getActivity(), userInput, "", null), null);
					callbacks.onSetupResult(discovery, null);
				}
				else if (v.getId() == ViewIds.nextButton)
				{
					// next button
					String userInput = emailField.getText().toString();

					String providerName = discoveryApi.discover(userInput);
					String domain = discoveryApi.extractDomain(userInput);

					// A provider or a domain leads to the password page; otherwise setup continues
					// at once with the raw input as user name and an empty password.
					if (!TextUtils.isEmpty(providerName) || !TextUtils.isEmpty(domain))
					{
						callbacks.showPasswordPage(emailField.getText().toString());
					}
					else
					{
						Discovery discovery = new Discovery(userInput);
						discovery.setResult("password:", new UserCredentialsSecret(getActivity(), userInput, "", null), null);

						callbacks.onSetupResult(discovery, null);
					}
				}
			}
		}
	}


	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

}
