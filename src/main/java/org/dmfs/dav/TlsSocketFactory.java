package org.dmfs.dav;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.log.Log2;

public class TlsSocketFactory implements LayeredSocketFactory
{
	public final static HostVerifier defaultVerifier = new HostVerifier();

	private static final String[] defaultProtocols = new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" };
	private static final String[] compatProtocols = new String[] { "TLSv1", "SSLv3" };

	private static final String[] preferredCiphers = new String[] { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA"

	};
	private static final String[] extendedCiphers = new String[] { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA",
		/*
		 * the following ciphers are meant for backward compatibility. They have weaknesses and are blocked unless this extended list is used.
		 */
		"TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDH_RSA_WITH_RC4_128_SHA", "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
		"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5" };

	private static final String[] blockedCiphers = new String[] {
		/*
		 * These ciphers are always blocked.
		 */
		"SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
		"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
		/*
		 * These ciphers are blocked unless the extended cipher list is used.
		 */
		"TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDH_RSA_WITH_RC4_128_SHA", "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
		"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5" };

	private static final String[] blockedCiphersStrict = new String[] {
		/*
		 * These ciphers are always blocked.
		 */
		"SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
		"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA" };

	private String[] enabledProtocols;
	private String[] enabledCiphers;

	private SSLContext sslContext = null;

	private KeyManager[] keyManagers;

	private boolean strict = false; // true to use the compatibility protocols and the extended cipher list

	private final KeyStoreManager trustManager;

	/**
	 * Hostname verifier.
	 */
	private X509HostnameVerifier hostnameVerifier;


	public TlsSocketFactory(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		this(keyStore, new KeyStoreManager(null), defaultVerifier);
	}


	public TlsSocketFactory(KeyStoreManager trustStore)
	{
		this(null, trustStore, defaultVerifier);
	}


	private TlsSocketFactory(KeyStore keyStore, KeyStoreManager trustStore, AbstractVerifier verifier)
	{
		trustManager = trustStore;
		initKeyManagers(keyStore);
		// set verifier
		this.hostnameVerifier = verifier;
	}


	/**
	 * Verify the hostname of the certificate used by the other end of a connected socket.
	 * 
	 * @param host
	 *            The hostname to verify.
	 * @param socket
	 *            An SSL socket which has been connected to a server.
	 * @throws IOException
	 *             If there was an I/O error.
	 */
	private void verifyHost(String host, SSLSocket socket) throws IOException
	{
		if (hostnameVerifier != null)
		{
			try
			{
				hostnameVerifier.verify(host, socket);
			}
			catch (CertificateMismatchException ex)
			{
				// rethrow with the peer certificate attached
				throw new CertificateMismatchException("host name mismatch", host, (X509Certificate) socket.getSession().getPeerCertificates()[0],
					ex.getCause());
			}
		}
	}


	private String[] selectCipherSuites(SSLSocket socket, boolean strict)
	{

		if (this.enabledCiphers != null)
		{
			return enabledCiphers;
		}

		List<String> supportedCiphers = new ArrayList<String>(Arrays.asList(socket.getSupportedCipherSuites()));
		final List<String> blacklist = Arrays.asList(strict ? blockedCiphersStrict : blockedCiphers);
		List<String> enabledCiphers = new ArrayList<String>(supportedCiphers.size());

		Collections.addAll(enabledCiphers, strict ? extendedCiphers : preferredCiphers);
		enabledCiphers.retainAll(supportedCiphers);
		supportedCiphers.removeAll(enabledCiphers);
		supportedCiphers.removeAll(blacklist);
		enabledCiphers.addAll(supportedCiphers);

		this.enabledCiphers = enabledCiphers.toArray(new String[enabledCiphers.size()]);
		return this.enabledCiphers;
	}


	private String[] selectProtocols(SSLSocket socket, boolean strict)
	{
		if (this.enabledProtocols != null)
		{
			return this.enabledProtocols;
		}

		final ArrayList<String> supportedProtocols = new ArrayList<String>(Arrays.asList(socket.getSupportedProtocols()));
		final ArrayList<String> enabledProtocols = new ArrayList<String>(defaultProtocols.length);

		Collections.addAll(enabledProtocols, strict ? compatProtocols : defaultProtocols);
		enabledProtocols.retainAll(supportedProtocols);

		this.enabledProtocols = enabledProtocols.toArray(new String[enabledProtocols.size()]);

		return this.enabledProtocols;
	}


	private SSLContext getSslContext() throws SSLException
	{
		if (sslContext == null)
		{
			try
			{
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagers, new TrustManager[] { trustManager }, null);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
			catch (KeyManagementException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
		}
		return sslContext;
	}


	/**
	 * Switches to the compatibility protocols and the extended cipher list. Both are selected again for the next socket.
	 */
	public final void reset()
	{
		strict = true;
		enabledCiphers = null;
		enabledProtocols = null;
	}


	/**
	 * Set the trust store.
	 * 
	 * @param customTrustStore
	 *            A {@link KeyStore}.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public final void setTrustStore(KeyStore customTrustStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		trustManager.setKeyStore(customTrustStore);
	}


	/**
	 * Set the {@link X509HostnameVerifier} to be used.
	 * 
	 * @param verifier
	 *            The new verifier.
	 */
	public final void setHostnameVerifier(X509HostnameVerifier verifier)
	{
		hostnameVerifier = verifier;
	}


	/**
	 * Passes the strict validation mode on to the trust manager.
	 * 
	 * @param strict
	 *            The new strict validation mode.
	 */
	public final void setStrictValidation(boolean strict)
	{
		trustManager.setCustomTrustOnly(strict);
	}


	/**
	 * @return The {@link KeyStoreManager} used. This returns the actual implementation, so it may be cast to whatever type it is.
	 */
	public final KeyStoreManager getTrustManager()
	{
		return trustManager;
	}


	/**
	 * Initialize the {@link KeyManager}s with a new key store.
	 * 
	 * @param keyStore
	 *            A {@link KeyStore}.
	 */
	public final void initKeyManagers(KeyStore keyStore)
	{
		KeyManager[] managers = null;
		if (keyStore != null)
		{
			try
			{
				KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				factory.init(keyStore, null);
				managers = factory.getKeyManagers();
			}
			catch (UnrecoverableKeyException e)
			{
				Log2.errorWithThrowable("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (NoSuchAlgorithmException e)
			{
				Log2.errorWithThrowable("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (KeyStoreException e)
			{
				Log2.errorWithThrowable("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
		}

		keyManagers = managers;
		sslContext = null;
	}


	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		SSLSocket sslSocket = (SSLSocket) (socket != null ? socket : createSocket());

		if (localAddress != null || localPort > 0)
		{
			int port2bind = localPort < 0 ? 0 : localPort;
			InetSocketAddress isa = new InetSocketAddress(localAddress, port2bind);
			sslSocket.bind(isa);
		}

		try
		{
			// enable SNI if the socket implementation supports it
			SniHostSetter.setHostname(host, sslSocket);
		}
		catch (Exception e)
		{
			Log2.errorWithThrowable("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		sslSocket.setEnabledCipherSuites(selectCipherSuites(sslSocket, strict));
		sslSocket.setEnabledProtocols(selectProtocols(sslSocket, strict));

		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		sslSocket.connect(remoteAddress, connTimeout);
		sslSocket.setSoTimeout(soTimeout);

		// handshake first, so an untrusted certificate fails here with an SSLHandshakeException, as in createSocket
		sslSocket.startHandshake();
		verifyHost(host, sslSocket);

		return sslSocket;
	}


	@Override
	public Socket createSocket() throws IOException
	{
		return getSslContext().getSocketFactory().createSocket();
	}


	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);

		try
		{
			// enable SNI if the socket implementation supports it
			SniHostSetter.setHostname(host, sslSocket);
		}
		catch (Exception e)
		{
			Log2.errorWithThrowable("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		sslSocket.setEnabledCipherSuites(selectCipherSuites(sslSocket, strict));
		sslSocket.setEnabledProtocols(selectProtocols(sslSocket, strict));

		if (hostnameVerifier != null)
		{
			sslSocket.startHandshake();
			verifyHost(host, sslSocket);
		}

		return sslSocket;
	}


	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass().equals(TlsSocketFactory.class);
	}


	@Override
	public int hashCode()
	{
		return TlsSocketFactory.class.hashCode();
	}


	@Override
	public boolean isSecure(Socket socket)
	{
		return true;
	}
}
