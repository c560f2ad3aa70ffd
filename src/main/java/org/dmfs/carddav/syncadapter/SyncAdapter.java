/*
 * Runs one CardDAV contacts sync for an account. It reads the account's settings from the account
 * manager and configures a CardDavClient with proxy, trust, auth, timeout and read-only mode. It
 * then checks the server and its address book privileges, and lets an EntitySynchronizer reconcile
 * the remote cards with the local contacts and groups. Changes and the new sync token are
 * committed only while the account still exists. The public static sync flags are shared by all
 * instances and overwritten per account, and the client is shut down on every exit path.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.carddav.CardDavInitializer;
import org.dmfs.carddav.ProxyHelper;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.carddav.photosync.PhotoSyncInitializer;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.contacts.LocalAddressbook;
import org.dmfs.contacts.LocalGroups;
import org.dmfs.contacts.LocalSyncSet;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.acl.PrivilegeNames;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.dav.sync.SyncCollectionName;
import org.dmfs.data.DataException;
import org.dmfs.sync.EntitySink;
import org.dmfs.entitysync.EntitySyncException;
import org.dmfs.entitysync.EntitySynchronizer;
import org.dmfs.entitysync.SyncStrategy;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.exceptions.MimeDirEncodingException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirIoException;
import org.dmfs.mimedir.exceptions.MimeDirSyntaxException;
import org.dmfs.util.UtilsException;
import org.dmfs.security.CertificateUtils;
import org.dmfs.sync.BaseSyncAdapter;
import org.dmfs.vcardadapter.CardDavSource;

/**
 * SyncAdapter to synchronize local contacts with the CardDAV server.
 */
public final class SyncAdapter extends BaseSyncAdapter
{
	private final static String TAG = "org.dmfs.carddav.syncadapter.SyncAdapter";

	/**
	 * Upper bound on entries per sync pass: 80 on Ice Cream Sandwich and later, 40 before. Divided
	 * by the reduce factor, it gives both the pass limit and the batch size.
	 */
	private final static int maxSyncSet = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 80 : 40;

	/**
	 * These flags are static and mutable: performAccountSync overwrites syncIm, syncPhoneticNames,
	 * syncRelations and groupType for each account, and the other flags are not set in this class.
	 */
	public static boolean syncPhoneticNames = false;
	public static boolean syncIm = false;
	public static boolean syncEnabled = true;
	public static boolean syncContacts = true;
	public static boolean syncRelations = false;
	public static boolean syncGroups = false;
	public static boolean syncPhotos = false;
	public static String groupType = null;


	public SyncAdapter(Context context)
	{
		super(context, true);
		CardDavInitializer.initialize(this.context);
	}


	@Override
	public boolean performAccountSync(Account account, Bundle extras, String authority, AuthHandler authHandler) throws IOException, InstantiationException,
		InterruptedException, KeyStoreException, NoSuchAlgorithmException, CertificateException, ExecutionException, TimeoutException, DataException,
		EntitySyncException, MimeDirSyntaxException, MimeDirIoException, MimeDirFormatException, MimeDirEncodingException, UtilsException
	{
		PhotoSyncInitializer.initialize(context.getApplicationContext());

		extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
		// The address_book_url setting takes precedence. When it is empty, the URL value is copied
		// into it, so later syncs read it directly.
		String addressBookUrlString = accountManager.getUserData(account, "address_book_url");
		if (TextUtils.isEmpty(addressBookUrlString))
		{
			// fall back to the "URL" setting
			addressBookUrlString = accountManager.getUserData(account, "URL");
			accountManager.setUserData(account, "address_book_url", addressBookUrlString);
		}
		final String user = accountManager.getUserData(account, "USER");
		String syncToken;
		// An empty token makes the sync start from scratch; otherwise the token stored by the last
		// successful sync is used.
		if (Boolean.parseBoolean(accountManager.getUserData(account, "FULLSYNC")))
		{
			/*
			 * Full sync requested - use an empty sync token.
			 */
			syncToken = "";
		}
		else
		{
			syncToken = accountManager.getUserData(account, "SYNCTOKEN");
			Log2.info(TAG, "using synctoken: " + syncToken);
		}
		// Local read-only mode comes from the RO setting or from waitForSyncResult(). It later
		// decides setReadOnly and one-way sync.
		final boolean lReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO")) || waitForSyncResult();
		final boolean lSingleOperations = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
		final boolean lPreemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));

		syncIm = Boolean.parseBoolean(accountManager.getUserData(account, "sync_im"));
		syncPhoneticNames = Boolean.parseBoolean(accountManager.getUserData(account, "sync_phonetic_names"));
		syncRelations = Boolean.parseBoolean(accountManager.getUserData(account, "sync_relations"));

		groupType = accountManager.getUserData(account, "group_type");

		// The group type is written to the local groups only when this sync may change local data.
		if (groupType != null && !lReadOnly)
		{
			LocalGroups.setGroupType(context.getContentResolver(), groupType, account.type, account.name);
		}

		final String conflictPolicy = accountManager.getUserData(account, "CONFLICTPOLICY");

		final X509Certificate lCert;
		// A PEM certificate stored in CERT is decoded here and added to the client's trusted
		// certificates further down; null means none is added.
		final String certPem = accountManager.getUserData(account, "CERT");
		if (certPem == null)
		{
			lCert = null;
		}
		else
		{
			lCert = CertificateUtils.decode(certPem);
		}

		// getInt yields 0 when the extra is absent, which maps to factor 1. Larger factors are
		// capped at maxSyncSet/2: with maxSyncSet 80, an extra of 50 gives 100 > 80, so the factor
		// becomes 40, the pass limit 80/40 = 2 and the batch size 80/40/2 = 1.
		int reduceSyncSet = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
		if (reduceSyncSet == 0)
		{
			reduceSyncSet = 1;
		}
		else
		{
			if (2 * reduceSyncSet > maxSyncSet)
			{
				reduceSyncSet = maxSyncSet / 2;
			}
		}
		if (reduceSyncSet > 1)
		{
			Log2.verbose(TAG, "reducing sync set by factor " + reduceSyncSet);
		}

		LocalGroups.setGroupType(context, account.name, account.type);
		Log2.verbose(TAG, "Syncing " + addressBookUrlString + " " + user);

		CardDavClient client = new CardDavClient(addressBookUrlString);
		// Everything after construction sits in this try, so the finally block shuts the client
		// down on every return and exception.
		try
		{
		client.setProxy(ProxyHelper.getProxyHost(context, account));

		if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
		{
			client.setHostnameVerifier(new AllowAllHostnameVerifier());
		}

		client.setKeyStore(new TrustStore(context).keyStore);

		// use the authentication handler for the client
		client.configure(authHandler);
		// the authentication handler provides it's own auth scheme factory
		client.setAuthSchemeFactory(authHandler.getAuthSchemeFactory(), lPreemptiveAuth);

		try
		{
			// Integer.parseInt throws NumberFormatException for a null or non-numeric setting; the
			// client then keeps its own timeout.
			client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
		}
		catch (Exception e)
		{
			// either the settings was null or an invalid string - use default
			Log2.verbose(TAG, "could not set socket timeout: " + e.getMessage());
		}

		String userAgent = context.getString(ResourceIds.userAgent);
		if (!TextUtils.isEmpty(userAgent))
		{
			client.setUserAgent(userAgent, new AndroidUserAgent(context));
		}

		if (lReadOnly)
		{
			client.setReadOnly();
			Log2.verbose(TAG, "one-way-sync enabled - syncing read only");
		}

		if (lCert != null)
		{
			client.addTrustedCertificate(lCert);
		}

		// A server that fails the CardDAV check ends the sync early with true, before any local
		// data is touched.
		if (!client.isCardDavServer())
		{
			return true;
		}

		// if basic auth is used, authenticate preemptively
		if ("BASIC".equalsIgnoreCase(client.getAuthScheme()))
		{
			// A BASIC scheme reported after the server check turns on preemptive authentication
			// regardless of the PREEMPTIVEAUTH setting.
			client.setPreemptiveAuth(true);
		}

		CardDavAddressbookResource remoteAddressBook = client.getAddressbookInfo();
		// The remote book counts as read-only when none of the all, write, write-content or
		// write-acl privileges is reported. Either this or the local read-only flag switches to
		// one-way sync.
		final boolean lRemoteReadOnly = !remoteAddressBook.supportsPrivilegeName(PrivilegeNames.all) && !remoteAddressBook.supportsPrivilegeName(PrivilegeNames.write)
			&& !remoteAddressBook.supportsPrivilegeName(PrivilegeNames.writeContent) && !remoteAddressBook.supportsPrivilegeName(PrivilegeNames.writeAcl);
		if (lRemoteReadOnly)
		{
			Log2.info(TAG, "address book on server is read-only - switching to one-way-sync"); //$NON-NLS-1$
		}

		final boolean lOneWaySync = lReadOnly | lRemoteReadOnly;

		LocalAddressbook localAddressbook = new LocalAddressbook(context, account.name, account.type);
		LocalGroups localGroups = new LocalGroups(context, account.name, account.type);
		if (!lOneWaySync)
		{
			// prepareForSync runs only for two-way sync, when local changes may be sent to the
			// server.
			localAddressbook.prepareForSync();
		}

		LocalSyncSet localSyncSet = new LocalSyncSet(localAddressbook, localGroups);

		// An empty local set forces a full sync even when a token is stored.
		if (localSyncSet.getEntries().length == 0)
		{
			/*
			 * The local address book is empty, so ignore the sync token to trigger a full synchronization.
			 */
			syncToken = "";
		}

		/*
		 * Check whether the server supports the sync-collection report.
		 */
		if (!remoteAddressBook.supportsReport(SyncCollectionName.syncCollectionName))
		{
			// In both branches, a server token longer than one character that equals the stored
			// token means nothing changed, so client.reset() replaces the request. Otherwise
			// servers without the sync-collection report get sync(null) and the others get
			// sync(syncToken).
			String currentAddrbookToken = remoteAddressBook.getSyncToken();
			if (!TextUtils.isEmpty(currentAddrbookToken) && currentAddrbookToken.length() > 1 && currentAddrbookToken.equals(syncToken))
			{
				// nothing changed on the server
				Log2.info(TAG, "no changes on remote address book, faking sync-collection");
				client.reset();
			}
			else
			{
				client.sync(null);
			}
		}
		else
		{
			// Make use of the synctoken we got before.
			String currentAddrbookToken = remoteAddressBook.getSyncToken();
			if (!TextUtils.isEmpty(currentAddrbookToken) && currentAddrbookToken.length() > 1 && currentAddrbookToken.equals(syncToken))
			{
				// nothing changed on the server
				Log2.info(TAG, "no changes on remote address book, faking sync-collection");
				client.reset();
			}
			else
			{
				client.sync(syncToken);
			}
		}

		EntitySink sink = new EntitySink();
		CardDavSource source = new CardDavSource(client);
		// The synchronizer is restricted to add operations only with one-way sync combined with
		// the SRO setting.
		boolean syncOnlyAddOps = lOneWaySync && lSingleOperations;
		EntitySynchronizer sync = new EntitySynchronizer(source, localSyncSet, lOneWaySync, syncOnlyAddOps, sink);
		// The batch size is half the pass limit: factor 1 on ICS and later gives passes of 80 and
		// batches of 40.
		sync.setBatchSize(maxSyncSet / reduceSyncSet / 2);
		// Strategy 1 applies when the policy is server or the sync is one-way. TextUtils.equals
		// tolerates a null policy, which selects strategy 2 in a two-way sync.
		boolean status;
		// strategy 1 is used if the server is configured to win or in one-way sync
		if (TextUtils.equals(conflictPolicy, "server") || lOneWaySync)
		{
			status = sync.sync(new SyncStrategy(1), maxSyncSet / reduceSyncSet);
		}
		else
		{
			status = sync.sync(new SyncStrategy(2), maxSyncSet / reduceSyncSet);
		}

		// If the account was removed while syncing, nothing is committed and true is returned.
		if (!hasAccount(account))
		{
			Log2.warn(TAG, "account has been removed during sync, not committing changes");
			return true;
		}

		// Synchronizer changes are committed before the local groups.
		sync.commit();
		localGroups.commit();

		// check account again because the commit may have taken some time
		if (!hasAccount(account))
		{
			Log2.warn(TAG, "account has been removed during commit, not storing sync token");
			return true;
		}

		// The new token is stored only when the sync reported success, so a failed pass leaves the
		// previous token in place. FULLSYNC is reset to false afterwards whatever the status.
		if (status)
		{
			String newSyncToken = remoteAddressBook.getSyncToken();
			accountManager.setUserData(account, "SYNCTOKEN", newSyncToken);
			Log2.info(TAG, "storing synctoken: " + newSyncToken);

			if (!client.isSyncFinished())
			{
				// start photo sync
				PhotoSyncService.start(context, account);
			}
		}

		/*
		 * There already was a full sync, so the next sync can be a delta sync
		 */
		accountManager.setUserData(account, "FULLSYNC", "false");

		// True only if the sync succeeded, the client does not report the sync finished, and the
		// sink recorded no failures.
		return status && !client.isSyncFinished() && !sink.hasFailures();
		}
		finally
		{
			client.shutdown();
		}
	}
}
