// Stand-in for the platform's HTML tokenizer, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

import java.util.Set;

/**
 * Splits the text of HTML into words; the markup is dropped.
 */
public class HtmlSearchTokenizer extends TextSearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        if( value instanceof String && type == TYPE_INDEX ) {
            value = ((String)value).replaceAll( "(?s)<(script|style)[^>]*>.*?</\\1>", " " ).replaceAll( "<[^>]*>", " " )
                                   .replace( "&nbsp;", " " ).replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&amp;", "&" );
        }
        return super.tokens( value, type );
    }
}
