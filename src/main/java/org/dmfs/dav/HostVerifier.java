package org.dmfs.dav;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;


/**
 * The default host name verifier of {@link TlsSocketFactory}: the host must match the common name or one of the subject
 * alternative names of the certificate, wildcards included. A mismatch is reported as a {@link CertificateMismatchException},
 * so the user can be offered to accept the certificate.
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
