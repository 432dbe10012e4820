// Stand-in for the platform's locale of the current client, written from the program's calls; not the maker's code.
package com.inet.http.servlet;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.lib.util.Scope;

/**
 * The locale of the client that the current thread works for: set per thread by the server (for a request,
 * or for work done in a user's name); the default locale where none is set, as in the desktop client.
 */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale of the current thread, or the default locale
     */
    @Nonnull
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * @param locale the locale of the current thread, or null to drop it
     */
    public static void setThreadLocale( @Nullable Locale locale ) {
        if( locale == null ) {
            LOCALE.remove();
        } else {
            LOCALE.set( locale );
        }
    }

    /**
     * Sets the locale of the current thread until the scope is closed; then the previous one is back.
     * @param locale the locale
     * @return the scope
     */
    @Nonnull
    public static Scope scope( @Nullable Locale locale ) {
        Locale previous = LOCALE.get();
        setThreadLocale( locale );
        return () -> setThreadLocale( previous );
    }
}
