// Stand-in for the platform's CSS parser of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.parser;

import com.inet.html.css.Styles;

import java.io.IOException;

/**
 * Reads CSS rules ("selector { declarations }") into a style sheet.
 */
public class CssParser {

    private final PushReader reader;
    private final Styles styles;
    private final boolean skipComments;

    /**
     * @param reader the CSS text
     * @param styles receives the rules
     * @param skipComments true to drop comments
     */
    public CssParser( PushReader reader, Styles styles, boolean skipComments ) {
        this.reader = reader;
        this.styles = styles;
        this.skipComments = skipComments;
    }

    /**
     * Reads all rules.
     * @throws IOException if reading fails
     */
    public void parse() throws IOException {
        StringBuilder all = new StringBuilder();
        int c;
        while( (c = reader.read()) >= 0 ) {
            all.append( (char)c );
        }
        String text = skipComments ? all.toString().replaceAll( "(?s)/\\*.*?\\*/", "" ) : all.toString();
        int pos = 0;
        while( true ) {
            int open = text.indexOf( '{', pos );
            int close = open < 0 ? -1 : text.indexOf( '}', open );
            if( close < 0 ) {
                break;
            }
            String selector = text.substring( pos, open ).trim();
            String body = text.substring( open + 1, close ).trim();
            for( String single : selector.split( "," ) ) {
                if( !single.isBlank() ) {
                    styles.addRule( single.trim(), body );
                }
            }
            pos = close + 1;
        }
    }
}
