package com.inet.helpdesk.plugins.attachments.server.mail;

import java.io.StringWriter;

/**
 * Static class that encodes text into HTML text.
 */
public class HtmlEncoder
{

    /**
     * Encodes text into HTML.
     *
     * @param text The text to encode.
     * @param spaces If true, any spaces are encoded in HTML.
     * @return A copy of the text with all special HTML characters encoded.
     */
    public static String encode( String text, boolean spaces )
    {
        if( text == null )
        {
            throw new IllegalArgumentException( "text must not be null" );
        }

        char[] chars = text.toCharArray();

        StringWriter out = new StringWriter();

        encode( out, chars, 0, chars.length, spaces );

        return out.toString();
    }

    /**
     * Unchanged characters are copied in runs. last marks the start of the pending run, which is
     * flushed before each encoded character and once more at the end.
     */
    private static void encode(
            StringWriter out,
            char[] chars,
            int start,
            int length,
            boolean spaces )
    {

        int last = start;
        int end = length + start;

        for( int i = start; i < end; i++ )
        {
            String encodedData = null;
            char ch = chars[i];
            switch( ch )
            {
            case '"':
                encodedData = "&quot;";
                break;
            case '&':
                encodedData = "&amp;";
                break;
            case '<':
                encodedData = "&lt;";
                break;
            case '>':
                encodedData = "&gt;";
                break;
            // A plain space becomes &nbsp; only when spaces is true; a non-breaking space always
            // does.
            case ' ':
                if( spaces )
                {
                    encodedData = "&nbsp;";
                }
                break;
            // Tab, carriage return and line feed are kept as they are.
            case '\t':
            case '\r':
            case '\n':
                break;
            case '\u00A0':
                encodedData = "&nbsp;";
                break;
            default:
                // Other characters outside 32 to 127 become decimal references, e.g. 'é' (233)
                // becomes "&#233;".
                if( ch >= 32 && ch <= 127 )
                {
                    break;
                }
                if( i > last )
                {
                    out.write( chars, last, i - last );
                }
                int codePoint = ch;
                if( Character.isHighSurrogate( ch ) && i + 1 < end && Character.isLowSurrogate( chars[i + 1] ) )
                {
                    codePoint = Character.toCodePoint( ch, chars[++i] );
                }
                last = i + 1;
                out.write( "&#" );
                out.write( String.valueOf( codePoint ) );
                out.write( ';' );
            }

            if( encodedData != null )
            {
                if( i > last )
                {
                    out.write( chars, last, i - last );
                }
                last = i + 1;
                out.write( encodedData );
            }
        }

        if( last < end )
        {
            out.write( chars, last, end - last );
        }

    }

}
