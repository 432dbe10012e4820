// Stand-in for the platform's access to translated messages, written from the program's calls; not the maker's code.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Translated messages of a resource bundle, loaded with the class loader of its owner.
 */
public class I18nMessages {

    private final String      bundleName;

    private final ClassLoader loader;

    /**
     * Creates the messages of a bundle.
     * @param bundleName the base name of the bundle
     * @param owner the class, or an object of the class, whose class loader loads the bundle
     */
    public I18nMessages( @Nonnull String bundleName, @Nullable Object owner ) {
        this.bundleName = bundleName;
        Class<?> type = owner instanceof Class ? (Class<?>)owner : owner != null ? owner.getClass() : I18nMessages.class;
        ClassLoader cl = type.getClassLoader();
        this.loader = cl != null ? cl : ClassLoader.getSystemClassLoader();
    }

    /**
     * @return the bundle in the default locale
     */
    public ResourceBundle getBundle() {
        return getBundle( Locale.getDefault() );
    }

    /**
     * @param locale the locale
     * @return the bundle in the locale
     */
    public ResourceBundle getBundle( Locale locale ) {
        return ResourceBundle.getBundle( bundleName, locale, loader );
    }

    /**
     * Returns a message in the default locale.
     * @param key the key
     * @param params the parameters of the message
     * @return the message, or the key if there is none
     */
    public String getMsg( String key, Object... params ) {
        return getMsg( Locale.getDefault(), key, params );
    }

    /**
     * Returns a message in a locale.
     * @param locale the locale
     * @param key the key
     * @param params the parameters of the message
     * @return the message, or the key if there is none
     */
    public String getMsg( Locale locale, String key, Object... params ) {
        String text;
        try {
            text = getBundle( locale ).getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
        return params == null || params.length == 0 ? text : MessageFormat.format( text, params );
    }

    /**
     * Returns a message in the default locale, or null if the bundle has none.
     * @param key the key
     * @param params the parameters of the message
     * @return the message, or null
     */
    @Nullable
    public String getMsgAllowMissing( String key, Object... params ) {
        return getMsg_( Locale.getDefault(), key, true, params );
    }

    /**
     * Returns a message in a locale.
     * @param locale the locale
     * @param key the key
     * @param allowMissing true to return null if the bundle has no such message, false to return the key
     * @param params the parameters of the message
     * @return the message
     */
    @Nullable
    public String getMsg_( Locale locale, String key, boolean allowMissing, Object... params ) {
        if( !hasMsg( key, locale ) ) {
            return allowMissing ? null : key;
        }
        return getMsg( locale, key, params );
    }

    /**
     * @param key the key
     * @param locale the locale
     * @return true if the bundle has the message
     */
    public boolean hasMsg( String key, Locale locale ) {
        try {
            return getBundle( locale ).containsKey( key );
        } catch( MissingResourceException e ) {
            return false;
        }
    }
}
