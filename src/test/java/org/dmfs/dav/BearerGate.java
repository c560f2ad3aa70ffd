/*
 * Runs a loopback HTTP server that checks bearer tokens in front of Radicale. Each request's token
 * is checked with the OAuth2 provider. A valid request is replayed to Radicale with a fixed Basic
 * authorization for the user and password given to the constructor, and Radicale's status, headers
 * and body are copied back. The server starts in the constructor, so baseUrl works at once, and
 * stop releases the port.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.dmfs.oauth2.stub.LoopbackOAuth2Provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


/**
 * A resource server in front of Radicale for the OAuth2 tests: it forwards a request with an access token of the provider stand-in to Radicale as the
 * given user, and answers any other with 401 and a Bearer challenge.
 */
public final class BearerGate
{
	private final HttpServer server;
	private final Radicale radicale;
	private final LoopbackOAuth2Provider provider;
	/**
	 * Built once from user:password as UTF-8, then Base64-encoded, and sent on every forwarded
	 * request in place of the bearer token.
	 */
	private final String basic;


	public BearerGate(Radicale radicale, LoopbackOAuth2Provider provider, String user, String password) throws IOException
	{
		this.radicale = radicale;
		this.provider = provider;
		this.basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system choose a free port, which baseUrl reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::forward);
		server.start();
	}


	/**
	 * The gate's base URL.
	 */
	public String baseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}


	public void stop()
	{
		server.stop(0);
	}


	private void forward(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// substring(7) drops the seven-character "Bearer " prefix; a missing header, another
		// scheme, or a token the provider rejects all end in the 401.
		if (authorization == null || !authorization.startsWith("Bearer ") || !provider.isValid(authorization.substring(7)))
		{
			exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"dav\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		final String method = exchange.getRequestMethod();
		// An anonymous subclass lets any method name, such as PROPFIND or REPORT, carry a body to
		// Radicale.
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return method;
			}
		};
		// getRequestURI keeps the path and query, which are appended to Radicale's base.
		request.setURI(java.net.URI.create(radicale.baseUrl + exchange.getRequestURI()));
		// Only these headers are copied; the caller's own Authorization header is replaced by the
		// Basic one below.
		for (String name : new String[] { "Depth", "Content-Type", "If-Match", "If-None-Match" })
		{
			if (exchange.getRequestHeaders().getFirst(name) != null)
			{
				request.setHeader(name, exchange.getRequestHeaders().getFirst(name));
			}
		}
		request.setHeader("Authorization", basic);
		try (InputStream in = exchange.getRequestBody())
		{
			request.setEntity(new ByteArrayEntity(in.readAllBytes()));
		}
		try (CloseableHttpClient client = HttpClients.createDefault())
		{
			HttpResponse response = client.execute(request);
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			for (Header header : response.getAllHeaders())
			{
				// Length and transfer encoding are left out because sendResponseHeaders sets them
				// from the buffered body.
				if (!header.getName().equalsIgnoreCase("Content-Length") && !header.getName().equalsIgnoreCase("Transfer-Encoding"))
				{
					exchange.getResponseHeaders().add(header.getName(), header.getValue());
				}
			}
			// An empty body is sent with length -1, meaning no body, because 0 would tell
			// HttpServer to use chunked encoding.
			exchange.sendResponseHeaders(response.getStatusLine().getStatusCode(), body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
	}
}
