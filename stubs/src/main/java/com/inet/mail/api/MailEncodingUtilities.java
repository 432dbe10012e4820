// Stand-in for the platform's mail text decoding, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeUtility;

/**
 * Decodes texts of mails: MIME encoded words and UTF-7 (RFC 2152), which Java has no charset for.
 */
public class MailEncodingUtilities {

    private static final Pattern UTF7_WORD = Pattern.compile( "=\\?utf-7\\?([qQbB])\\?([^?]*)\\?=", Pattern.CASE_INSENSITIVE );

    private MailEncodingUtilities() {
    }

    /**
     * Decodes the MIME encoded words (RFC 2047) of a header text, UTF-7 words included.
     * @param text the text, may be null
     * @param decodeWords whether encoded words are decoded
     * @param html whether the text is HTML (decoded characters stay as they are)
     * @return the decoded text
     */
    public static String tryEncoding( String text, boolean decodeWords, boolean html ) {
        if( text == null || !decodeWords ) {
            return text;
        }
        Matcher matcher = UTF7_WORD.matcher( text );
        StringBuffer utf7Decoded = new StringBuffer();
        while( matcher.find() ) {
            String encoded = matcher.group( 2 );
            byte[] bytes;
            if( matcher.group( 1 ).equalsIgnoreCase( "b" ) ) {
                bytes = Base64.getMimeDecoder().decode( encoded );
            } else {
                bytes = decodeQ( encoded );
            }
            matcher.appendReplacement( utf7Decoded, Matcher.quoteReplacement( replaceUTF7codes( new String( bytes, StandardCharsets.ISO_8859_1 ), html ) ) );
        }
        matcher.appendTail( utf7Decoded );
        try {
            return MimeUtility.decodeText( utf7Decoded.toString() );
        } catch( IOException e ) {
            return utf7Decoded.toString();
        }
    }

    private static byte[] decodeQ( String text ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c == '_' ) {
                out.write( ' ' );
            } else if( c == '=' && i + 2 < text.length() ) {
                try {
                    out.write( Integer.parseInt( text.substring( i + 1, i + 3 ), 16 ) );
                    i += 2;
                } catch( NumberFormatException e ) {
                    out.write( c );
                }
            } else {
                out.write( c );
            }
        }
        return out.toByteArray();
    }

    /**
     * Decodes a text in UTF-7: "+" starts a Base64 run of UTF-16 characters that ends at "-" or at the first
     * character that isn't Base64; "+-" is a plus sign.
     * @param text the text
     * @param html whether the text is HTML (decoded characters stay as they are)
     * @return the decoded text
     */
    public static String replaceUTF7codes( String text, boolean html ) {
        if( text == null || text.indexOf( '+' ) < 0 ) {
            return text;
        }
        StringBuilder result = new StringBuilder( text.length() );
        int i = 0;
        while( i < text.length() ) {
            char c = text.charAt( i );
            if( c != '+' ) {
                result.append( c );
                i++;
                continue;
            }
            int start = i + 1;
            int end = start;
            while( end < text.length() && isBase64( text.charAt( end ) ) ) {
                end++;
            }
            if( end == start ) {
                result.append( '+' );
            } else {
                String run = text.substring( start, end );
                int bits = run.length() * 6;
                byte[] bytes = Base64.getDecoder().decode( padBase64( run ) );
                int usable = (bits / 16) * 2;
                result.append( new String( bytes, 0, Math.min( usable, bytes.length ), StandardCharsets.UTF_16BE ) );
            }
            i = end < text.length() && text.charAt( end ) == '-' ? end + 1 : end;
        }
        return result.toString();
    }

    private static boolean isBase64( char c ) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/';
    }

    private static String padBase64( String run ) {
        StringBuilder padded = new StringBuilder( run );
        while( padded.length() % 4 != 0 ) {
            padded.append( '=' );
        }
        return padded.toString();
    }

    /**
     * Decodes a raw mail part (headers and body, as written by Part.writeTo) whose charset is UTF-7: the
     * transfer encoding of the headers is undone, then the UTF-7.
     * @param rawPart the part
     * @param html whether the part is HTML
     * @return the text of the body
     * @throws java.io.UnsupportedEncodingException never for UTF-7; declared for the callers' fallbacks
     */
    public static String decodeUTF7( byte[] rawPart, boolean html ) throws java.io.UnsupportedEncodingException {
        String raw = new String( rawPart, StandardCharsets.ISO_8859_1 );
        int headerEnd = raw.indexOf( "\r\n\r\n" );
        int bodyStart = headerEnd < 0 ? -1 : headerEnd + 4;
        if( headerEnd < 0 ) {
            headerEnd = raw.indexOf( "\n\n" );
            bodyStart = headerEnd < 0 ? 0 : headerEnd + 2;
        }
        String headers = headerEnd < 0 ? "" : raw.substring( 0, headerEnd ).toLowerCase();
        byte[] body = raw.substring( bodyStart ).getBytes( StandardCharsets.ISO_8859_1 );
        String encoding = null;
        Matcher matcher = Pattern.compile( "content-transfer-encoding:\\s*([\\w-]+)" ).matcher( headers );
        if( matcher.find() ) {
            encoding = matcher.group( 1 );
        }
        if( encoding != null && (encoding.equals( "base64" ) || encoding.equals( "quoted-printable" )) ) {
            try ( InputStream in = MimeUtility.decode( new ByteArrayInputStream( body ), encoding ) ) {
                body = in.readAllBytes();
            } catch( IOException | MessagingException e ) {
                // keep the body as it is
            }
        }
        return replaceUTF7codes( new String( body, StandardCharsets.ISO_8859_1 ), html );
    }
}
