/*
 * An SSLException that carries the host name and, optionally, the server certificate. The
 * constructor that takes no certificate leaves it null, and getCertificate then returns null.
 */
package org.dmfs.dav;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public final class CertificateMismatchException extends SSLException
{
  private final String hostName;
  private final X509Certificate certificate;


  public CertificateMismatchException(String message, String hostName, Throwable cause)
  {
    super(message, cause);
    this.hostName = hostName;
    certificate = null;
  }


  public CertificateMismatchException(String message, String hostName, X509Certificate certificate, Throwable cause)
  {
    super(message, cause);
    this.hostName = hostName;
    this.certificate = certificate;
  }


  public X509Certificate getCertificate()
  {
    return certificate;
  }
}
