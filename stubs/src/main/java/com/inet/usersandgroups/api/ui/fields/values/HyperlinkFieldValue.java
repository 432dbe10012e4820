// Stand-in for the platform's shown value of a link field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.values;

/**
 * A link as the users and groups manager shows it.
 */
public class HyperlinkFieldValue extends FieldValue {

    private final String url;

    /**
     * @param text the text
     * @param url the target
     */
    public HyperlinkFieldValue( String text, String url ) {
        super( text );
        this.url = url;
    }

    /**
     * @return the target
     */
    public String getHref() {
        return url;
    }
}
