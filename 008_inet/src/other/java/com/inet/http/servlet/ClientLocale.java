package com.inet.http.servlet;

import com.inet.annotations.InternalApi;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Locale access for the desktop client.
 */
@InternalApi
public class ClientLocale {

   /**
    * Returns the current default locale for this client. Can be changed with
    * {@link java.util.Locale#setDefault(Locale)}.
    *
    * @return the current default locale
    * @see Locale#getDefault()
    */
   @Nonnull
   public static Locale getThreadLocale() {
      return Locale.getDefault();
   }

   /**
    * Not supported in this jar; always throws.
    *
    * @param locale ignored
    * @throws IllegalStateException always
    */
   public static void setThreadLocale( @Nullable Locale locale ) {
      throw new IllegalStateException( "PLEASE CHECK YOUR CLASSPATH! This jar file is only for use with the HelpDesk Desktop starter." );
   }
}
