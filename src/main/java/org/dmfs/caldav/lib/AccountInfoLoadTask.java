package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import org.dmfs.tasks.TaskEventWriter;
import org.dmfs.tasks.TaskListInfo;

/**
 * A task to read the current task list information of an account.
 */
final class AccountInfoLoadTask extends AsyncTask
{
    final EditCalendarsActivity activity;
    private EditCalendarsActivity attachedActivity = null;
    private final Context context;


    /**
     * Create the task to load the task list information.
     * 
     * @param pActivity
     *            The activity this task belongs to.
     */
    public AccountInfoLoadTask(EditCalendarsActivity pActivity, Context pContext)
    {
        activity = pActivity;
        context = pContext;
    }


    public final void detach()
    {
        attachedActivity = null;
    }


    public final void attach(EditCalendarsActivity pActivity)
    {
        attachedActivity = pActivity;
    }


    @Override
    protected final Object doInBackground(Object... params)
    {
        Account account = (Account) params[0];
        return new TaskEventWriter(context, account.name, account.type).getTaskLists();
    }


    @Override
    protected final void onPostExecute(Object result)
    {
        TaskListInfo[] tasks = (TaskListInfo[]) result;

        if (attachedActivity != null)
        {
            attachedActivity.remoteTasks = tasks;
        }
    }
}
