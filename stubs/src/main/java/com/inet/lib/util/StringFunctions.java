// Stand-in for the platform's string helpers, written from the program's calls; not the maker's code.
package com.inet.lib.util;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * String helpers.
 */
public class StringFunctions {

    /**
     * @param value a string
     * @return true if it is null or has no characters
     */
    public static boolean isEmpty( @Nullable String value ) {
        return value == null || value.isEmpty();
    }

    /**
     * @param value any value
     * @return its string form, or null for null
     */
    @Nullable
    public static String stringValueOf( @Nullable Object value ) {
        return value == null ? null : value.toString();
    }

    /**
     * Escapes the characters that have a meaning in HTML.
     * @param text the text
     * @return the escaped text, "" for null
     */
    public static String encodeHTML( @Nullable String text ) {
        return encodeHTML( text, false );
    }

    /**
     * Escapes the characters that have a meaning in HTML.
     * @param text the text
     * @param lineBreaks true to turn line breaks into &lt;br&gt;
     * @return the escaped text, "" for null
     */
    public static String encodeHTML( @Nullable String text, boolean lineBreaks ) {
        if( text == null ) {
            return "";
        }
        StringBuilder builder = new StringBuilder( text.length() + 16 );
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            switch( ch ) {
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                case '\r':
                    if( !lineBreaks ) {
                        builder.append( ch );
                    }
                    break;
                case '\n':
                    builder.append( lineBreaks ? "<br>" : "\n" );
                    break;
                default:
                    builder.append( ch );
            }
        }
        return builder.toString();
    }

    /**
     * Replaces the named and numeric HTML entities by their characters.
     * @param text the HTML text
     * @return the decoded text, null for null
     */
    @Nullable
    public static String decodeHTML( @Nullable String text ) {
        if( text == null || text.indexOf( '&' ) < 0 ) {
            return text;
        }
        StringBuilder builder = new StringBuilder( text.length() );
        int i = 0;
        while( i < text.length() ) {
            char ch = text.charAt( i );
            int end = ch == '&' ? text.indexOf( ';', i ) : -1;
            if( end > i && end - i <= 10 ) {
                String entity = text.substring( i + 1, end );
                String decoded = decodeEntity( entity );
                if( decoded != null ) {
                    builder.append( decoded );
                    i = end + 1;
                    continue;
                }
            }
            builder.append( ch );
            i++;
        }
        return builder.toString();
    }

    @Nullable
    private static String decodeEntity( String entity ) {
        switch( entity ) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00a0";
            default:
        }
        try {
            if( entity.startsWith( "#x" ) || entity.startsWith( "#X" ) ) {
                return new String( Character.toChars( Integer.parseInt( entity.substring( 2 ), 16 ) ) );
            }
            if( entity.startsWith( "#" ) ) {
                return new String( Character.toChars( Integer.parseInt( entity.substring( 1 ) ) ) );
            }
        } catch( IllegalArgumentException e ) {
            return null;
        }
        return null;
    }

    /**
     * Escapes the characters that have a meaning in XML.
     * @param text the text
     * @return the escaped text, "" for null
     */
    public static String encodeXML( @Nullable String text ) {
        return encodeHTML( text, false ).replace( "&#39;", "&apos;" );
    }

    /**
     * Returns a message of an error that a user can read: the message of the innermost cause that has one, or the
     * name of the error.
     * @param th the error
     * @return the message
     */
    public static String getUserFriendlyErrorMessage( Throwable th ) {
        String message = null;
        int depth = 0;
        for( Throwable t = th; t != null && depth < 20; t = t.getCause(), depth++ ) {
            String msg = t.getLocalizedMessage();
            if( msg != null && !msg.isBlank() ) {
                message = msg;
            }
        }
        if( message != null ) {
            return message;
        }
        return th == null ? "" : th.getClass().getSimpleName();
    }

    /**
     * Compares a value with a pattern in which * matches any characters and ? one character. Case counts.
     * @param value the value
     * @param pattern the pattern
     * @return true if the whole value matches
     */
    public static boolean likeCaseSensitive( String value, String pattern ) {
        if( value == null || pattern == null ) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for( char ch : pattern.toCharArray() ) {
            if( ch == '*' || ch == '?' ) {
                if( literal.length() > 0 ) {
                    regex.append( Pattern.quote( literal.toString() ) );
                    literal.setLength( 0 );
                }
                regex.append( ch == '*' ? ".*" : "." );
            } else {
                literal.append( ch );
            }
        }
        if( literal.length() > 0 ) {
            regex.append( Pattern.quote( literal.toString() ) );
        }
        return Pattern.compile( regex.toString(), Pattern.DOTALL ).matcher( value ).matches();
    }
}
