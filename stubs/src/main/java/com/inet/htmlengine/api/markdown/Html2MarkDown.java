// Stand-in for the platform's HTML to Markdown converter, written from the program's calls; not the maker's code.
package com.inet.htmlengine.api.markdown;

/**
 * Turns HTML into Markdown text: headings, bold, italic, links, line breaks, paragraphs and list items;
 * other tags are dropped.
 */
public class Html2MarkDown {

    /**
     * @param html HTML text
     * @return the Markdown text
     */
    public String convert( String html ) {
        if( html == null ) {
            return "";
        }
        String s = html.replaceAll( "(?is)<(script|style|head)[^>]*>.*?</\\1>", "" );
        s = s.replaceAll( "(?i)<br\\s*/?>", "\n" );
        for( int i = 6; i >= 1; i-- ) {
            s = s.replaceAll( "(?is)<h" + i + "[^>]*>(.*?)</h" + i + ">", "\n" + "#".repeat( i ) + " $1\n" );
        }
        s = s.replaceAll( "(?is)<(b|strong)(\\s[^>]*)?>(.*?)</\\1>", "**$3**" );
        s = s.replaceAll( "(?is)<(i|em)(\\s[^>]*)?>(.*?)</\\1>", "*$3*" );
        s = s.replaceAll( "(?is)<a\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>", "[$2]($1)" );
        s = s.replaceAll( "(?is)<li[^>]*>", "\n- " );
        s = s.replaceAll( "(?is)</(p|div|ul|ol|table|tr)>", "\n\n" );
        s = s.replaceAll( "(?s)<[^>]+>", "" );
        s = s.replace( "&nbsp;", " " ).replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&quot;", "\"" ).replace( "&#39;", "'" ).replace( "&amp;", "&" );
        s = s.replaceAll( "[ \\t]+\n", "\n" ).replaceAll( "\n{3,}", "\n\n" );
        return s.trim();
    }
}
