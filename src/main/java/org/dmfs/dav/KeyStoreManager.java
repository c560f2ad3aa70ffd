/*
 * An X509 trust manager that combines the platform trust store, an optional custom keystore and a
 * set of individually trusted certificates. A server chain is checked against the system store, or
 * only against the custom store in custom-only mode. If that check fails, the chain is tried
 * against the custom store, then against keystore aliases on old platforms, and then against the
 * trusted-certificate set. If all of these fail, the original exception is rethrown. Client chains
 * are checked against the system store only.
 */
package org.dmfs.dav;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.dmfs.log.Log2;

public final class KeyStoreManager implements X509TrustManager
{
  private KeyStore keyStore;
  private X509Certificate[] acceptedIssuers;
  private X509TrustManager systemTrustManager = null;
  private X509TrustManager customTrustManager = null;
  private Set trustedCertificates = new HashSet();
  private boolean customTrustOnly = false;


  public KeyStoreManager(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException
  {
    // This must run before setKeyStore, which reads the system manager's accepted issuers.
    systemTrustManager = createTrustManager(null);
    setKeyStore(keystore);
  }


  private static X509TrustManager createTrustManager(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException
  {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // Passing a null keystore makes the factory use the platform default trust store.
    factory.init(keystore);
    for (TrustManager tm : factory.getTrustManagers())
    {
      if (tm instanceof X509TrustManager)
      {
        return (X509TrustManager) tm;
      }
    }

    throw new NoSuchAlgorithmException("no X509TrustManager found");
  }


  public void setKeyStore(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException
  {
    List certs = new ArrayList();
    certs.addAll(Arrays.asList(systemTrustManager.getAcceptedIssuers()));

    if (keystore != null)
    {
      this.customTrustManager = createTrustManager(keystore);
      certs.addAll(Arrays.asList(customTrustManager.getAcceptedIssuers()));
    }
    else
    {
      this.customTrustManager = null;
    }

    this.keyStore = keystore;

    // The accepted issuers are rebuilt on every setKeyStore call as system issuers followed by
    // custom issuers. Because they go through a list, a certificate in both stores appears twice.
    acceptedIssuers = (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
  }


  public void addTrustedCertificate(X509Certificate cert)
  {
    trustedCertificates.add(cert);
  }


  public void setCustomTrustOnly(boolean trustOnly)
  {
    customTrustOnly = trustOnly;
  }


  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    systemTrustManager.checkClientTrusted(chain, authType);
  }


  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    try
    {
      if (!customTrustOnly)
      {
        systemTrustManager.checkServerTrusted(chain, authType);
      }
      else
      {
        Log2.verbose("org.dmfs.dav.DavX509TrustManager", "not using system trust store");

        X509TrustManager trustManager = customTrustManager;
        if (trustManager == null)
        {
          try
          {
            // In custom-only mode with no custom keystore, an empty store rejects every chain.
            // That forces the fallback path, where only certificates added through
            // addTrustedCertificate can pass.
            KeyStore emptyKeystore = KeyStore.getInstance("pkcs12");
            emptyKeystore.load(null, null);
            trustManager = createTrustManager(emptyKeystore);
          }
          catch (Exception e)
          {
            throw new CertificateException("can build custom trust store", e);
          }
        }

        trustManager.checkServerTrusted(chain, authType);
      }
    }
    catch (CertificateException e)
    {
      if ((customTrustManager != null))
      {
        // try the custom trust store
        try
        {
          customTrustManager.checkServerTrusted(chain, authType);
          return;
        }
        catch (CertificateException ignored)
        {
        }
      }

      // Below Ice Cream Sandwich, any chain certificate that has an alias in the keystore is
      // accepted.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
        // check if the user explicitly trusted one of the certificates by storing it in the keystore
        for (X509Certificate cert : chain)
        {
          try
          {
            if ((keyStore != null) && (keyStore.getCertificateAlias(cert) != null))
            {
              return;
            }
          }
          catch (KeyStoreException ignored)
          {
          }
        }
      }

      // The leaf certificate is re-parsed from its encoding before the set lookup, which relies on
      // certificate equality by encoded form. An empty chain fails here with an index exception
      // instead of the original error.
      X509Certificate cert =
          (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(chain[0].getEncoded()));

      if (!trustedCertificates.contains(cert))
      {
        // The original CertificateException from the first check is rethrown, not the error from
        // any fallback.
        throw e;
      }
    }
  }


  public X509Certificate[] getAcceptedIssuers()
  {
    return acceptedIssuers;
  }
}
