/*
 * Syncs the contact photos of one account in the background: photo rows flagged with SYNC3=1 whose
 * SYNC2 holds an http URL are downloaded through a CardDavClient set up from the account's user
 * data, then resized, recompressed and written back. Flagged rows without a URL and without a
 * digest in SYNC1 get an MD5 digest stored instead. The constructor captures the account and
 * builds the sync-adapter Data URI that every update goes through, and run() does the whole job
 * once. On API 14 and newer, downloaded photos stay flagged and a second query after the download
 * loop stores their digests through buildDigestUpdate, which also clears the flag.
 */
package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.AuthRequest;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.bugNotifications.ErrorReportBuilder;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.contacts.utils.ContactPhotoUtils;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavProtocolException;
import org.dmfs.log.Log2;
import org.dmfs.sync.BaseSyncAdapter;
import org.dmfs.security.CertificateUtils;
import org.dmfs.util.Strings;

/**
 * A Thread to sync photo blobs in the background.
 */
final class PhotoSyncThread extends Thread
{
    final PhotoSyncService service;
    private final Context context;
    private final Account account;
    /**
     * Data URI scoped to this account with caller_is_syncadapter=true, so the contacts provider
     * treats these updates as coming from the sync adapter rather than as user edits.
     */
    private final Uri accountDataUri;
    /**
     * Target width and height handed to the resizer, read once when the thread is created, so a
     * config change during a run has no effect until the next thread.
     */
    private final int imageSize;


    /**
     * Only stores its arguments and derives imageSize and accountDataUri; no work happens until
     * run() is called on the started thread.
     */
    public PhotoSyncThread(PhotoSyncService service, Context context, Account account)
    {
        super();
        this.service = service;
        this.context = context;
        this.account = account;
        this.imageSize = PhotoSyncConfig.getInstance().getImageSize();
        this.accountDataUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }


    /**
     * Builds an update for Data row id that writes a hex MD5 digest to SYNC1 and resets SYNC3 to
     * 0. A digest from PhotoSyncConfig keyed by rawId (the PHOTO_FILE_ID column at both call
     * sites) takes precedence, and the blob is hashed only when that lookup returns null.
     */
    private ContentProviderOperation buildDigestUpdate(long id, long rawId, byte[] blob)
    {
        ContentProviderOperation op;
        String digest = PhotoSyncConfig.getInstance().getDigest("MD5", rawId);

        if (digest == null)
        {
            // compute the MD5 of the photo blob
            digest = CertificateUtils.toHex("", CertificateUtils.digest("MD5", blob));
        }
        ContentProviderOperation.Builder bob = ContentProviderOperation.newUpdate(accountDataUri);
        // The id is a long, so concatenating it into the selection needs no selection arguments.
        bob.withSelection(Data._ID + "=" + id, null);
        bob.withValue(Photo.SYNC3, 0); // set sync flag to 0, otherwise this sync adapter will process this image infinitely
        bob.withValue(Photo.SYNC1, digest);
        Log2.verbose("org.dmfs.carddav.photosync.PhotoSyncService", "updating digest for " + id + ": " + digest);
        op = bob.build();
        return op;
    }


    @Override
    public final void run()
    {
        // Reads the app's default preference file, which is named after the package with a
        // "_preferences" suffix.
        SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // cleanup old logs
        Log2.deleteOldLogs(context, Math.max(prefs.getInt("file_log_count", 6) - 1, 0));
        // Before this, old logs are pruned to file_log_count - 1, clamped at 0. With the default
        // 6, five old logs are kept, and a count of 0 gives max(-1, 0) = 0. A log level of "8"
        // means file logging is off: all old logs are deleted and no new log is started.
        try
        {
            int logLevel = Integer.parseInt(prefs.getString("file_log_level", "8"));

            if (logLevel != 8)
            {
                // Any level other than 8 opens a "photosync" log file that is flushed after every
                // entry.
                Log2.startLog(context, "photosync");
                Log2.setImmediateFlush();
            }
            else
            {
                Log2.deleteOldLogs(context, 0);
            }
            // The file level is set in both branches, so the value 8 also reaches Log2.
            Log2.setFileLevel(logLevel);
        }
        catch (IOException ioEx)
        {
            ioEx.printStackTrace();
        }

        // Column order matters, because the loops below read by index: 0 _ID, 1 SYNC2 (photo URL),
        // 2 SYNC4 (format passed to applyFormat), 3 SYNC1 (digest), 4 PHOTO_FILE_ID, 5 PHOTO blob.
        Cursor cursor = context.getContentResolver()
            .query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID, ContactsContract.Data.SYNC2, ContactsContract.Data.SYNC4, Photo.SYNC1, Photo.PHOTO_FILE_ID,
                    Photo.PHOTO }, "account_name=? AND account_type=? AND mimetype=? AND " + ContactsContract.Data.SYNC3 + "=1", new String[] { this.account.name,
                    this.account.type, Photo.CONTENT_ITEM_TYPE }, null);
        try
        {
            // A null cursor skips the whole sync; the finally block still closes the log file.
            boolean uri_exists = (cursor != null);

            if (uri_exists)
            {
                AccountManager accountManager = AccountManager.get(context);

                String url = accountManager.getUserData(account, "URL");

                String scope = accountManager.getUserData(account, "DATASERVICES");

                // An empty or missing DATASERVICES value gives -1. A non-numeric value throws
                // NumberFormatException, which reaches the Throwable handler and produces an error
                // report.
                int netMask = TextUtils.isEmpty(scope) ? -1 : Integer.parseInt(scope);

                boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));

                String honourBackgroundData = accountManager.getUserData(account, "HONOURBACKGROUNDDATA");

                if (BaseSyncAdapter.isConnectivitySufficient(context, netMask, honourBackgroundData))
                {
                    // Accounts without a stored token type fall back to the "password:" auth
                    // method.
                    final String authTokenType = accountManager.getUserData(account, "authtoken_type");

                    final AuthRequest request = AuthMethod.get(context, authTokenType != null ? authTokenType : "password:")
                        .createRequestForAccount(context, account);

                    CardDavClient client = new CardDavClient(url);
                    AuthHandler authHandler = request.getAuthHandler(context);

                    // Hostname checks are switched off only when the user data parses as "true"; a
                    // missing value parses as false.
                    if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
                    {
                        client.setHostnameVerifier(new AllowAllHostnameVerifier());
                    }
                    client.setKeyStore(new TrustStore(context).keyStore);

                    // The client gets the trust store and the account's auth handler before any
                    // request is made.
                    client.configure(authHandler);

                    String certAsString = accountManager.getUserData(account, "CERT");

                    if (certAsString != null)
                    {
                        // An account-specific certificate stored as a string is decoded and added
                        // to the trusted certificates as well.
                        client.addTrustedCertificate(CertificateUtils.decode(certAsString));
                    }
                    BatchOperations batch = new BatchOperations(context.getContentResolver(), "com.android.contacts");
                    // set when at least one photo has been downloaded
                    boolean needUpdate = false;

                    try
                    {
                    while (cursor.moveToNext())
                    {
                        try
                        {
                            // Column 1 is SYNC2, where the remote photo URL is kept.
                            String uri = cursor.getString(1);

                            ContentProviderOperation op = null;

                            // Rows with a URL are downloaded. Rows without one only get a digest,
                            // and only if SYNC1 is still empty.
                            if (uri != null && uri.startsWith("http"))
                            {
                                final long id = cursor.getLong(0);
                                final String mimeType = cursor.getString(2);

                                // remove the backslashes from URLs with escaped colons
                                if (uri.startsWith("http\\:") || uri.startsWith("https\\:"))
                                {
                                    Log2.info("org.dmfs.carddav.photosync.PhotoSyncService", "improperly quoted url found " + uri);
                                    uri = Strings.removeAll(uri, "\\");
                                }

                                // Checked again because the URL was possibly rewritten above.
                                if (uri != null && uri.startsWith("http"))
                                {
                                    Log2.verbose("org.dmfs.carddav.photosync.PhotoSyncService", "downloading photo from " + uri);
                                    // If no content comes back, op stays null, the row is not
                                    // touched and stays flagged for a later run.
                                    byte[] photoBlob = client.getContent(uri);
                                    if (photoBlob != null)
                                    {
                                        ImageResizer resizer = new ImageResizer(photoBlob);
                                        // The SYNC4 value read into mimeType picks the output
                                        // format before normalizing and scaling.
                                        ContactPhotoUtils.applyFormat(resizer, mimeType);
                                        resizer.normalize();
                                        // resize to the configured size
                                        resizer.setSize(this.imageSize, this.imageSize);

                                        // Quality depends on the resized dimension on API 14 and
                                        // newer: 200 gives 97, 640 gives 90, and 1080 gives 85,
                                        // because the middle band is strictly below 1080.
                                        int quality;
                                        if (Build.VERSION.SDK_INT >= 14)
                                        {
                                            if (resizer.getDimension() <= 256)
                                            {
                                                // apply some compression on smaller images
                                                quality = 97;
                                            }
                                            else if (resizer.getDimension() < 1080)
                                            {
                                                // apply some compression on medium sized images
                                                quality = 90;
                                            }
                                            else
                                            {
                                                // apply some compression on large images
                                                quality = 85;
                                            }
                                        }
                                        else
                                        {
                                            // high quality on older platforms
                                            quality = 95;
                                        }

                                        byte[] scaledPhotoBlob = resizer.compress(quality);

                                        // update contact with new photo blob and mark as coming from the sync adapter
                                        ContentProviderOperation.Builder bob = ContentProviderOperation.newUpdate(accountDataUri);
                                        // The row is updated through accountDataUri, so the change
                                        // is marked as coming from the sync adapter.
                                        bob.withSelection(Data._ID + "=" + id, null);
                                        bob.withValue(Photo.PHOTO, scaledPhotoBlob);
                                        // on API 14 and newer the photo stays flagged, its digest is stored in a second pass
                                        bob.withValue(Photo.SYNC3, Build.VERSION.SDK_INT >= 14 ? 1 : 0);
                                        // on older APIs the digest of the new photo is stored right away
                                        bob.withValue(Photo.SYNC1, Build.VERSION.SDK_INT >= 14 ? "" : CertificateUtils.toHex("", CertificateUtils.digest("MD5", scaledPhotoBlob)));

                                        op = bob.build();
                                        // The null check only guards the log line; the operation
                                        // has already been built.
                                        if (scaledPhotoBlob != null)
                                        {
                                            Log2.verbose("org.dmfs.carddav.photosync.PhotoSyncService", "image length: " + scaledPhotoBlob.length);
                                        }
                                    }
                                }
                                // needUpdate is set only for rows that were actually downloaded,
                                // not for digest-only updates.
                                if (op != null)
                                {
                                    needUpdate = true;
                                }
                            }
                            else if (TextUtils.isEmpty(cursor.getString(3)))
                            {
                                // no photo URI and no digest yet: store the digest of the current photo
                                op = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
                            }
                            if (op != null)
                            {
                                // Each row adds at most one operation.
                                batch.add(op);
                            }
                        }
                        catch (IOException e)
                        {
                            // A failed download or write is printed and the loop moves on to the
                            // next row, which stays flagged.
                            e.printStackTrace();
                        }
                        catch (IllegalStateException e)
                        {
                            // Same handling as for IOException: the row is skipped and stays
                            // flagged.
                            e.printStackTrace();
                        }
                        catch (IllegalArgumentException e)
                        {
                            // Same handling again, so a single bad URL or image never ends the
                            // loop.
                            e.printStackTrace();
                        }
                        // Flushes as soon as two operations are pending. For example, updates for
                        // rows 1 and 2 are applied right after row 2.
                        if (batch.size() > 1)
                        {
                            batch.applyOperations();
                        }
                    }
                    // Applies an operation still pending after the loop.
                    batch.applyOperations();
                    }
                    finally
                    {
                        // The client is shut down even when the loop throws, and before the second
                        // query runs.
                        client.shutdown();
                    }

                    // after new photos have been stored, store the digests of all photos that don't have one yet
                    if (needUpdate)
                    {
                        // The first cursor is closed before the variable is reassigned; the
                        // finally block only closes the cursor held at that point.
                        cursor.close();
                        cursor = context.getContentResolver()
                            .query(ContactsContract.Data.CONTENT_URI,
                                new String[] { ContactsContract.Data._ID, ContactsContract.Data.SYNC2, ContactsContract.Data.SYNC4, Photo.SYNC1,
                                    Photo.PHOTO_FILE_ID, Photo.PHOTO },
                                "account_name=? AND account_type=? AND mimetype=? AND " + ContactsContract.Data.SYNC3 + "=1", new String[] { this.account.name,
                                    this.account.type, Photo.CONTENT_ITEM_TYPE }, null);
                        // Any flagged row with an empty SYNC1 is hashed here, including a URL row
                        // whose download failed in the first pass. buildDigestUpdate resets SYNC3
                        // for each such row.
                        if (cursor != null)
                        {
                            // A fresh batch for this pass; the previous one was fully applied at
                            // the end of the first loop.
                            batch = new BatchOperations(context.getContentResolver(), "com.android.contacts");
                            while (cursor.moveToNext())
                            {
                                String checksum = cursor.getString(3);
                                if (TextUtils.isEmpty(checksum))
                                {
                                    ContentProviderOperation op = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
                                    if (op != null)
                                    {
                                        batch.add(op);
                                    }
                                }
                            }
                            // Everything from this pass is applied at once, with no intermediate
                            // flushes.
                            batch.applyOperations();
                        }
                    }
                }
                else
                {
                    // Nothing is queried or changed, and the photos stay flagged for the next run.
                    Log2.info("org.dmfs.carddav.photosync.PhotoSyncService", "insufficient connectivity: not syncing photos of " + this.account.name);
                }
            }
        }
        catch (AuthenticatorException e)
        {
            // Expected failures are only printed; the thread ends and no retry is scheduled here.
            e.printStackTrace();
        }
        catch (DavException e)
        {
            e.printStackTrace();
        }
        catch (DavProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Throwable t)
        {
            // Any other Throwable shows an error report, rendered as HTML when the message
            // contains a closing tag such as "</".
            new ErrorReportBuilder(context, t).setHtmlEnabled(t.getMessage() != null && t.getMessage().contains("</")).show();
            Log2.verboseWithThrowable("org.dmfs.carddav.photosync.PhotoSyncService", " " + t.getMessage(), t);
        }
        finally
        {
            // Closes whichever cursor is current: the first query's, or the second's after
            // needUpdate.
            if (cursor != null)
            {
                cursor.close();
            }
            try
            {
                // Runs on every exit path, after the cursor is closed.
                Log2.closeLogFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
