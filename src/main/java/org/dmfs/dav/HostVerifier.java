package org.dmfs.dav;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;


/**
 * Checks that a server certificate has been issued for the host name, accepting wildcards like browsers do. A mismatch raises a
 * {@link CertificateMismatchException}, which lets the user accept the certificate.
 */
public final class HostVerifier extends AbstractVerifier
{
	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
	{
		try
		{
			verify(host, cns, subjectAlts, false);
		}
		catch (SSLException e)
		{
			throw new CertificateMismatchException(e.getMessage(), host, e);
		}
	}
}
