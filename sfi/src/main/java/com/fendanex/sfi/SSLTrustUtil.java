package com.fendanex.sfi;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Switches the trust of {@link HttpsURLConnection} between any certificate and host name and the
 * defaults.
 */
public final class SSLTrustUtil {

  /** The defaults in force before the first call. */
  private static SSLSocketFactory defaultFactory;
  private static HostnameVerifier defaultVerifier;

  /**
   * This class should not be instantiated.
   */
  private SSLTrustUtil() {
  }

  /**
   * Make HTTPS connections accept any certificate and any host name, or restore the defaults that
   * were in force before the first call.
   * 
   * @param trustAll true to accept any certificate, false to restore the defaults
   */
  public static synchronized void trustAllHttpsCertificates(boolean trustAll) {
    if (defaultFactory == null) {
      defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
      defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    if (!trustAll) {
      HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
      HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
      return;
    }

    TrustManager trustAny = new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };

    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {trustAny}, null);
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
  }
}
