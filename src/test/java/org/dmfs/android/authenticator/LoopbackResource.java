package org.dmfs.android.authenticator;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.DavClient;

import com.sun.net.httpserver.HttpServer;


/**
 * A resource on loopback that records the Authorization header of the request it gets, and rejects a request without one.
 */
final class LoopbackResource
{
	private LoopbackResource()
	{
	}


	/**
	 * Request the resource with a {@link DavClient} that authenticates pre-emptively with the handler, as the sync adapters set it up; returns the
	 * Authorization header that came in.
	 */
	static String authorizationOf(AuthHandler handler) throws Exception
	{
		final String[] received = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received[0] = exchange.getRequestHeaders().getFirst("Authorization");
			exchange.sendResponseHeaders(received[0] == null ? 401 : 200, 0);
			exchange.close();
		});
		server.start();
		try
		{
			DavClient client = new CalDavClient("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
			client.configure(handler);
			client.setAuthSchemeFactory(handler.getAuthSchemeFactory(), true);
			client.getContent("calendars/");
			return received[0];
		}
		finally
		{
			server.stop(0);
		}
	}
}
