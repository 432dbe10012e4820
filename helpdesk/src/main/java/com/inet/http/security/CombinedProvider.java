package com.inet.http.security;

import java.security.Provider;
import java.security.Security;

import javax.annotation.Nonnull;

public class CombinedProvider extends Provider {

   private static final String KEYSTORE_TYPE = "Combined";

   private CombinedProvider() {
      super( "CombinedKeystore", 1d, "Combined keystore provider" );
      put( "KeyStore." + KEYSTORE_TYPE, CombinedKeyStore.class.getName() );
   }

   /**
    * Adds certificates from the given source. Does nothing in the desktop client.
    *
    * @param keystoreFiles the file or URL with the certificates; ignored
    */
   public static void addCertificates( @Nonnull String keystoreFiles ) {
      // not needed in desktop client
   }

   @Nonnull
   public static String getKeystoreType() {
      return KEYSTORE_TYPE;
   }

   static {
      if( System.getProperty( "javax.net.ssl.trustStoreType" ) == null ) {
         Security.addProvider( new CombinedProvider() );
         System.setProperty( "javax.net.ssl.trustStoreType", KEYSTORE_TYPE );
      }

   }
}
