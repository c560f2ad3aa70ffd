package org.dmfs.dav;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.protocol.HttpContext;

/**
 * Preemptively sets an auth scheme created by the given factory if credentials for the target host are known and no auth scheme has been set yet.
 */
public class AuthHeaderInterceptor implements HttpRequestInterceptor
{

    private final AuthSchemeFactory authSchemeFactory;


    public AuthHeaderInterceptor(AuthSchemeFactory authFactory)
    {
        this.authSchemeFactory = authFactory;
    }


    @Override
    public void process(HttpRequest request, HttpContext context)
    {
        // A null factory turns preemptive authentication off entirely.
        if (authSchemeFactory == null)
        {
            return;
        }

        // These HttpClient context keys hold the target auth state, target host and credentials
        // provider. All three must be present, or the casts and calls below fail.
        AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");

        // A scheme that is already set is left unchanged.
        if (authState.getAuthScheme() == null)
        {
            // we have no known auth scheme
            HttpHost targetHost = (HttpHost) context.getAttribute("http.target_host");

            CredentialsProvider credentialsProvider = (CredentialsProvider) context.getAttribute("http.auth.credentials-provider");

            // Credentials are looked up for the exact host name and port of the target.
            Credentials credentials = credentialsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
            /**
             * if we have credentials here we preemptively set the auth scheme created by the factory.
             */
            if (credentials != null)
            {
                // Any Authorization header already on the request is removed before the new scheme
                // and credentials are installed.
                request.removeHeaders("Authorization");
                authState.setAuthScheme(authSchemeFactory.newInstance(request.getParams()));
                authState.setCredentials(credentials);
            }

        }
    }

}
