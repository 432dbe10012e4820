// Stand-in for the platform's HTML/text converter, written from the program's calls; not the maker's code.
package com.inet.editor;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.html.HTML;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Conversions between HTML and plain text, done with jsoup.
 */
public class HtmlConverter {

    private static final Pattern STYLE_RULE = Pattern.compile( "([^{}]+)\\{([^{}]*)\\}" );

    private static final Pattern URL_TEXT = Pattern.compile( "(https?://[^\\s<>\"]+)" );

    /**
     * The text of an HTML and whether it is complete.
     */
    public static class ConvertResult {
        private final String content;

        private final boolean complete;

        ConvertResult( String content, boolean complete ) {
            this.content = content;
            this.complete = complete;
        }

        /**
         * @return the text
         */
        public String getContent() {
            return content;
        }

        /**
         * @return false if the text was cut at the maximum length
         */
        public boolean isComplete() {
            return complete;
        }
    }

    private HtmlConverter() {
    }

    /**
     * @param html an HTML text
     * @return its plain text, with line breaks for blocks and br
     */
    public static String html2text( String html ) {
        return html2text( html, Integer.MAX_VALUE ).getContent();
    }

    /**
     * @param html an HTML text
     * @param maxLength the maximum length of the text
     * @return its plain text, cut at maxLength
     */
    public static ConvertResult html2text( String html, final int maxLength ) {
        if( html == null ) {
            return new ConvertResult( "", true );
        }
        Document doc = Jsoup.parse( html );
        doc.select( "head, style, script" ).remove();
        final StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse( new NodeVisitor() {
            @Override
            public void head( Node node, int depth ) {
                if( node instanceof TextNode ) {
                    sb.append( ( (TextNode)node ).getWholeText().replaceAll( "[\\r\\n\\t ]+", " " ).replace( '\u00a0', ' ' ) );
                } else if( node instanceof Element ) {
                    String tag = ( (Element)node ).normalName();
                    if( "br".equals( tag ) ) {
                        sb.append( '\n' );
                    } else if( "li".equals( tag ) ) {
                        newLine( sb );
                        sb.append( "- " );
                    } else if( ( (Element)node ).isBlock() ) {
                        newLine( sb );
                    }
                }
            }

            @Override
            public void tail( Node node, int depth ) {
                if( node instanceof Element && ( (Element)node ).isBlock() && !"body".equals( ( (Element)node ).normalName() ) ) {
                    newLine( sb );
                }
            }
        }, doc.body() );
        String text = sb.toString().replaceAll( " *\n *", "\n" ).replaceAll( "\n{3,}", "\n\n" ).trim();
        if( text.length() > maxLength ) {
            return new ConvertResult( text.substring( 0, maxLength ), false );
        }
        return new ConvertResult( text, true );
    }

    private static void newLine( StringBuilder sb ) {
        if( sb.length() > 0 && sb.charAt( sb.length() - 1 ) != '\n' ) {
            sb.append( '\n' );
        }
    }

    /**
     * @param text a plain text
     * @param font the font of the HTML, or null
     * @return the text as HTML
     */
    public static String text2html( String text, Font font ) {
        return text2html( text, font, false );
    }

    /**
     * @param text a plain text
     * @param font the font of the HTML, or null
     * @param linkUrls true if http(s) URLs of the text become links
     * @return the text as inline HTML, which the callers put into their HTML (a value in a text block or a mail)
     */
    public static String text2html( String text, Font font, boolean linkUrls ) {
        String body = Entities.escape( text == null ? "" : text );
        if( linkUrls ) {
            body = URL_TEXT.matcher( body ).replaceAll( "<a href=\"$1\">$1</a>" );
        }
        body = body.replace( "\r\n", "\n" ).replace( "\n", "<br>" ).replace( "\t", "&nbsp;&nbsp;&nbsp;&nbsp;" ).replace( "  ", "&nbsp; " );
        String style = font == null ? "" : " style=\"font-family:" + font.getFamily() + ";font-size:" + font.getSize() + "pt\"";
        return "<span" + style + ">" + body + "</span>";
    }

    /**
     * @param html an HTML text with style sheets
     * @return the body of the HTML with the styles inlined
     */
    public static String getInlinedHtml( String html ) {
        return html2inlinedHtml( html, false );
    }

    /**
     * @param html an HTML text with style sheets
     * @param absoluteUrls true if relative sources (src) are made absolute against the document's base
     * @return the body of the HTML with the styles inlined
     */
    public static String html2inlinedHtml( String html, boolean absoluteUrls ) {
        return html2inlinedHtml( html, absoluteUrls, false, null );
    }

    /**
     * @param html an HTML text with style sheets
     * @param absoluteUrls true if relative sources (src) are made absolute against the base; links (href) stay
     * @param base the base of relative URLs, or null for the document's base; the images of its protocol are read
     *            through it and written as data: URIs
     * @return the body of the HTML with the styles and images inlined
     */
    public static String html2inlinedHtml( String html, boolean absoluteUrls, URL base ) {
        return html2inlinedHtml( html, absoluteUrls, false, base );
    }

    /**
     * Moves the rules of the style sheets into the style attributes of the elements they select.
     * @param html an HTML text with style sheets
     * @param absoluteUrls true if relative sources (src) are made absolute against the base; links (href) stay
     * @param fullDocument true for the whole document, false for the content of the body
     * @param base the base of relative URLs, or null for the document's base; with absoluteUrls, the images of its
     *            protocol are read through it and written as data: URIs
     * @return the HTML with the styles inlined
     */
    public static String html2inlinedHtml( String html, boolean absoluteUrls, boolean fullDocument, URL base ) {
        if( html == null ) {
            return null;
        }
        Document doc = Jsoup.parse( html, base == null ? "" : base.toString() );
        // the rules of the style sheets in their order, then the element's own style, so that later rules and
        // the own style win
        Map<Element, StringBuilder> sheetStyles = new LinkedHashMap<>();
        for( Element style : doc.select( "style" ) ) {
            Matcher m = STYLE_RULE.matcher( style.data().replaceAll( "/\\*.*?\\*/", "" ) );
            while( m.find() ) {
                String decls = m.group( 2 ).trim();
                if( decls.isEmpty() ) {
                    continue;
                }
                for( String selector : m.group( 1 ).split( "," ) ) {
                    selector = selector.trim();
                    if( selector.isEmpty() || selector.startsWith( "@" ) || selector.contains( ":" ) ) {
                        continue;
                    }
                    Elements selected;
                    try {
                        selected = doc.select( selector );
                    } catch( RuntimeException e ) {
                        continue;
                    }
                    for( Element el : selected ) {
                        StringBuilder sb = sheetStyles.computeIfAbsent( el, k -> new StringBuilder() );
                        sb.append( sb.length() > 0 ? ";" : "" ).append( decls );
                    }
                }
            }
            style.remove();
        }
        for( Map.Entry<Element, StringBuilder> entry : sheetStyles.entrySet() ) {
            String own = entry.getKey().attr( "style" );
            entry.getKey().attr( "style", entry.getValue() + ( own.isEmpty() ? "" : ";" + own ) );
        }
        if( absoluteUrls ) {
            for( Element el : doc.select( "[src]" ) ) {
                String abs = el.absUrl( "src" );
                if( !abs.isEmpty() ) {
                    el.attr( "src", abs );
                } else if( base != null ) {
                    try {
                        el.attr( "src", new URL( base, el.attr( "src" ) ).toString() );
                    } catch( MalformedURLException e ) {
                        // keep it
                    }
                }
            }
            for( Element img : doc.select( "img[src]" ) ) {
                if( base != null && img.attr( "src" ).startsWith( base.getProtocol() + ":" ) ) {
                    try {
                        URLConnection connection = new URL( img.attr( "src" ) ).openConnection();
                        try( InputStream in = connection.getInputStream() ) {
                            img.attr( "src", "data:" + connection.getContentType() + ";base64," + Base64.getEncoder().encodeToString( in.readAllBytes() ) );
                        }
                    } catch( IOException e ) {
                        // keep the URL
                    }
                }
            }
        }
        doc.outputSettings().prettyPrint( false );
        return fullDocument ? doc.outerHtml() : doc.body().html();
    }

    /**
     * @param html an HTML text
     * @param imageMap names of embedded images and their new source, or null
     * @return the HTML without needless white space, with the image sources replaced
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap ) {
        return getCompactHtmlText( html, imageMap, null, null, false );
    }

    /**
     * @param html an HTML text
     * @param imageMap names of embedded images and their new source, or null
     * @param ignoreMap tags to drop: TRUE drops the element, FALSE keeps its content
     * @return the compact HTML
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap, Map<HTML.Tag, Boolean> ignoreMap ) {
        return getCompactHtmlText( html, imageMap, null, ignoreMap, false );
    }

    /**
     * @param html an HTML text
     * @param imageMap names of embedded images and their new source, or null
     * @param ignoreMap tags to drop: TRUE drops the element, FALSE keeps its content
     * @param fullDocument true for the whole document, false for the content of the body
     * @return the compact HTML
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap, Map<HTML.Tag, Boolean> ignoreMap, boolean fullDocument ) {
        return getCompactHtmlText( html, imageMap, null, ignoreMap, fullDocument );
    }

    /**
     * @param html an HTML text
     * @param imageMap names of embedded images and their new source, or null
     * @param linkMap names of linked attachments and their new target, or null
     * @param ignoreMap tags to drop: TRUE drops the element, FALSE keeps its content
     * @param fullDocument true for the whole document, false for the content of the body
     * @return the compact HTML
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap, Map<String, String> linkMap,
                                             Map<HTML.Tag, Boolean> ignoreMap, boolean fullDocument ) {
        if( html == null ) {
            return null;
        }
        Document doc = Jsoup.parse( html );
        replace( doc, "img[src]", "src", imageMap );
        replace( doc, "a[href]", "href", linkMap );
        if( ignoreMap != null ) {
            for( Map.Entry<HTML.Tag, Boolean> entry : ignoreMap.entrySet() ) {
                Elements found = doc.select( entry.getKey().toString() );
                if( Boolean.TRUE.equals( entry.getValue() ) ) {
                    found.remove();
                } else {
                    found.unwrap();
                }
            }
        }
        doc.outputSettings().prettyPrint( false );
        return fullDocument ? doc.outerHtml() : doc.body().html();
    }

    private static void replace( Document doc, String query, String attr, Map<String, String> map ) {
        if( map == null || map.isEmpty() ) {
            return;
        }
        for( Element el : doc.select( query ) ) {
            String value = map.get( el.attr( attr ) );
            if( value != null ) {
                el.attr( attr, value );
            }
        }
    }
}
