package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.AuthRequest;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.security.CertificateUtils;
import org.dmfs.webcal.WebCalResource;

/**
 * Task to load the calendars of an account from its CalDAV server. Because this may take a while we need to load those calendars in a non-Ui thread.
 * 
 */
final class CalDavLoadTask extends AsyncTask
{
    private final AccountManager accountManager;
    private EditCalendarsActivity attachedActivity = null;
    private Exception loadError = null;
    private CalDavClient davSession;
    final EditCalendarsActivity activity;
    private final Context context;


    /**
     * Create the loader task. This just prepares the task for execution.
     * 
     * @param pActivity
     *            The activity this loader belongs to.
     * @param tmpContext
     *            A {@link Context}.
     */
    public CalDavLoadTask(EditCalendarsActivity pActivity, Context tmpContext)
    {
        activity = pActivity;
        context = tmpContext;
        accountManager = AccountManager.get(context);
    }


    @Override
    protected final Object doInBackground(Object... params)
    {
        return loadCalendars((Account) params[0]);
    }


    @Override
    protected final void onPostExecute(Object result)
    {
        List<AbstractCalendarResource> calendars = (List<AbstractCalendarResource>) result;

        if (loadError != null)
        {
            activity.handleError(loadError);
        }
        else
        {
            ArrayList<CalendarEntry> calendarlist = new ArrayList<CalendarEntry>();
            if (calendars != null)
            {
                for (AbstractCalendarResource calendar : calendars)
                {
                    // add any calendar that supports events or tasks to the calendar list
                    if (calendar.supportsComponent(CalendarComponent.VEVENT) || (calendar.supportsComponent(CalendarComponent.VTODO))
                            || (calendar.isOnlyComponent(CalendarComponent.VTIMEZONE)))
                    {

                        // strip off the scheme to get a proper path
                        String calname = calendar.getUri().getPath();
                        Integer color = calendar.getColor();

                        String url = calendar.getUri().toString();

                        if (calendar instanceof CalDavCalendarResource)
                        {
                            // change scheme to caldav
                            url = "caldav" + url.substring(4);
                        }
                        else if (calendar instanceof WebCalResource)
                        {
                            // change scheme to webcal
                            url = "webcal" + url.substring(4);
                        }

                        CalendarEntry entry = new CalendarEntry(activity, calendar.getDisplayName(), url, calname, color == null ? 1 : color.intValue(),
                                true, calendar);

                        entry.setPriority(color);
                        entry.setOwnerName(calendar.getDisplayName());

                        // calendars that only announce VTIMEZONE are treated as supporting VTODO and VEVENT
                        if (calendar.supportsComponent(CalendarComponent.VTODO) || calendar.isOnlyComponent(CalendarComponent.VTIMEZONE))
                        {
                            entry.addComponentType(CalendarComponent.VTODO);
                        }
                        if (calendar.supportsComponent(CalendarComponent.VEVENT) || calendar.isOnlyComponent(CalendarComponent.VTIMEZONE))
                        {
                            entry.addComponentType(CalendarComponent.VEVENT);
                        }

                        calendarlist.add(entry);
                    }
                }
            }
            if (attachedActivity != null)
            {

                if (attachedActivity.adapter == null)
                {
                    attachedActivity.adapter = new CalendarListAdapter(activity, attachedActivity, calendarlist);
                    attachedActivity.listView.setAdapter(attachedActivity.adapter);
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= 11)
                    {
                        attachedActivity.adapter.addAll(calendarlist);
                    }
                    else
                    {
                        for (CalendarEntry addressInfo : calendarlist)
                        {
                            attachedActivity.adapter.add(addressInfo);
                        }
                    }
                }
            }
        }

    }


    private final List loadCalendars(Account... accounts)
    {
        Account account = accounts[0];
        try
        {

            String serverURL = accountManager.getUserData(account, "HOST");
            if (accountManager.getUserData(account, "URL").startsWith("webcal"))
            {
                // nothing to do here
                return null;
            }
            accountManager.getUserData(account, "USER");
            String fakeUserAgent = accountManager.getUserData(account, "fake_user_agent");
            boolean usePreemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));

            // retrieve the auth type
            String authTokenType = accountManager.getUserData(account, "authtoken_type");
            if (authTokenType == null)
            {
                // default to password authentication
                authTokenType = "password:";
            }

            // create a AuthenticatorHandler instance for this auth token type
            AuthRequest authHander = AuthMethod.get(context, authTokenType).createRequestForAccount(context, account);

            // now convert to AuthHandler
            AuthHandler authenticator = authHander.getAuthHandler(context);

            // create a new session

            davSession = new CalDavClient(activity, serverURL);

            // assign fake user agent string
            if (!TextUtils.isEmpty(fakeUserAgent))
            {
                davSession.setUserAgent(fakeUserAgent, (AndroidUserAgent) null);
            }
            else
            {
                davSession.setUserAgent(context.getString(R.string.user_agent), new AndroidUserAgent(context));
            }

            // add custom certificate if needed
            X509Certificate cert = null;
            String serializedCert = accountManager.getUserData(account, "CERT");
            if (serializedCert != null)
            {
                // deserialize trusted certificate, this may return null
                cert = CertificateUtils.decode(serializedCert);
                if (cert != null)
                {
                    davSession.addTrustedCertificate(cert);
                }
            }

            boolean useparanoidtls = Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls"));

            // enable or disable paranoid TLS
            davSession.setStrictSsl(useparanoidtls);

            // check whether we should disable host name verification
            boolean disablehostnameverification = Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"));

            if (disablehostnameverification)
            {
                // use a hostname verifier that accepts all host names
                davSession.setHostnameVerifier(new AllowAllHostnameVerifier());
            }

            davSession.setKeyStore(new TrustStore(context).keyStore);

            // apply authentication handler
            davSession.configure(authenticator);

            // set the auth scheme, optionally preemptive
            davSession.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), usePreemptiveAuth);

            // load calendars

            return davSession.getCalendars(URI.create(serverURL).getRawPath());

        }
        catch (Exception e)
        {
            // remember the error, it's reported in onPostExecute
            loadError = e;
            e.printStackTrace();
            return null;
        }
    }


    public final void detach()
    {
        attachedActivity = null;
    }


    public final void attach(EditCalendarsActivity pActivity)
    {
        attachedActivity = pActivity;
    }
}
