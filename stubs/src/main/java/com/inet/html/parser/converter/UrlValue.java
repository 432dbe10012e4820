// Stand-in for the platform's URL attribute value of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.parser.converter;

/**
 * A URL in an HTML attribute.
 */
public class UrlValue {

    private final String url;

    /**
     * @param url the URL as written
     */
    public UrlValue( String url ) {
        this.url = url;
    }

    /**
     * @return the URL as written
     */
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
