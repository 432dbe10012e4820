/*
 * Supplies custom spelling words to JOrtho by requesting "custom/" plus the locale's language,
 * relative to the server base URL. The response is read as UTF-8 through WordIterator. On an
 * IOException, it returns an empty iterator, so spell checking continues without custom words.
 */
package com.inet.helpdesk.util;

import com.inet.jortho.CustomDictionaryProvider;
import com.inet.jortho.WordIterator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Provides the spelling dictionary from the HelpDesk Server.
 */
public class SpecificWordsDictionary implements CustomDictionaryProvider {

    private URL baseUrl;

    /**
     * @param url the server spelling dictionary
     * @throws MalformedURLException
     */
    public SpecificWordsDictionary( URL url ) throws MalformedURLException {
        this.baseUrl = url;
    }

    /**
     * @see com.inet.jortho.CustomDictionaryProvider#getWords(java.util.Locale)
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Connection to hard coded file on own server instance") // $NON-NLS-1$ //$NON-NLS-1$
    public Iterator<String> getWords( Locale locale ) {
        try {
            // Relative resolution replaces the last path segment of the base unless it ends with
            // "/". A base path "/spell/" gives "/spell/custom/de", while "/spell" gives
            // "/custom/de".
            URL toRequest = new URL( baseUrl, "custom/" + ( locale.getLanguage() != null ? locale.getLanguage() : "" ) );
            return new WordIterator( toRequest.openStream(), "utf-8" ); // $NON-NLS-1$
        } catch( IOException e ) {
            // Covers both an invalid relative URL and a failure to open the stream.
            return new ArrayList<String>().iterator();
        }
    }

}
