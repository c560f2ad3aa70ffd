/*
 * Starts a loopback HTTPS server whose key and certificate come from a PKCS12 store that keytool
 * generates, then points a CalDavClient at it through the key store of a TrustStore built on the
 * Robolectric application. startServer must run at the start of each test, because it sets the
 * server, certificate and keyStoreFile fields that client() and stopServer read. The first test
 * expects an SSLException until the certificate is added and saved, and a passing check after
 * that. The second test saves a certificate issued for another name, connects as "localhost" and
 * expects a CertificateMismatchException that carries that certificate.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;


/**
 * A CalDAV server on loopback HTTPS with a self-signed certificate: refused until the user accepts the certificate into the {@link TrustStore}; a
 * certificate for another host name raises a {@link CertificateMismatchException} with the certificate.
 */
@RunWith(HttpClientTestRunner.class)
public class TrustStoreTest
{
	/**
	 * Set only by startServer; stopServer dereferences it, so every test has to start the server
	 * before anything else.
	 */
	private HttpsServer server;
	/**
	 * The certificate read back from the generated store; the tests add it to the TrustStore and
	 * compare it with the one the exception carries.
	 */
	private X509Certificate certificate;
	private File keyStoreFile;


	/**
	 * Starts the server with a new self-signed certificate for the given host name.
	 */
	private void startServer(String hostName) throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		// createTempFile only reserves a unique name; the empty file is deleted so keytool finds
		// no file at the path and writes a new store there.
		keyStoreFile = File.createTempFile("server", ".p12");
		keyStoreFile.delete();
		// Uses keytool from the running JDK; CN and the DNS subject alternative name both get
		// hostName, so the name check passes only for that host, and the store password "changeit"
		// is reused at both loads below.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
			"-keysize", "2048", "-dname", "CN=" + hostName, "-ext", "SAN=dns:" + hostName, "-validity", "2", "-storetype", "PKCS12", "-keystore",
			keyStoreFile.getPath(), "-storepass", "changeit").inheritIO().start();
		// A non-zero exit code means no store was written, so the test stops here instead of
		// failing later on a missing file.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile))
		{
			keyStore.load(in, "changeit".toCharArray());
		}
		certificate = (X509Certificate) keyStore.getCertificate("server");
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Only key managers are given: the server has to present its certificate and does not
		// check client certificates.
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		// Port 0 lets the system pick a free port, which client() reads back through getAddress().
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		// Every path gets a 200 with no body (length -1) and DAV and Allow headers that advertise
		// calendar-access, as a CalDAV server's OPTIONS reply does.
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("DAV", "1, 2, calendar-access");
			exchange.getResponseHeaders().add("Allow", "OPTIONS, GET, PROPFIND, REPORT");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}


	@After
	public void stopServer()
	{
		server.stop(0);
		keyStoreFile.delete();
	}


	private CalDavClient client(String host) throws Exception
	{
		CalDavClient client = new CalDavClient("https://" + host + ":" + server.getAddress().getPort() + "/dav/");
		// A new TrustStore is built for each client, so a client created after save() uses the
		// store as it is at that moment.
		client.setKeyStore(new TrustStore(RuntimeEnvironment.getApplication()).keyStore);
		return client;
	}


	@Test
	public void testAcceptedSelfSignedCertificate() throws Exception
	{
		startServer("localhost");
		try
		{
			client("localhost").checkServer();
			fail("an unknown certificate was trusted");
		}
		catch (SSLException e)
		{
			// expected
		}

		// The certificate is only trusted after both addCertificate and save; the second client is
		// created after this line.
		new TrustStore(RuntimeEnvironment.getApplication()).addCertificate(certificate).save();

		assertTrue(client("localhost").checkServer());
	}


	@Test
	public void testHostNameMismatch() throws Exception
	{
		startServer("dav.example");
		// The certificate is trusted, but its name is "dav.example" while the client connects as
		// "localhost", so the failure comes from the name check and not from trust.
		new TrustStore(RuntimeEnvironment.getApplication()).addCertificate(certificate).save();
		try
		{
			client("localhost").checkServer();
			fail("a certificate for another host was accepted");
		}
		catch (CertificateMismatchException e)
		{
			assertEquals(certificate, e.getCertificate());
		}
	}
}
