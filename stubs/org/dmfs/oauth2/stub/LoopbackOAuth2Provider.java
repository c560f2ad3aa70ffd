/*
 * Stand-in for an OAuth2 provider (a sign-in service, which is not rebuilt here). It answers on the loopback interface:
 * GET /auth is the authorization endpoint, POST /token the token endpoint (authorization code and refresh token grants),
 * GET /redirect the page the redirect URI names. The user always grants access, unless the scope is "deny". The app reaches it through its string resource oauth2_provider_factory,
 * which names LoopbackProviderFactory.
 */
package org.dmfs.oauth2.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


/**
 * Runs OAuth2 authorization and token endpoints on a loopback HTTP server at a random port;
 * start() publishes the instance that current() returns until stop() clears it. Issued codes and
 * tokens live only in in-memory collections shared by the handlers.
 */
public final class LoopbackOAuth2Provider
{
	/**
	 * The running provider.
	 */
	private static volatile LoopbackOAuth2Provider current;

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final String clientId = token();
	private final String clientSecret = token();

	/** authorization code → redirect URI it was issued for */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();


	private LoopbackOAuth2Provider() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/auth", this::authorize);
		server.createContext("/token", this::token);
		server.createContext("/redirect", exchange -> reply(exchange, 200, "text/plain", "signed in"));
		server.start();
	}


	/**
	 * Start the provider; the factory hands out its endpoints until it is stopped.
	 */
	public static LoopbackOAuth2Provider start() throws IOException
	{
		current = new LoopbackOAuth2Provider();
		return current;
	}


	/**
	 * The running provider.
	 */
	public static LoopbackOAuth2Provider current()
	{
		if (current == null)
		{
			throw new IllegalStateException("the loopback OAuth2 provider is not running");
		}
		return current;
	}


	public void stop()
	{
		server.stop(0);
		current = null;
	}


	public URI base()
	{
		return URI.create("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort());
	}


	public String clientId()
	{
		return clientId;
	}


	public String clientSecret()
	{
		return clientSecret;
	}


	/**
	 * Whether the access token was issued by this provider; a resource server stand-in asks this.
	 */
	public boolean isValid(String accessToken)
	{
		return accessTokens.contains(accessToken);
	}


	private void authorize(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String redirect = query.get("redirect_uri");
		if (redirect == null || !clientId.equals(query.get("client_id")) || !"code".equals(query.get("response_type")))
		{
			reply(exchange, 400, "text/plain", "invalid authorization request");
			return;
		}
		String result;
		if ("deny".equals(query.get("scope")))
		{
			result = "error=access_denied&error_description=" + URLEncoder.encode("the user refused", "UTF-8");
		}
		else
		{
			String code = token();
			codes.put(code, redirect);
			result = "code=" + code;
		}
		if (query.get("state") != null)
		{
			result += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
		}
		exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + result);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}


	private void token(HttpExchange exchange) throws IOException
	{
		if (!"POST".equals(exchange.getRequestMethod()))
		{
			reply(exchange, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> form = parse(read(exchange.getRequestBody()));
		// Client credentials are read only from the form body, whereas RFC 6749 requires token
		// endpoints to also accept them by HTTP Basic authentication.
		if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")))
		{
			error(exchange, 401, "invalid_client");
			return;
		}
		String grant = form.get("grant_type");
		String refreshToken = null;
		if ("authorization_code".equals(grant))
		{
			// A code works only once but never expires, unlike the short lifetime RFC 6749
			// recommends.
			String redirect = codes.remove(String.valueOf(form.get("code")));
			if (redirect == null || !redirect.equals(form.get("redirect_uri")))
			{
				error(exchange, 400, "invalid_grant");
				return;
			}
			refreshToken = token();
			refreshTokens.add(refreshToken);
		}
		else if ("refresh_token".equals(grant))
		{
			if (!refreshTokens.contains(form.get("refresh_token")))
			{
				error(exchange, 400, "invalid_grant");
				return;
			}
		}
		else
		{
			error(exchange, 400, "unsupported_grant_type");
			return;
		}
		String accessToken = token();
		accessTokens.add(accessToken);
		// expires_in announces 3600 seconds, yet isValid keeps accepting an issued access token
		// for as long as this provider runs.
		reply(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600"
			+ (refreshToken == null ? "" : ",\"refresh_token\":\"" + refreshToken + "\"") + "}");
	}


	private static void error(HttpExchange exchange, int status, String error) throws IOException
	{
		reply(exchange, status, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"rejected by the loopback provider\"}");
	}


	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}


	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}


	private static Map<String, String> parse(String encoded) throws IOException
	{
		Map<String, String> result = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty())
		{
			for (String pair : encoded.split("&"))
			{
				int eq = pair.indexOf('=');
				result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}


	private String token()
	{
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}
}
