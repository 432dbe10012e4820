/*
 * Serves as the provider engine of a key store that merges certificates from two sources into one
 * in-memory PKCS12 store. engineLoad fills it with the trusted certificate entries of a runtime
 * key store read from the given stream. On Windows it also adds those of the Windows-ROOT store,
 * under a "windows:" alias prefix. Every other engine method delegates to the same merged store,
 * which store() creates empty on first use, so reads before a load see an empty store.
 */
package com.inet.http.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

/**
 * The trust store of type "Combined" (see {@link CombinedProvider}): the certificates of the Java runtime's trust
 * store together with the trusted root certificates of Windows, if the client runs there. So servers whose
 * certificate the operating system trusts are trusted by the client too.
 */
public class CombinedKeyStore extends KeyStoreSpi {

    /**
     * The in-memory store that all engine methods share; null until store() is first called.
     */
    private KeyStore merged;

    /**
     * Creates the merged store lazily. load(null, null) is needed because a KeyStore throws
     * KeyStoreException from most methods until it is loaded. Checked failures become
     * IllegalStateException, since the callers cannot declare them.
     */
    private KeyStore store() {
        if( merged == null ) {
            try {
                merged = KeyStore.getInstance( "PKCS12" );
                merged.load( null, null );
            } catch( IOException | GeneralSecurityException e ) {
                throw new IllegalStateException( e );
            }
        }
        return merged;
    }

    @Override
    public void engineLoad( InputStream stream, char[] password ) throws IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore result = store();
        try {
            // A null stream skips the runtime store, so only Windows certificates, or none, are
            // added. Entries from an earlier load or set call stay in the merged store.
            if( stream != null ) {
                KeyStore runtime = KeyStore.getInstance( KeyStore.getDefaultType() );
                runtime.load( stream, password );
                copy( runtime, result, "" );
            }
            // Case-insensitive check on os.name: "Windows 11" lowercases to "windows 11" and
            // matches. On other systems only the runtime certificates are merged.
            if( System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT ).startsWith( "windows" ) ) {
                try {
                    KeyStore windows = KeyStore.getInstance( "Windows-ROOT" );
                    // The Windows-ROOT store takes no stream or password. A KeyStoreException, for
                    // example when no provider offers that type, is ignored, while IOException or
                    // CertificateException from loading propagates.
                    windows.load( null, null );
                    // The prefix keeps Windows aliases apart from runtime ones: alias "root1" in
                    // both stores becomes "root1" and "windows:root1".
                    copy( windows, result, "windows:" );
                } catch( KeyStoreException e ) {
                    // no Windows store available
                }
            }
        } catch( KeyStoreException e ) {
            throw new IOException( e );
        }
    }

    /**
     * Copies only trusted certificate entries; key entries are skipped even though getCertificate
     * returns a certificate for them.
     */
    private static void copy( KeyStore from, KeyStore to, String prefix ) throws KeyStoreException {
        for( Enumeration<String> aliases = from.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            Certificate certificate = from.getCertificate( alias );
            if( certificate != null && from.isCertificateEntry( alias ) ) {
                to.setCertificateEntry( prefix + alias, certificate );
            }
        }
    }

    /**
     * The getters delegate to the merged store. KeyStore throws KeyStoreException only while
     * unloaded, which store() rules out, so the null, false and 0 fallbacks in these methods are
     * not reached in normal use.
     */
    @Override
    public Key engineGetKey( String alias, char[] password ) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store().getKey( alias, password );
        } catch( KeyStoreException e ) {
            return null;
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain( String alias ) {
        try {
            return store().getCertificateChain( alias );
        } catch( KeyStoreException e ) {
            return null;
        }
    }

    @Override
    public Certificate engineGetCertificate( String alias ) {
        try {
            return store().getCertificate( alias );
        } catch( KeyStoreException e ) {
            return null;
        }
    }

    @Override
    public Date engineGetCreationDate( String alias ) {
        try {
            return store().getCreationDate( alias );
        } catch( KeyStoreException e ) {
            return null;
        }
    }

    @Override
    public void engineSetKeyEntry( String alias, Key key, char[] password, Certificate[] chain ) throws KeyStoreException {
        store().setKeyEntry( alias, key, password, chain );
    }

    @Override
    public void engineSetKeyEntry( String alias, byte[] key, Certificate[] chain ) throws KeyStoreException {
        store().setKeyEntry( alias, key, chain );
    }

    @Override
    public void engineSetCertificateEntry( String alias, Certificate cert ) throws KeyStoreException {
        store().setCertificateEntry( alias, cert );
    }

    @Override
    public void engineDeleteEntry( String alias ) throws KeyStoreException {
        store().deleteEntry( alias );
    }

    /**
     * Unlike the other getters, this one turns a KeyStoreException into IllegalStateException,
     * since it has no checked exception and returns no fallback enumeration.
     */
    @Override
    public Enumeration<String> engineAliases() {
        try {
            return store().aliases();
        } catch( KeyStoreException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public boolean engineContainsAlias( String alias ) {
        try {
            return store().containsAlias( alias );
        } catch( KeyStoreException e ) {
            return false;
        }
    }

    @Override
    public int engineSize() {
        try {
            return store().size();
        } catch( KeyStoreException e ) {
            return 0;
        }
    }

    @Override
    public boolean engineIsKeyEntry( String alias ) {
        try {
            return store().isKeyEntry( alias );
        } catch( KeyStoreException e ) {
            return false;
        }
    }

    @Override
    public boolean engineIsCertificateEntry( String alias ) {
        try {
            return store().isCertificateEntry( alias );
        } catch( KeyStoreException e ) {
            return false;
        }
    }

    @Override
    public String engineGetCertificateAlias( Certificate cert ) {
        try {
            return store().getCertificateAlias( cert );
        } catch( KeyStoreException e ) {
            return null;
        }
    }

    /**
     * Writes the merged store in PKCS12 format, including any Windows certificates under their
     * prefixed aliases, whatever format the stream given to engineLoad had.
     */
    @Override
    public void engineStore( OutputStream stream, char[] password ) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            store().store( stream, password );
        } catch( KeyStoreException e ) {
            throw new IOException( e );
        }
    }
}
