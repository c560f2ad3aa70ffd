package org.dmfs.http.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.dmfs.dav.KeyStoreManager;
import org.dmfs.dav.TlsSocketFactory;


/**
 * A {@link TlsSocketFactory} that trusts the certificates of a trust store and whose TLS settings can be reset after a failed
 * handshake.
 */
public final class ResettableSslSocketFactory extends TlsSocketFactory
{
	private X509Certificate mClientCertificate;


	/**
	 * @param trustStore
	 *            The trust store or <code>null</code> for the system's.
	 */
	public ResettableSslSocketFactory(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		super(new KeyStoreManager(trustStore));
	}


	/**
	 * Resets the TLS settings, so the next connection negotiates anew.
	 */
	public void resetSession()
	{
		reset();
	}


	/**
	 * Sets the certificate the client presents. Client keys for the handshake come through
	 * {@link TlsSocketFactory#initKeyManagers(KeyStore)}.
	 */
	public void setClientCertificate(X509Certificate certificate)
	{
		mClientCertificate = certificate;
	}
}
