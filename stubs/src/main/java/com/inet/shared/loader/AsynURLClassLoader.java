// Stand-in for the platform's class loader of the desktop client's jars, written from the program's calls; not the maker's code.
package com.inet.shared.loader;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Loads the desktop client's classes: first from the class path, then from the jars below the base URL that were
 * named as preloaded or added for a package.
 */
public class AsynURLClassLoader extends URLClassLoader {

    private final String   packageList;

    private final DownloadWindow window;

    private URL            baseURL;

    private boolean        debug;

    /**
     * Creates the loader.
     * @param packageList the resource that lists the packages of the jars
     * @param window the window that shows the download progress
     */
    public AsynURLClassLoader( String packageList, DownloadWindow window ) {
        super( new URL[0], AsynURLClassLoader.class.getClassLoader() );
        this.packageList = packageList;
        this.window = window;
    }

    /**
     * @param debug whether to print each added jar
     */
    public void setDebug( boolean debug ) {
        this.debug = debug;
    }

    /**
     * @param baseURL the URL the jars are below
     */
    public void setBaseURL( URL baseURL ) {
        this.baseURL = baseURL;
    }

    /**
     * Adds the jars below the base URL that are loaded first.
     * @param jars the names of the jars
     */
    public void setPreLoadedJarFiles( List<String> jars ) {
        for( String jar : jars ) {
            addJar( jar );
        }
    }

    /**
     * Sets this loader as the context class loader of the current thread.
     */
    public void setContextClassLoader() {
        Thread.currentThread().setContextClassLoader( this );
    }

    /**
     * Adds the jar that holds a package.
     * @param packageName the package
     * @param jar the URL of the jar, absolute or relative to the base URL
     */
    public void addPackage( String packageName, String jar ) {
        addJar( jar );
    }

    private void addJar( String jar ) {
        try {
            URL url = baseURL != null ? new URL( baseURL, jar ) : new URL( jar );
            if( debug ) {
                System.out.println( "Class path: " + url );
            }
            addURL( url );
        } catch( MalformedURLException e ) {
            if( debug ) {
                System.out.println( "Invalid jar URL: " + jar );
            }
        }
    }
}
