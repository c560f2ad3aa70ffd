package org.dmfs.dav;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;


/**
 * Runs Debian's radicale on 127.0.0.1 on a free port, with plain htpasswd users and its storage in a temp folder, for the tests of the DAV clients.
 */
public final class Radicale
{
	public final String baseUrl;
	private final Process process;
	/**
	 * Holds every file the server uses, and is removed by stop().
	 */
	private final File dir;
	/** The test's own requests trust the self-signed certificate. */
	private final SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE).build();


	/**
	 * Starts radicale with users given as "name:password".
	 */
	public Radicale(String... users) throws Exception
	{
		this(freePort(), users);
	}


	/**
	 * Starts radicale on the given port, for a test whose URL comes from a setting.
	 */
	public Radicale(int port, String... users) throws Exception
	{
		// Plain HTTP; use tls() for HTTPS.
		this(port, false, users);
	}


	/**
	 * Starts radicale over TLS with a self-signed certificate for 127.0.0.1, made with openssl in the temp folder.
	 */
	public static Radicale tls(String... users) throws Exception
	{
		return new Radicale(freePort(), true, users);
	}


	private Radicale(int port, boolean tls, String... users) throws Exception
	{
		dir = Files.createTempDirectory("radicale").toFile();
		String ssl = "";
		if (tls)
		{
			// The key is written without a passphrase (-nodes) so the server can read it. The
			// subjectAltName holds the IP so that the certificate matches URLs built on 127.0.0.1.
			Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1", "-addext",
				"subjectAltName=IP:127.0.0.1", "-keyout", new File(dir, "key.pem").getPath(), "-out", new File(dir, "cert.pem").getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "openssl.log")).start();
			// A nonzero exit stops the constructor, and the exception includes the openssl output.
			if (openssl.waitFor() != 0)
			{
				throw new IOException("openssl failed: " + new String(Files.readAllBytes(new File(dir, "openssl.log").toPath()), StandardCharsets.UTF_8));
			}
			// These lines are inserted right after the hosts line, so they land in the [server]
			// section.
			ssl = "ssl = True\ncertificate = " + new File(dir, "cert.pem") + "\nkey = " + new File(dir, "key.pem") + "\n";
		}
		// One "name:password" per line, read as plain passwords because of htpasswd_encryption =
		// plain below.
		Files.write(new File(dir, "users").toPath(), (String.join("\n", users) + "\n").getBytes(StandardCharsets.UTF_8));
		String config = "[server]\nhosts = 127.0.0.1:" + port + "\n" + ssl + "[auth]\ntype = htpasswd\nhtpasswd_filename = " + new File(dir, "users")
			+ "\nhtpasswd_encryption = plain\n[rights]\ntype = owner_only\n[storage]\nfilesystem_folder = " + new File(dir, "collections")
			+ "\n[web]\ntype = none\n";
		Files.write(new File(dir, "config").toPath(), config.getBytes(StandardCharsets.UTF_8));
		// Output goes to the log file so that a failed start can report it.
		process = new ProcessBuilder("radicale", "--config", new File(dir, "config").getPath()).redirectErrorStream(true)
			.redirectOutput(new File(dir, "log")).start();
		// Set before the wait loop, because the early return inside the loop needs every final
		// field assigned.
		baseUrl = (tls ? "https" : "http") + "://127.0.0.1:" + port;
		// Tries up to 100 times, 100 ms apart, which gives about ten seconds until a connect
		// succeeds and the server is known to be listening.
		for (int i = 0; i < 100; ++i)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		stop();
		throw new IOException("radicale did not start: " + new String(Files.readAllBytes(new File(dir, "log").toPath()), StandardCharsets.UTF_8));
	}


	/**
	 * Sends a request as the given user and returns the status code.
	 */
	public int request(final String method, String path, String user, String password, String body, String contentType) throws IOException
	{
		// An anonymous subclass that returns any method name, so MKCOL, MKCALENDAR, PUT, GET and
		// DELETE all go through one request type that can carry a body.
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return method;
			}
		};
		request.setURI(java.net.URI.create(baseUrl + path));
		// The Basic header is set directly, so credentials go with the first request without
		// waiting for a 401 challenge. For example, "bob" and "pw" encode the bytes "bob:pw".
		request.setHeader("Authorization",
			"Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		// A null body sends no entity, as for GET and DELETE.
		if (body != null)
		{
			request.setEntity(new StringEntity(body, org.apache.http.entity.ContentType.parse(contentType)));
		}
		// Each call builds a new client with the context that trusts self-signed certificates, so
		// it works for both plain and TLS servers.
		try (CloseableHttpClient client = HttpClients.custom().setSSLContext(sslContext).build())
		{
			HttpResponse response = client.execute(request);
			// Reads the body to the end and discards it; only the status code is returned.
			EntityUtils.consume(response.getEntity());
			return response.getStatusLine().getStatusCode();
		}
	}


	/**
	 * Creates a calendar for the given components, like "VEVENT".
	 */
	public void mkcalendar(String path, String user, String password, String name, String component) throws IOException
	{
		// Sends a MKCALENDAR body that sets the display name and a supported component set with
		// the single given component.
		request("MKCALENDAR", path, user, password, "<?xml version=\"1.0\"?><C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
			+ "<D:set><D:prop><D:displayname>" + name + "</D:displayname><C:supported-calendar-component-set><C:comp name=\"" + component
			+ "\"/></C:supported-calendar-component-set></D:prop></D:set></C:mkcalendar>", "application/xml; charset=utf-8");
	}


	public void mkaddressbook(String path, String user, String password, String name) throws IOException
	{
		// An extended MKCOL whose resourcetype is both a collection and an addressbook, with the
		// given display name.
		request("MKCOL", path, user, password, "<?xml version=\"1.0\"?><D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\">"
			+ "<D:set><D:prop><D:resourcetype><D:collection/><CR:addressbook/></D:resourcetype><D:displayname>" + name
			+ "</D:displayname></D:prop></D:set></D:mkcol>", "application/xml; charset=utf-8");
	}


	private static int freePort() throws IOException
	{
		// Port 0 lets the system pick a free port, and the socket is closed before the number is
		// returned.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}


	public void stop()
	{
		process.destroy();
		try
		{
			// Waits for the process to exit before its folder is deleted.
			process.waitFor();
		}
		catch (InterruptedException e)
		{
			// Sets the interrupt flag again for the caller; the folder is deleted regardless.
			Thread.currentThread().interrupt();
		}
		deleteAll(dir);
	}


	private static void deleteAll(File file)
	{
		// listFiles gives null for a plain file, so the recursion stops there. Children are
		// deleted first because a folder that still has contents cannot be deleted.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteAll(child);
			}
		}
		file.delete();
	}
}
