package org.dmfs.android.contactutils.accounts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class that copies a contact's photo from one account to another.
 * 
 */
public final class ContactPhotoCopier
{
    private ContentResolver contentResolver;


    public ContactPhotoCopier(Context context)
    {
        contentResolver = context.getContentResolver();
    }


    /**
     * Errors on close are ignored, because the copy result has already been decided.
     */
    private static void closeQuietly(Closeable stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }


    /**
     * Copy the photo of src contact to the dest contact.
     * 
     * @param srcContactId
     *            The source contact id, i.e. Contacts._ID.
     * @param destRawId
     *            The destination raw contact id, i.e. RawContacts._ID.
     * @param override
     *            if <code>true</code> override the dest contact's photo if it already has one, otherwise don't copy anything.
     * 
     * @return <code>true</code> if the photo was copied, <code>false</code> if nothing was copied.
     */
    @TargetApi(14)
    public final boolean copyPhoto(long srcContactId, long destRawId, boolean override)
    {
        // DISPLAY_PHOTO and the high-res overload of openContactPhotoInputStream need API 14.
        // Below that, this always returns false.
        if (Build.VERSION.SDK_INT >= 14)
        {
            AssetFileDescriptor thumbnailFile = null;
            InputStream inputThumbnailStream = null;
            OutputStream outputThumbnailStream = null;

            Uri contactUri, thumbnailUri;
            Uri destPhotoUri;

            // The source is an aggregated contact, so its photo may come from any of its raw
            // contacts.
            contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, srcContactId);

            // check if the dest contact already has a photo
            if (!override)
            {
                thumbnailUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, destRawId);
                thumbnailUri = Uri.withAppendedPath(thumbnailUri, Contacts.Photo.DISPLAY_PHOTO);
                try
                {
                    // A missing photo throws FileNotFoundException, so a non-null descriptor means
                    // the destination already has a photo.
                    thumbnailFile = contentResolver.openAssetFileDescriptor(thumbnailUri, "r");
                    if (thumbnailFile != null)
                    {
                        // there is an existing photo available, so we don't copy anything
                        return false;
                    }
                }
                catch (FileNotFoundException e)
                {
                    // no file -> no current photo -> go on with the copying
                }
                finally
                {
                    if (thumbnailFile != null)
                    {
                        // The finally block also closes the descriptor on the early return above.
                        closeQuietly(thumbnailFile.getParcelFileDescriptor());
                    }
                }
            }

            // Get an input stream for the high-res photo
            try
            {
                // true prefers the full display photo and falls back to the thumbnail. null means
                // the source has no photo, and the result is false.
                inputThumbnailStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri, true);
                if (inputThumbnailStream != null)
                {
                    // Get an output stream for the display photo of the dest raw contact
                    destPhotoUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, destRawId);
                    destPhotoUri = Uri.withAppendedPath(destPhotoUri, Contacts.Photo.DISPLAY_PHOTO);
                    outputThumbnailStream = contentResolver.openOutputStream(destPhotoUri);
                    // Copy the data
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = inputThumbnailStream.read(buffer)) != -1)
                    {
                        outputThumbnailStream.write(buffer, 0, read);
                    }
                    // the copy was successful
                    return true;
                }
            }
            catch (FileNotFoundException e)
            {
                // no photo, nothing copied
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Both streams are closed here even after the return above, because finally still
                // runs.
                closeQuietly(inputThumbnailStream);
                closeQuietly(outputThumbnailStream);
            }
            // return false if no photo was copied
            return false;
        }

        // Reached only below API 14.
        return false;
    }
}
