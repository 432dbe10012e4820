// Stand-in for the platform's text tokenizer, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.inet.search.utils.UmlautsUtils;

/**
 * Splits text into words: lower case, at every character that is neither letter nor digit. Collections and
 * maps give the tokens of their elements (of a map: its values).
 */
public class TextSearchTokenizer implements SearchTokenizer {

    /** The shared instance. */
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    @Override
    public Set<String> tokens( Object value, int type ) {
        Set<String> tokens = new LinkedHashSet<>();
        add( tokens, value );
        return tokens;
    }

    private void add( Set<String> tokens, Object value ) {
        if( value == null ) {
            return;
        }
        if( value instanceof Collection ) {
            for( Object o : (Collection<?>)value ) {
                add( tokens, o );
            }
            return;
        }
        if( value instanceof Map ) {
            add( tokens, ((Map<?, ?>)value).values() );
            return;
        }
        if( value instanceof Object[] ) {
            for( Object o : (Object[])value ) {
                add( tokens, o );
            }
            return;
        }
        String text = normalize( value.toString() );
        int start = -1;
        for( int i = 0; i <= text.length(); i++ ) {
            boolean word = i < text.length() && Character.isLetterOrDigit( text.charAt( i ) );
            if( word && start < 0 ) {
                start = i;
            } else if( !word && start >= 0 ) {
                tokens.add( text.substring( start, i ) );
                start = -1;
            }
        }
    }

    /**
     * Prepares text before it is split.
     * @param text the text
     * @return the lower case text without accents
     */
    protected String normalize( String text ) {
        return UmlautsUtils.flattenToAscii( text.toLowerCase( Locale.ROOT ) );
    }
}
