// Stand-in for the platform's link fields, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api.model;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the link and the title of a link field from its setting: the properties {@code linkurl} and
 * {@code linktitle} with placeholders {@code {fieldkey}} for the values of other fields.
 */
public class LinkField {

    /** The property with the pattern of the link. */
    public static final String PROP_URL   = "linkurl";

    /** The property with the pattern of the title. */
    public static final String PROP_TITLE = "linktitle";

    private static final Pattern PLACEHOLDER = Pattern.compile( "\\{([^{}]+)\\}" );

    private LinkField() {
    }

    /**
     * @param setting the setting of the link field
     * @param values the display value of a field by its key
     * @return the link, the values URL encoded; null if the setting has no link
     */
    public static String buildLink( GenericFieldSetting setting, Function<String, String> values ) {
        return fill( setting.getSpecificProperty( PROP_URL ), values, true );
    }

    /**
     * @param setting the setting of the link field
     * @param values the display value of a field by its key
     * @return the title; the link if there is no title pattern
     */
    public static String buildTitle( GenericFieldSetting setting, Function<String, String> values ) {
        String title = setting.getSpecificProperty( PROP_TITLE );
        if( title == null || title.isEmpty() ) {
            return buildLink( setting, values );
        }
        return fill( title, values, false );
    }

    private static String fill( String pattern, Function<String, String> values, boolean encode ) {
        if( pattern == null ) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher( pattern );
        StringBuilder result = new StringBuilder();
        while( matcher.find() ) {
            String value = values.apply( matcher.group( 1 ) );
            if( value == null ) {
                value = "";
            }
            if( encode ) {
                value = URLEncoder.encode( value, StandardCharsets.UTF_8 );
            }
            matcher.appendReplacement( result, Matcher.quoteReplacement( value ) );
        }
        matcher.appendTail( result );
        return result.toString();
    }
}
