/*
 * Makes TLS sockets for HttpClient whose certificate trust is decided only by the given trust
 * manager. After every connect or layering it forces the handshake and then checks the peer
 * certificate against the host name. This check is needed because the trust manager does not look
 * at host names.
 */
package org.dmfs.oauth2.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A TLS socket factory for the requests to an OAuth2 provider that trusts the certificates the given trust manager trusts and checks the host name.
 */
@SuppressWarnings("deprecation")
public final class SslSocketFactory implements LayeredSocketFactory
{
	private final javax.net.ssl.SSLSocketFactory factory;


	public SslSocketFactory(X509TrustManager trustManager)
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// lets the platform choose one.
			context.init(null, new TrustManager[] { trustManager }, null);
			factory = context.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("can not initialize TLS", e);
		}
	}


	@Override
	public Socket createSocket() throws IOException
	{
		return factory.createSocket();
	}


	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		Socket socket = sock != null ? sock : createSocket();
		// Binds only when a local address or a positive port is given; Math.max turns a negative
		// port into 0, so the system picks one.
		if (localAddress != null || localPort > 0)
		{
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		// Both timeouts come from HttpParams, and 0 means no limit.
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		// The socket must be an SSLSocket, which holds for sockets made by createSocket().
		verify((SSLSocket) socket, host);
		return socket;
	}


	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
		verify(sslSocket, host);
		return sslSocket;
	}


	@Override
	public boolean isSecure(Socket sock)
	{
		return true;
	}


	private static void verify(SSLSocket socket, String host) throws IOException
	{
		// The handshake runs first so that the session holds the peer certificate the host name
		// check reads.
		socket.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
		{
			// Closes the socket so that a connection to the wrong host is not used.
			socket.close();
			throw new IOException("certificate does not match host " + host);
		}
	}
}
