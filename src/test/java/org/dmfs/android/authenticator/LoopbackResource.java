package org.dmfs.android.authenticator;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.android.authenticator.auth.AuthHandler;

import com.sun.net.httpserver.HttpServer;


/**
 * A resource on loopback that challenges with the given auth scheme and records the Authorization header of the request it accepts.
 */
final class LoopbackResource
{
	private LoopbackResource()
	{
	}


	/**
	 * Request the resource with a client configured by the handler, as DavClient configures it; returns the Authorization header that came in.
	 */
	static String authorizationOf(AuthHandler handler, final String scheme) throws Exception
	{
		final String[] received = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization == null)
			{
				exchange.getResponseHeaders().set("WWW-Authenticate", scheme + " realm=\"test\"");
				exchange.sendResponseHeaders(401, -1);
			}
			else
			{
				received[0] = authorization;
				exchange.sendResponseHeaders(204, -1);
			}
			exchange.close();
		});
		server.start();
		try
		{
			DefaultHttpClient client = new DefaultHttpClient();
			handler.configure(client);
			HttpResponse response = client.execute(new HttpGet("http://" + server.getAddress().getAddress().getHostAddress() + ":"
				+ server.getAddress().getPort() + "/calendars/"));
			EntityUtils.consumeQuietly(response.getEntity());
			return received[0];
		}
		finally
		{
			server.stop(0);
		}
	}
}
