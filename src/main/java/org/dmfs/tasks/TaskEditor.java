package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

import external.android.provider.Tasks;

import java.io.IOException;

import org.dmfs.contacts.BatchOperations;
import org.dmfs.log.Log2;

/**
 * Builds the content provider operations that insert, update or delete a single task row.
 * 
 */
public final class TaskEditor
{
    private final long rowId;
    private final String accountName;
    private final String accountType;
    protected final BatchOperations operations;
    private ContentProviderOperation.Builder builder;
    /**
     * Index in operations of the operation whose result identifies this editor's row, or -1
     * before any. Later operations select their row through it.
     */
    private int backRef = -1;
    private final Uri uri;
    private String sourceId = null;
    private final long listId;


    protected TaskEditor(String accountName, String accountType, long rowId, long listId, BatchOperations operations)
    {
        this.operations = operations;
        this.accountName = accountName;
        this.accountType = accountType;
        // Every operation carries the account and caller_is_syncadapter=true, so the provider
        // applies it as the sync adapter for that account.
        uri =
            Tasks.tasksUri.buildUpon().appendQueryParameter("account_name", accountName)
                .appendQueryParameter("account_type", accountType).appendQueryParameter("caller_is_syncadapter", "true")
                .build();
        this.listId = listId;
        this.rowId = rowId;
    }


    /**
     * For a task without a row id. sourceId lets update find the row by its sync id.
     */
    public TaskEditor(String accountName, String accountType, String sourceId, long list, BatchOperations operations)
    {
        this(accountName, accountType, -1, list, operations);
        this.sourceId = sourceId;
    }


    /**
     * Removes the task row, either by its id or by a back reference to a previous operation.
     * 
     * @throws IOException
     *             if neither a row id nor a back reference is known
     */
    public final ContentProviderOperation.Builder delete() throws IOException
    {
        Log2.verbose("org.dmfs.tasks.TaskEditor", "removing event from db " + rowId);
        builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
        if (rowId != -1)
        {
            builder.withSelection("_id=?", new String[] { String.valueOf(rowId) });
        }
        else
        {
            if (backRef != -1)
            {
                // The "-1" is a placeholder. withSelectionBackReference replaces argument 0 with
                // the result of operation backRef when the batch runs, such as the id of a row
                // inserted earlier in the same batch.
                builder.withSelection("_id=?", new String[] { "-1" });
                builder.withSelectionBackReference(0, backRef);
            }
            else
            {
                throw new IOException("No contact to update set!");
            }
        }

        return builder;
    }


    public final ContentProviderOperation.Builder insert(String sourceId, String syncVersion, boolean isConfirmed)
        throws IOException
    {
        // An editor already bound to a row or to an earlier operation cannot insert.
        if (rowId != -1 || backRef != -1)
        {
            throw new IOException("reference already set");
        }
        builder = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);
        // A null sourceId leaves both id columns unset.
        if (sourceId != null)
        {
            builder.withValue((isConfirmed) ? "original_instance_sync_id" : "_sync_id", sourceId);
        }
        builder.withValue("sync_version", syncVersion);
        builder.withValue("list_id", listId);
        // loadMeta reads _dirty to derive state 3, so rows written here do not come back as dirty.
        builder.withValue("_dirty", 0);
        return builder;
    }


    public final ContentProviderOperation.Builder update(String sourceId, String syncVersion, boolean isConfirmed)
        throws IOException
    {
        if (rowId != -1)
        {
            Log2.verbose("org.dmfs.tasks.TaskEditor", "update by id " + rowId + " " + sourceId);
            builder =
                ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, rowId)).withYieldAllowed(true);
            // Records the index this update will take once apply appends it.
            backRef = operations.size();
        }
        else
        {
            if (backRef != -1)
            {
                builder = ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
                builder.withSelection("_id=?", new String[] { "-1" });
                builder.withSelectionBackReference(0, backRef);
            }
            else if (!TextUtils.isEmpty(this.sourceId))
            {
                // Reached only when the editor was created with a non-empty sourceId. The
                // selection uses that stored sourceId.
                builder = ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
                Log2.verbose("org.dmfs.tasks.TaskEditor", "update by source");
                builder.withSelection(isConfirmed ? "original_instance_sync_id=?" : "_sync_id=?",
                    new String[] { this.sourceId });
                backRef = operations.size();
            }
            else
            {
                throw new IOException("No event to update set!");
            }

        }
        // An empty id or version leaves the stored value as it is.
        if (!TextUtils.isEmpty(sourceId))
        {
            builder.withValue(isConfirmed ? "original_instance_sync_id" : "_sync_id", sourceId);
        }
        if (!TextUtils.isEmpty(syncVersion))
        {
            builder.withValue("sync_version", syncVersion);
        }
        builder.withValue("_dirty", 0);
        return builder;
    }


    public final void apply()
    {
        // Requires a prior delete, insert or update. All values must be added to the builder
        // before this call.
        operations.add(builder.build());
        // For example, with 3 operations already queued this one sits at index 3, and, if no
        // back reference is set yet, later operations of this editor refer back to 3.
        if (backRef == -1)
        {
            backRef = operations.size() - 1;
        }
    }
}
