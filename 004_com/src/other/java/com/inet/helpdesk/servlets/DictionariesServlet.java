/*
 * Serves dictionary files over HTTP under "/dictionaries". A path containing "/custom/" picks a
 * language-specific custom word list from a configured folder below the application data location.
 * When the requested language is the server default, the unsuffixed custom.txt is tried first.
 * Other paths are served from the client dictionaries folder, but only when they end in an allowed
 * extension. Both file-serving branches check the resolved file with isInside before sending it,
 * which rejects any file whose canonical path lies outside its base folder.
 */
package com.inet.helpdesk.servlets;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.http.PluginServlet;
import com.inet.shared.servlet.ServletUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delivers dictionary files and the custom dictionary.
 */
public class DictionariesServlet extends HttpServlet implements PluginServlet {

    /**
     * Only paths ending in one of these suffixes are served from the shared dictionary folder. The
     * check is a plain case-sensitive suffix match, so "x.TXT" does not match.
     */
    private final static String[] ALLOWED_EXTENSIONS = { ".cnf", ".txt", ".bin", ".properties" };

    /**
     * Read through get() on each custom-dictionary request and resolved against the application
     * data base path.
     */
    private ConfigValue<String> CUSTOM_DICT_LOCATION = new ConfigValue<String>( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION );

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getPathSpec() {
        return "/dictionaries";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
        String path = req.getPathInfo();
        File file = null;
        if( path != null ) {
            // A path such as "/custom/de" takes the custom-dictionary branch, while every other
            // path must end with an allowed extension.
            if( req.getPathInfo().contains( "/custom/" ) ) {
                //special handling for custom dictionary and locales
                //path should normally contain a language code
                int lastPathIndex = req.getPathInfo().lastIndexOf( '/' ) + 1;
                String lang = req.getPathInfo().substring( lastPathIndex );
                boolean firstTryDefaultLocale = false;
                // If the server default language is "de" and "de" is requested, custom.txt is
                // tried first and custom_de.txt only if it is missing. Any other language goes
                // straight to custom_<lang>.txt.
                if( Locale.getDefault().getLanguage().equals( lang ) ) {
                    firstTryDefaultLocale = true;
                }

                if( lang.length() > 0 ) {
                    lang = "_" + lang;
                }
                String dictLocation = CUSTOM_DICT_LOCATION.get();
                Path appDataLocation = AppDataLocation.getBaseLocationPath();
                final File dictDir = appDataLocation.resolve( dictLocation ).toFile();

                if( firstTryDefaultLocale ) {
                    file = new File( dictDir, "custom.txt" );
                    if( !file.exists() ) {
                        file = new File( dictDir, "custom" + lang + ".txt" );
                    }
                } else {
                    file = new File( dictDir, "custom" + lang + ".txt" );
                }

                // A missing file, or one that resolves outside the dictionary folder, yields an
                // empty text/plain response rather than an error. A file that passes falls through
                // to the send at the end of the method.
                if( !file.exists() || !isInside( dictDir, file ) ) {
                    ServletUtils.sendStaticContent( "text/plain", System.currentTimeMillis(), 0, new ByteArrayInputStream( new byte[0] ), req, res );
                    return;
                }
            } else {
                for( String ext : ALLOWED_EXTENSIONS ) {
                    if( path.endsWith( ext ) ) {
                        // Relative to the working directory; the request path is appended to it,
                        // so the result is checked to stay below this folder before sending.
                        File baseDir = new File( "../Client/dictionaries" );
                        file = new File( baseDir, path );
                        if( !isInside( baseDir, file ) ) {
                            ServletUtils.sendFileNotExist( req, res );
                            return;
                        }
                        ServletUtils.sendStaticContent( file, req, res );
                        return;
                    }
                }
            }
        }
        ServletUtils.sendStaticContent( file, req, res );
    }

    /**
     * Checks whether the given file is located below the given base directory.
     * @param baseDir the base directory
     * @param file the file to check
     * @return true if the file is located inside the base directory
     * @throws IOException if a canonical path can not be determined
     */
    private static boolean isInside( File baseDir, File file ) throws IOException {
        // Canonical paths resolve ".." segments, so "/../x.txt" is compared by where it really
        // points. Appending the separator stops a sibling such as ".../dictionariesOld/a.txt" from
        // matching the base ".../dictionaries", and the base folder itself does not count as
        // inside.
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith( basePath.endsWith( File.separator ) ? basePath : basePath + File.separator );
    }

}
