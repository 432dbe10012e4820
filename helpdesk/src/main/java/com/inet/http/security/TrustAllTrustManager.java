package com.inet.http.security;

import java.io.IOException;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every server certificate. The starter uses it only after the user chose to connect
 * to a server whose certificate could not be verified.
 */
public class TrustAllTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType ) {
        // all accepted
    }

    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType ) {
        // all accepted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * @return a socket factory whose connections accept every server certificate
     * @throws GeneralSecurityException if TLS is not available
     */
    public static SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance( "TLS" );
        context.init( null, new TrustManager[] { new TrustAllTrustManager() }, null );
        return context.getSocketFactory();
    }

    /**
     * Makes an HTTPS connection accept every server certificate; other connections are left as they are.
     * @param connection the connection, not yet connected
     * @param checkHostName true to keep the check of the host name, false to accept every host name too
     * @throws IOException if TLS is not available
     */
    public static void trustAllCerticates( URLConnection connection, boolean checkHostName ) throws IOException {
        if( connection instanceof HttpsURLConnection ) {
            HttpsURLConnection https = (HttpsURLConnection)connection;
            try {
                https.setSSLSocketFactory( getSSLSocketFactory() );
            } catch( GeneralSecurityException e ) {
                throw new IOException( e );
            }
            if( !checkHostName ) {
                https.setHostnameVerifier( ( host, session ) -> true );
            }
        }
    }
}
