/*
 * Builds a TLS SSLContext from the platform's default trust managers and installs its socket
 * factory as the default for HttpsURLConnection. The trust managers are computed on the first call
 * and cached in a static field for later calls. The class also implements X509TrustManager, but
 * installDefaultTrust uses the factory's managers, not an instance of this class.
 */
package com.calremex.demo;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager
    implements X509TrustManager
{
    public static void installDefaultTrust() {
      SSLContext SslContext = null;
      try {
         if (trustManagers == null) {
             TrustManagerFactory factory =
                 TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
             // A null KeyStore makes the factory use the platform's default trust store.
             factory.init((KeyStore) null);
             trustManagers = factory.getTrustManagers();
         }
         SslContext = SSLContext.getInstance("TLS");
         SslContext.init(null, trustManagers, new SecureRandom());
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      } catch (KeyManagementException e) {
         e.printStackTrace();
      } catch (KeyStoreException e) {
         e.printStackTrace();
      }
      // If getInstance or init threw, SslContext is still null here and this call throws
      // NullPointerException.
      HttpsURLConnection.setDefaultSSLSocketFactory(SslContext.getSocketFactory());
   }

   public void checkClientTrusted(X509Certificate[] cert, String s) {
   }
   public void checkServerTrusted(X509Certificate[] cert, String s) {
   }
   /**
    * Returns one shared empty array rather than allocating a new one per call.
    */
   public X509Certificate[] getAcceptedIssuers() {return NO_CERTS; }

   private static final X509Certificate[] NO_CERTS = new X509Certificate[0];

   private static TrustManager [] trustManagers;
}
