/*
 * Shows one sync account's settings as a preference screen, loading each value from the account's
 * user data in AccountManager when created and writing them back when destroyed. onCreate inflates
 * the preference resource and looks up each optional preference by key. It then restores each
 * one's state for the account given in the launching intent's "account" extra, and only afterwards
 * attaches the shared change listener and list summaries. The network choices share one integer
 * bit field under "DATASERVICES", read bit by bit on load and rebuilt bit by bit on destroy.
 * onDestroy also adds or removes periodic syncs for the regular and long-term windows, based on
 * the saved switches and intervals.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import org.dmfs.sync.PeriodicSyncs;

/**
 * An activity that implements the account preferences.
 * 
 */
public class AccountPreferenceEditor extends PreferenceActivity
{

	private final static String TAG = "org.dmfs.caldav.sync.AccountPreferenceEditor";

	/**
	 * Any preference below may be missing from the inflated resource, and findPreference then
	 * yields null. The code skips such a preference, except where it uses one unchecked: syncAuto,
	 * syncInterval and select_calendars always, the 3G, CDMA, GPRS and EDGE boxes whenever the 4G
	 * box exists, and longTermSyncInterval when long-term sync is on.
	 */
	private CheckBoxPreference syncOverGprs;
	private CheckBoxPreference syncOverWlan;
	private CheckBoxPreference syncOverEdge;
	private CheckBoxPreference syncOverBluetooth;
	private CheckBoxPreference syncOverLan;
	private CheckBoxPreference syncOverWimax;
	private CheckBoxPreference syncOverOther;
	private CheckBoxPreference syncOverCell;
	private CheckBoxPreference syncColorAndName;
	private CheckBoxPreference enablePush;
	private CheckBoxPreference paranoidTls;
	private AccountManager accountManager;
	/**
	 * Package-private, like syncAuto, syncInterval and longTermSync, so other classes in this
	 * package can reach it. It is set from the intent in onCreate; when no account was passed it
	 * stays null, and then nothing is loaded or saved.
	 */
	Account account;
	private CheckBoxPreference readOnly;
	CheckBoxPreference syncAuto;
	private CheckBoxPreference usePreemptiveAuthentication;
	private CheckBoxPreference fakeIosUserAgent;
	ListPreference syncInterval;
	private ListPreference syncRangePast;
	private ListPreference syncRangeFuture;
	CheckBoxPreference longTermSync;
	private ListPreference longTermSyncInterval;
	private ListPreference longTermSyncRangePast;
	private ListPreference longTermSyncRangeFuture;
	private CheckBoxPreference enforceDtend;
	private CheckBoxPreference syncOnDisplayOn;

	private CheckBoxPreference reportBrokenEvents;
	private CheckBoxPreference syncEverythingRegular;
	private CheckBoxPreference syncEverythingLongTerm;
	private EditTextPreference socketTimeout;

	private CheckBoxPreference addAppleDefaultAlarms;
	private CheckBoxPreference syncAttendees;
	private CheckBoxPreference useCompatSyncMethod;
	private ListPreference backgroundData;
	private CheckBoxPreference syncOver4g;
	private CheckBoxPreference syncOver3g;
	private CheckBoxPreference syncOverCdma;

	/**
	 * One listener instance, built with this activity, is shared by every preference that gets a
	 * change listener in onCreate.
	 */
	private final Preference.OnPreferenceChangeListener preferenceChangeListener = new AccountPreferenceChangeListener(this);

	/**
	 * Restores the value of a {@link ListPreference} previously stored in the {@link AccountManager}.
	 * 
	 * @param preference
	 *            The {@link ListPreference} to restore.
	 * @param userDataKey
	 *            The key the value is stored under.
	 * @param defaultValue
	 *            A resource id to a string which is used in case no value is found in the {@link AccountManager}.
	 */
	private void restoreListPreference(ListPreference preference, String userDataKey, int defaultValue)
	{
		// Null when the key is missing from the inflated resource; then nothing is restored.
		if (preference != null)
		{
			String value = accountManager.getUserData(account, userDataKey);
			// findIndexOfValue returns -1 for a stored value that is null or not one of the list's
			// entry values, so a missing or stale value falls back to the default. Example: a
			// stored "900" that matches no entry value is replaced by the default resource string.
			if (preference.findIndexOfValue(value) >= 0)
			{
				preference.setValue(value);
			}
			else
			{
				// defaultValue is a string resource id, not the value itself; if that string
				// matches no entry either, getEntry later returns null and the summary stays
				// empty.
				preference.setValue(getString(defaultValue));
			}
		}
	}


	/**
	 * Reacts to a result from an activity started from this screen, presumably through the
	 * calendar selection listener.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful result whose "name_changed" extra is true unchecks color-and-name
		// sync; any other result leaves the setting alone.
		if (resultCode == RESULT_OK && data.getBooleanExtra("name_changed", false))
		{
			if (syncColorAndName != null)
			{
				syncColorAndName.setChecked(false);
				// Persisted at once instead of waiting for onDestroy, which later writes the
				// checkbox state under the same key again.
				accountManager.setUserData(account, "sync_color_and_name", String.valueOf(false));
			}
		}
	}


	/**
	 * Called when the activity is created the first time. The method restores the values previously stored in the {@link AccountManager} and sets up listeners
	 * for various elements in the UI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, since the lookups search the preferences this
		// inflates.
		addPreferencesFromResource(ResourceIdPair.ACCOUNT_PREFERENCES);

		accountManager = AccountManager.get(this);

		// first get references to all preferences elements that may be used below

		// read-only
		readOnly = (CheckBoxPreference) findPreference("read_only");

		// sync enabled
		syncAuto = (CheckBoxPreference) findPreference("sync_auto");
		if (syncAuto != null)
		{
			// Attached before values are restored, which is harmless: the programmatic setChecked
			// and setValue calls below do not invoke change listeners, which fire only on user
			// changes.
			syncAuto.setOnPreferenceChangeListener(preferenceChangeListener);
		}

		/*
		 * authentication related preferences
		 */
		usePreemptiveAuthentication = (CheckBoxPreference) findPreference("use_preemptive_authentication");

		fakeIosUserAgent = (CheckBoxPreference) findPreference("fake_ios_user_agent");

		// sync interval
		syncInterval = (ListPreference) findPreference("syncinterval");

		// calendar defaults for the regular sync window
		syncRangePast = (ListPreference) findPreference("sync_range_past");
		syncRangeFuture = (ListPreference) findPreference("sync_range_future");

		// long term sync enabled
		longTermSync = (CheckBoxPreference) findPreference("long_term_sync");

		// long term sync interval
		longTermSyncInterval = (ListPreference) findPreference("long_term_sync_interval");
		longTermSyncRangePast = (ListPreference) findPreference("long_term_sync_range_past");
		longTermSyncRangeFuture = (ListPreference) findPreference("long_term_sync_range_future");

		// honor background data setting
		backgroundData = (ListPreference) findPreference("backgrounddata");

		// sync over cell
		syncOverCell = (CheckBoxPreference) findPreference("sync_over_cell");

		// sync over 4G
		syncOver4g = (CheckBoxPreference) findPreference("sync_over_4G");

		// sync over 3G
		syncOver3g = (CheckBoxPreference) findPreference("sync_over_3G");

		// sync over CDMA
		syncOverCdma = (CheckBoxPreference) findPreference("sync_over_CDMA");

		// sync over GPRS
		syncOverGprs = (CheckBoxPreference) findPreference("sync_over_GPRS");

		// sync over EDGE
		syncOverEdge = (CheckBoxPreference) findPreference("sync_over_EDGE");

		// sync over WLAN
		syncOverWlan = (CheckBoxPreference) findPreference("sync_over_WLAN");

		// sync over Bluetooth
		syncOverBluetooth = (CheckBoxPreference) findPreference("sync_over_BT");

		// sync over LAN
		syncOverLan = (CheckBoxPreference) findPreference("sync_over_LAN");

		// sync over wiMAX
		syncOverWimax = (CheckBoxPreference) findPreference("sync_over_WIMAX");

		// sync over everything else
		syncOverOther = (CheckBoxPreference) findPreference("sync_over_other");

		// sync everything for regular sync window
		syncEverythingRegular = (CheckBoxPreference) findPreference("sync_everything_regular");

		// sync everything for long term sync window
		syncEverythingLongTerm = (CheckBoxPreference) findPreference("sync_everything_long_term");

		// add Apple's default alarms
		addAppleDefaultAlarms = (CheckBoxPreference) findPreference("add_apple_default_alarms");

		// sync attendees
		syncAttendees = (CheckBoxPreference) findPreference("sync_attendees");

		enforceDtend = (CheckBoxPreference) findPreference("enforce_dtend");

		// report broken events
		reportBrokenEvents = (CheckBoxPreference) findPreference("report_broken_events");

		// sync when the display turns on
		syncOnDisplayOn = (CheckBoxPreference) findPreference("sync_on_display_on");

		// timeout for socket connections
		socketTimeout = (EditTextPreference) findPreference("socket_timeout");

		// use compatible sync method
		useCompatSyncMethod = (CheckBoxPreference) findPreference("use_compat_sync_method");

		// sync color and name after import
		syncColorAndName = (CheckBoxPreference) findPreference("sync_color_and_name");

		// enable push
		enablePush = (CheckBoxPreference) findPreference("enable_push");

		// paranoid TLS
		paranoidTls = (CheckBoxPreference) findPreference("paranoid_tls");

		// get the currently selected account.
		account = getIntent().getParcelableExtra("account");

		// The title and every restore step below depend on the "account" extra; without it the
		// preferences keep the state inflation gave them.
		if (account != null)
		{
			setTitle(getString(SyncConstants.ACCOUNT_SETTINGS_TITLE) + " " + account.name);
		}

		if (account != null)
		{
			if (readOnly != null)
			{
				// Boolean.parseBoolean returns false for null or for any text other than "true"
				// (in any case), so a missing key leaves a checkbox unchecked.
				boolean ro = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
				readOnly.setChecked(ro);
			}

			if (socketTimeout != null)
			{
				String string = accountManager.getUserData(account, "socket_timeout");
				// A null or empty stored timeout falls back to the default string resource; any
				// other text is shown as stored.
				socketTimeout.setText(TextUtils.isEmpty(string) ? getString(SyncConstants.DEFAULT_SOCKET_TIMEOUT) : string);
			}

			String string = accountManager.getUserData(account, "CONFLICTPOLICY");

			// syncAuto is used without a null check, so the resource must define "sync_auto".
			syncAuto.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC")));

			if (usePreemptiveAuthentication != null)
			{
				string = accountManager.getUserData(account, "PREEMPTIVEAUTH");
				boolean preemptive = Boolean.parseBoolean(string);
				usePreemptiveAuthentication.setChecked(preemptive);
			}

			if (fakeIosUserAgent != null)
			{
				string = accountManager.getUserData(account, "fake_user_agent");
				// Checked only when the stored agent equals this exact string; onDestroy writes
				// back either this string or an empty one.
				boolean fakeIos = TextUtils.equals(string, "iOS/5.0.1 (9A405) dataaccessd/1.0");
				fakeIosUserAgent.setChecked(fakeIos);
			}

			if (enforceDtend != null)
			{
				string = accountManager.getUserData(account, "enforce_dtend");
				boolean enforceDtend = Boolean.parseBoolean(string);
				// The local boolean shadows the field, so this. is needed to reach the checkbox.
				this.enforceDtend.setChecked(enforceDtend);
			}

			if (paranoidTls != null)
			{
				paranoidTls.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
			}

			if (useCompatSyncMethod != null)
			{
				string = accountManager.getUserData(account, "use_compat_sync_method");
				boolean compatSync = Boolean.parseBoolean(string);
				useCompatSyncMethod.setChecked(compatSync);
			}

			if (reportBrokenEvents != null)
			{
				boolean reportBrokenEvents = Boolean.parseBoolean(accountManager.getUserData(account, "report_broken_events"));
				// Same shadowing as with enforceDtend: the field is reached through this.
				this.reportBrokenEvents.setChecked(reportBrokenEvents);
			}

			if (addAppleDefaultAlarms != null)
			{
				string = accountManager.getUserData(account, "add_apple_default_alarm");
				boolean value = Boolean.parseBoolean(string);
				addAppleDefaultAlarms.setChecked(value);
			}

			if (syncEverythingRegular != null)
			{
				string = accountManager.getUserData(account, "sync_everything_regular");
				// the default is false
				boolean value = Boolean.parseBoolean(string);
				syncEverythingRegular.setChecked(value);
			}

			if (syncEverythingLongTerm != null)
			{
				string = accountManager.getUserData(account, "sync_everything_long_term");
				// the default is false
				boolean value = Boolean.parseBoolean(string);
				syncEverythingLongTerm.setChecked(value);
			}

			if (syncColorAndName != null)
			{
				string = accountManager.getUserData(account, "sync_color_and_name");
				// the default is true
				boolean value = string == null || Boolean.parseBoolean(string);
				syncColorAndName.setChecked(value);
			}

			if (syncAttendees != null)
			{
				string = accountManager.getUserData(account, "sync_attendees");
				// the default is false
				boolean value = Boolean.parseBoolean(string);
				syncAttendees.setChecked(value);
			}

			// sync interval (has default)
			restoreListPreference(syncInterval, "SYNCINTERVAL", SyncConstants.DEFAULT_SYNC_INTERVAL);

			// calendar defaults for the regular sync window
			restoreListPreference(syncRangePast, "SYNCRANGEPAST", SyncConstants.DEFAULT_SYNC_RANGE_PAST);
			// restoreListPreference ignores a null preference, so these calls need no null guard
			// of their own.
			restoreListPreference(syncRangeFuture, "SYNCRANGEFUTURE", SyncConstants.DEFAULT_SYNC_RANGE_FUTURE);

			if (longTermSync != null)
			{
				longTermSync.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "long_term_sync")));
			}

			// long term sync calendar defaults
			restoreListPreference(longTermSyncRangeFuture, "long_term_sync_range_future", SyncConstants.DEFAULT_LONG_TERM_SYNC_RANGE_FUTURE);
			restoreListPreference(longTermSyncRangePast, "long_term_sync_range_past", SyncConstants.DEFAULT_LONG_TERM_SYNC_RANGE_PAST);

			// long term sync interval (has default)
			restoreListPreference(longTermSyncInterval, "long_term_sync_interval", SyncConstants.DEFAULT_LONG_TERM_SYNC_INTERVAL);

			if (backgroundData != null)
			{
				// honor background data setting (has default)
				restoreListPreference(backgroundData, "HONOURBACKGROUNDDATA", SyncConstants.DEFAULT_HONOUR_BACKGROUND_DATA);
			}

			// A missing key makes Integer.parseInt throw NumberFormatException, as does
			// non-numeric text. In both cases the default bit field below is kept.
			string = accountManager.getUserData(account, "DATASERVICES");
			// Default bit field used when nothing valid is stored; onDestroy starts from the same
			// value.
			int dataServices = -2147483137;
			try
			{
				dataServices = Integer.parseInt(string);
			}
			catch (NumberFormatException e)
			{
				// keep the default
			}

			if (syncOverCell != null)
			{
				// Checked when any of the bits tested by the 4G, 3G, CDMA, GPRS and EDGE boxes is
				// set (0x20, 0x01, 0x02, 0x04 and 0x10, together 0x37). Example: a stored "9"
				// (0x01 | 0x08) checks this box, 3G and WLAN, and leaves 4G, CDMA, GPRS and EDGE
				// unchecked.
				syncOverCell.setChecked((dataServices & 0x37) != 0);
			}

			if (syncOver4g != null)
			{
				// The 4G box stands for the whole group: when it exists, the four other boxes in
				// it are set without their own null checks.
				syncOver4g.setChecked((dataServices & 0x20) == 0x20);
				syncOver3g.setChecked((dataServices & 0x01) == 0x01);
				syncOverCdma.setChecked((dataServices & 0x02) == 0x02);
				syncOverGprs.setChecked((dataServices & 0x04) == 0x04);
				syncOverEdge.setChecked((dataServices & 0x10) == 0x10);
			}

			if (syncOverWlan != null)
			{
				syncOverWlan.setChecked((dataServices & 0x08) == 0x08);
			}

			if (syncOverBluetooth != null)
			{
				syncOverBluetooth.setChecked((dataServices & 0x40) == 0x40);
			}

			if (syncOverLan != null)
			{
				syncOverLan.setChecked((dataServices & 0x80) == 0x80);
			}

			if (syncOverWimax != null)
			{
				syncOverWimax.setChecked((dataServices & 0x100) == 0x100);
			}

			if (syncOverOther != null)
			{
				// Integer.MIN_VALUE is the sign bit, so this box is checked exactly when the
				// stored number is negative.
				syncOverOther.setChecked((dataServices & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			}

			if (syncOnDisplayOn != null)
			{
				boolean value = Boolean.parseBoolean(accountManager.getUserData(account, "sync_on_display_on"));
				syncOnDisplayOn.setChecked(value);
			}
		}

		// Listeners and summaries are set after the restore, so each summary shows the restored
		// value rather than the inflated one.
		if (socketTimeout != null)
		{
			socketTimeout.setOnPreferenceChangeListener(preferenceChangeListener);
			socketTimeout.setSummary(socketTimeout.getText());
		}

		if (readOnly != null)
		{
			readOnly.setOnPreferenceChangeListener(preferenceChangeListener);
		}

		// The resource must define "syncinterval". getEntry gives the label for the current value,
		// or null if the value matches no entry.
		syncInterval.setOnPreferenceChangeListener(preferenceChangeListener);
		syncInterval.setSummary(syncInterval.getEntry());

		if (syncRangePast != null)
		{
			syncRangePast.setOnPreferenceChangeListener(preferenceChangeListener);
			syncRangePast.setSummary(syncRangePast.getEntry());
		}

		if (syncRangeFuture != null)
		{
			syncRangeFuture.setOnPreferenceChangeListener(preferenceChangeListener);
			syncRangeFuture.setSummary(syncRangeFuture.getEntry());
		}

		if (longTermSyncInterval != null)
		{
			longTermSyncInterval.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncInterval.setSummary(longTermSyncInterval.getEntry());
		}

		if (longTermSyncRangePast != null)
		{
			longTermSyncRangePast.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncRangePast.setSummary(longTermSyncRangePast.getEntry());
		}

		if (longTermSyncRangeFuture != null)
		{
			longTermSyncRangeFuture.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncRangeFuture.setSummary(longTermSyncRangeFuture.getEntry());
		}

		if (backgroundData != null)
		{
			backgroundData.setOnPreferenceChangeListener(preferenceChangeListener);
			backgroundData.setSummary(backgroundData.getEntry());
		}

		Preference selectCalendars = findPreference("select_calendars");
		// The resource must define "select_calendars"; its click listener receives this activity.
		selectCalendars.setOnPreferenceClickListener(new SelectCalendarsClickListener(this));
	}


	/**
	 * Writes every present preference back to the account's user data, then updates the periodic
	 * syncs. All of it is skipped when no account was passed. Apart from the reset in
	 * onActivityResult, this class stores settings only here, so changes reach AccountManager when
	 * the activity is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// save to account manager
		if (account != null)
		{
			if (readOnly != null)
			{
				accountManager.setUserData(account, "RO", String.valueOf(readOnly.isChecked()));
			}

			// Like syncAuto's restore, this needs "sync_auto" to exist.
			accountManager.setUserData(account, "PERIODICSYNC", String.valueOf(syncAuto.isChecked()));

			if (syncOnDisplayOn != null)
			{
				accountManager.setUserData(account, "sync_on_display_on", String.valueOf(syncOnDisplayOn.isChecked()));
			}

			if (usePreemptiveAuthentication != null)
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", String.valueOf(usePreemptiveAuthentication.isChecked()));
			}

			if (fakeIosUserAgent != null)
			{
				// Unchecking stores an empty string rather than removing the key; onCreate reads
				// both as unchecked.
				accountManager
					.setUserData(account, "fake_user_agent", fakeIosUserAgent.isChecked() ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			}

			if (enforceDtend != null)
			{
				accountManager.setUserData(account, "enforce_dtend", Boolean.toString(enforceDtend.isChecked()));
			}

			if (paranoidTls != null)
			{
				accountManager.setUserData(account, "paranoid_tls", Boolean.toString(paranoidTls.isChecked()));
			}

			if (useCompatSyncMethod != null)
			{
				accountManager.setUserData(account, "use_compat_sync_method", Boolean.toString(useCompatSyncMethod.isChecked()));
			}

			if (syncEverythingRegular != null)
			{
				accountManager.setUserData(account, "sync_everything_regular", Boolean.toString(syncEverythingRegular.isChecked()));
			}

			if (syncEverythingLongTerm != null)
			{
				accountManager.setUserData(account, "sync_everything_long_term", Boolean.toString(syncEverythingLongTerm.isChecked()));
			}

			if (reportBrokenEvents != null)
			{
				accountManager.setUserData(account, "report_broken_events", Boolean.toString(reportBrokenEvents.isChecked()));
			}

			if (addAppleDefaultAlarms != null)
			{
				accountManager.setUserData(account, "add_apple_default_alarm", Boolean.toString(addAppleDefaultAlarms.isChecked()));
			}

			if (syncColorAndName != null)
			{
				accountManager.setUserData(account, "sync_color_and_name", Boolean.toString(syncColorAndName.isChecked()));
			}

			if (syncAttendees != null)
			{
				accountManager.setUserData(account, "sync_attendees", Boolean.toString(syncAttendees.isChecked()));
			}

			if (socketTimeout != null)
			{
				// The text is stored as entered; an empty text is read back as the default by
				// onCreate.
				accountManager.setUserData(account, "socket_timeout", socketTimeout.getText());
			}

			// data services selection (has default)
			int dataServices = -2147483137;
			// Starts from the stored field, not zero. Bits with no checkbox on this screen, and
			// bits whose checkbox is absent, keep their stored state.
			try
			{
				dataServices = Integer.parseInt(accountManager.getUserData(account, "DATASERVICES"));
			}
			catch (NumberFormatException e)
			{
				// keep the default
			}

			if (syncOverCell != null)
			{
				// Sets or clears all five grouped bits together.
				dataServices &= ~0x37;
				dataServices |= (syncOverCell.isChecked() ? 0x37 : 0);
			}

			if (syncOver4g != null)
			{
				// If both the cell box and the 4G group exist, this block runs second and replaces
				// what the cell box wrote. Example: with cell checked but only 3G checked in the
				// group, the field first gets 0x37, then is cleared to keep just 0x01 of those
				// bits.
				dataServices &= ~0x37;
				dataServices |= (syncOver4g.isChecked() ? 0x20 : 0) | (syncOver3g.isChecked() ? 0x01 : 0)
					| (syncOverCdma.isChecked() ? 0x02 : 0) | (syncOverGprs.isChecked() ? 0x04 : 0)
					| (syncOverEdge.isChecked() ? 0x10 : 0);
			}

			if (syncOverBluetooth != null)
			{
				dataServices &= ~0x40;
				dataServices |= syncOverBluetooth.isChecked() ? 0x40 : 0;
			}

			if (syncOverWimax != null)
			{
				dataServices &= ~0x100;
				dataServices |= syncOverWimax.isChecked() ? 0x100 : 0;
			}

			if (syncOverLan != null)
			{
				dataServices &= ~0x80;
				dataServices |= syncOverLan.isChecked() ? 0x80 : 0;
			}

			if (syncOverOther != null)
			{
				// 0x7fffffff clears only the sign bit, which this box owns, before it is set again
				// from the box.
				dataServices &= 0x7fffffff;
				dataServices |= syncOverOther.isChecked() ? Integer.MIN_VALUE : 0;
			}

			if (syncOverWlan != null)
			{
				dataServices &= ~0x08;
				dataServices |= syncOverWlan.isChecked() ? 0x08 : 0;
			}

			// Written even when no network box exists. In that case the stored field, or the
			// default when none was valid, is written back unchanged.
			accountManager.setUserData(account, "DATASERVICES", String.valueOf(dataServices));

			// regular sync window
			if (syncRangePast != null)
			{
				// After a restore, each list holds either a stored entry value or the default
				// string, so the value written here is never the raw stored text that was
				// rejected.
				accountManager.setUserData(account, "SYNCRANGEPAST", syncRangePast.getValue());
			}

			if (syncRangeFuture != null)
			{
				accountManager.setUserData(account, "SYNCRANGEFUTURE", syncRangeFuture.getValue());
			}

			// sync interval
			accountManager.setUserData(account, "SYNCINTERVAL", syncInterval.getValue());

			// enable/disable long term sync
			if (longTermSync != null)
			{
				accountManager.setUserData(account, "long_term_sync", String.valueOf(longTermSync.isChecked()));
			}

			// save long term sync calendar defaults
			if (longTermSyncRangePast != null)
			{
				accountManager.setUserData(account, "long_term_sync_range_past", longTermSyncRangePast.getValue());
			}

			if (longTermSyncRangeFuture != null)
			{
				accountManager.setUserData(account, "long_term_sync_range_future", longTermSyncRangeFuture.getValue());
			}

			// save long term sync interval
			if (longTermSyncInterval != null)
			{
				accountManager.setUserData(account, "long_term_sync_interval", longTermSyncInterval.getValue());
			}

			if (backgroundData != null)
			{
				// save option for "honor background data" setting
				accountManager.setUserData(account, "HONOURBACKGROUNDDATA", backgroundData.getValue());
			}

			// enable or disable periodic sync for this account.
			Bundle b = new Bundle();
			// Marks the regular window; the same Bundle is cleared and reused for the long-term
			// window below.
			b.putString("sync_window", "regular");
			if (syncAuto.isChecked())
			{
				// remove previous periodic syncs
				PeriodicSyncs.removePeriodicSyncs(account, b);
				// Entries registered with the "regular" extras and with empty extras are both
				// removed before one is added with the current interval. That interval is the list
				// value parsed by Long.valueOf, so the entry values must be numeric text.
				PeriodicSyncs.removePeriodicSyncs(account, new Bundle());
				// enable periodic syncs
				PeriodicSyncs.addPeriodicSyncs(account, Long.valueOf(syncInterval.getValue()).longValue(), b);
			}
			else
			{
				// When automatic sync is off, both kinds of regular-window entries are removed and
				// nothing is added.
				PeriodicSyncs.removePeriodicSyncs(account, new Bundle());
				PeriodicSyncs.removePeriodicSyncs(account, b);
			}

			// enable or disable periodic long term sync for this account
			b.clear();
			// Long-term entries for the "com.android.calendar" authority are added only when
			// automatic sync is on and the long-term box exists, is checked and is enabled. A
			// disabled box counts as off even when checked.
			b.putString("sync_window", "long_term");
			// enable periodic syncs if autosync is enabled in the account settings
			// as well as long term sync
			if (syncAuto.isChecked() && longTermSync != null && longTermSync.isChecked() && longTermSync.isEnabled())
			{
				// longTermSyncInterval is used without a null check, so it must exist whenever the
				// long-term box can be on, and its value must parse as a long.
				PeriodicSyncs.addPeriodicSyncsFor(account, Long.valueOf(longTermSyncInterval.getValue()).longValue(), b, "com.android.calendar");
			}
			else
			{
				// disable otherwise
				PeriodicSyncs.removePeriodicSyncsFor(account, b, "com.android.calendar");
			}

		}

		// Called last, so the base class teardown follows the save and the sync updates.
		super.onDestroy();
	}
}
