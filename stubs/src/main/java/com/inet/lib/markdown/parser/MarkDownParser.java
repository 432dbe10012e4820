// Stand-in for the platform's markdown parser, written from the program's calls; not the maker's code.
package com.inet.lib.markdown.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.lib.markdown.LinkMarkDownToken;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;

/**
 * Splits markdown into tokens. Blocks: paragraphs, headings (#), code fences (```), quotes (&gt;), bullet and
 * numbered lists, rules (---). Spans: **bold**, __underline__, *italic* or _italic_, ~~strikethrough~~, `code`,
 * [links](target), ![images](source), bare http(s) addresses and backslash escapes. A line that ends with two
 * spaces or a backslash gives a hard break, other line ends a soft break.
 */
public class MarkDownParser {

    private static final Pattern    HEADING  = Pattern.compile( "^ {0,3}(#{1,6})\\s+(.*?)\\s*#*\\s*$" );

    private static final Pattern    FENCE    = Pattern.compile( "^ {0,3}(```+|~~~+)\\s*(.*)$" );

    private static final Pattern    RULE     = Pattern.compile( "^ {0,3}([-*_])(\\s*\\1){2,}\\s*$" );

    private static final Pattern    BULLET   = Pattern.compile( "^( {0,3})([-*+])\\s+(.*)$" );

    private static final Pattern    ORDERED  = Pattern.compile( "^( {0,3})(\\d{1,9})([.)])\\s+(.*)$" );

    private static final Pattern    QUOTE    = Pattern.compile( "^ {0,3}>\\s?(.*)$" );

    private static final Pattern    URL      = Pattern.compile( "https?://[^\\s<>\"]+[^\\s<>\".,;:!?)\\]]" );

    private final String            markdown;

    private final MarkDownParserOptions options;

    private final List<MarkDownToken> tokens = new ArrayList<>();

    /**
     * @param markdown the markdown text
     * @param options the options
     */
    public MarkDownParser( String markdown, MarkDownParserOptions options ) {
        this.markdown = markdown == null ? "" : markdown;
        this.options = options == null ? new MarkDownParserOptions() : options;
    }

    /**
     * @return the tokens of the markdown
     */
    public List<MarkDownToken> tokenize() {
        tokens.clear();
        parseBlocks( Arrays.asList( markdown.replace( "\r\n", "\n" ).replace( '\r', '\n' ).split( "\n", -1 ) ) );
        return tokens;
    }

    private void add( MarkDownTokenType type, String text, String replaceText ) {
        if( text.isEmpty() && type != MarkDownTokenType.Text && type != MarkDownTokenType.OrderedList ) {
            tokens.add( type );
        } else {
            tokens.add( new TextMarkDownToken( type, text, replaceText ) );
        }
    }

    private void parseBlocks( List<String> lines ) {
        int i = 0;
        while( i < lines.size() ) {
            String line = lines.get( i );
            Matcher m;
            if( line.isBlank() ) {
                i++;
            } else if( ( m = FENCE.matcher( line ) ).matches() ) {
                String fence = m.group( 1 );
                add( MarkDownTokenType.PreCode, m.group( 2 ).trim(), line );
                StringBuilder code = new StringBuilder();
                i++;
                while( i < lines.size() && !lines.get( i ).trim().startsWith( fence ) ) {
                    code.append( lines.get( i ) ).append( '\n' );
                    i++;
                }
                if( code.length() > 0 ) {
                    add( MarkDownTokenType.Text, code.toString(), code.toString() );
                }
                add( MarkDownTokenType.PreCodeClose, "", i < lines.size() ? lines.get( i ) : "" );
                i++;
            } else if( ( m = HEADING.matcher( line ) ).matches() ) {
                int level = m.group( 1 ).length();
                add( MarkDownTokenType.valueOf( "Heading" + level ), "", m.group( 1 ) );
                parseInline( m.group( 2 ) );
                add( MarkDownTokenType.valueOf( "Heading" + level + "Close" ), "", "" );
                i++;
            } else if( RULE.matcher( line ).matches() ) {
                add( MarkDownTokenType.HR, "", line );
                i++;
            } else if( QUOTE.matcher( line ).matches() ) {
                List<String> quoted = new ArrayList<>();
                while( i < lines.size() && ( m = QUOTE.matcher( lines.get( i ) ) ).matches() ) {
                    quoted.add( m.group( 1 ) );
                    i++;
                }
                add( MarkDownTokenType.Blockquote, "", ">" );
                parseBlocks( quoted );
                add( MarkDownTokenType.BlockquoteClose, "", "" );
            } else if( BULLET.matcher( line ).matches() || ORDERED.matcher( line ).matches() ) {
                i = parseList( lines, i );
            } else {
                List<String> paragraph = new ArrayList<>();
                while( i < lines.size() && !lines.get( i ).isBlank() && ( paragraph.isEmpty() || !startsBlock( lines.get( i ) ) ) ) {
                    paragraph.add( lines.get( i ) );
                    i++;
                }
                add( MarkDownTokenType.Paragraph, "", "" );
                parseLines( paragraph );
                add( MarkDownTokenType.ParagraphClose, "", "" );
            }
        }
    }

    private static boolean startsBlock( String line ) {
        return FENCE.matcher( line ).matches() || HEADING.matcher( line ).matches() || RULE.matcher( line ).matches() || QUOTE.matcher( line ).matches()
                        || BULLET.matcher( line ).matches() || ORDERED.matcher( line ).matches();
    }

    private int parseList( List<String> lines, int start ) {
        boolean ordered = !BULLET.matcher( lines.get( start ) ).matches();
        Matcher first = ( ordered ? ORDERED : BULLET ).matcher( lines.get( start ) );
        first.matches();
        add( ordered ? MarkDownTokenType.OrderedList : MarkDownTokenType.BulletList, "", ordered ? first.group( 2 ) + first.group( 3 ) : first.group( 2 ) );
        int i = start;
        while( i < lines.size() ) {
            Matcher m = ( ordered ? ORDERED : BULLET ).matcher( lines.get( i ) );
            if( !m.matches() ) {
                break;
            }
            List<String> item = new ArrayList<>();
            item.add( ordered ? m.group( 4 ) : m.group( 3 ) );
            i++;
            while( i < lines.size() && !lines.get( i ).isBlank() && ( lines.get( i ).startsWith( "  " ) || lines.get( i ).startsWith( "\t" ) || !startsBlock( lines.get( i ) ) ) ) {
                item.add( lines.get( i ).replaceFirst( "^(\\t| {1,4})", "" ) );
                i++;
            }
            add( MarkDownTokenType.ListItem, "", "" );
            if( item.size() == 1 ) {
                parseInline( item.get( 0 ) );
            } else {
                List<String> inline = new ArrayList<>();
                int k = 0;
                while( k < item.size() && !startsBlock( item.get( k ) ) ) {
                    inline.add( item.get( k++ ) );
                }
                parseLines( inline );
                parseBlocks( item.subList( k, item.size() ) );
            }
            add( MarkDownTokenType.ListItemClose, "", "" );
            while( i < lines.size() && lines.get( i ).isBlank() && i + 1 < lines.size() && ( ordered ? ORDERED : BULLET ).matcher( lines.get( i + 1 ) ).matches() ) {
                i++;
            }
        }
        add( ordered ? MarkDownTokenType.OrderedListClose : MarkDownTokenType.BulletListClose, "", "" );
        return i;
    }

    private void parseLines( List<String> lines ) {
        for( int k = 0; k < lines.size(); k++ ) {
            String line = lines.get( k );
            boolean last = k == lines.size() - 1;
            boolean hard = line.endsWith( "  " ) || line.endsWith( "\\" );
            String content = line.endsWith( "\\" ) ? line.substring( 0, line.length() - 1 ) : line;
            parseInline( last ? content.strip() : content.stripLeading().replaceAll( "\\s+$", "" ) );
            if( !last ) {
                add( hard ? MarkDownTokenType.HardBreak : MarkDownTokenType.SoftBreak, "", "\n" );
            }
        }
    }

    /**
     * Parses the spans of a text.
     * @param text the text
     */
    private void parseInline( String text ) {
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while( i < text.length() ) {
            char ch = text.charAt( i );
            if( ch == '\\' && i + 1 < text.length() && "\\`*_{}[]()#+-.!~>|".indexOf( text.charAt( i + 1 ) ) >= 0 ) {
                plain.append( text.charAt( i + 1 ) );
                i += 2;
                continue;
            }
            int next = -1;
            if( ch == '`' ) {
                int end = text.indexOf( '`', i + 1 );
                if( end > i ) {
                    flush( plain );
                    add( MarkDownTokenType.Code, "", "`" );
                    add( MarkDownTokenType.Text, text.substring( i + 1, end ), text.substring( i + 1, end ) );
                    add( MarkDownTokenType.CodeClose, "", "`" );
                    next = end + 1;
                }
            } else if( ch == '!' && text.startsWith( "[", i + 1 ) ) {
                next = link( text, i + 1, plain, true );
            } else if( ch == '[' ) {
                next = link( text, i, plain, false );
            } else if( text.startsWith( "**", i ) ) {
                next = span( text, i, "**", MarkDownTokenType.Bold, MarkDownTokenType.BoldClose, plain );
            } else if( text.startsWith( "__", i ) ) {
                next = span( text, i, "__", MarkDownTokenType.Underline, MarkDownTokenType.UnderlineClose, plain );
            } else if( text.startsWith( "~~", i ) ) {
                next = span( text, i, "~~", MarkDownTokenType.Strikethrough, MarkDownTokenType.StrikethroughClose, plain );
            } else if( ch == '*' || ( ch == '_' && ( i == 0 || !Character.isLetterOrDigit( text.charAt( i - 1 ) ) ) ) ) {
                next = span( text, i, String.valueOf( ch ), MarkDownTokenType.Italic, MarkDownTokenType.ItalicClose, plain );
            } else if( options.isScanForHyperlinks() && ( ch == 'h' || ch == 'H' ) ) {
                Matcher m = URL.matcher( text );
                if( m.find( i ) && m.start() == i ) {
                    flush( plain );
                    tokens.add( new LinkMarkDownToken( MarkDownTokenType.Hyperlink, m.group(), null, m.group() ) );
                    add( MarkDownTokenType.Text, m.group(), m.group() );
                    add( MarkDownTokenType.HyperlinkClose, "", "" );
                    next = m.end();
                }
            }
            if( next < 0 ) {
                plain.append( ch );
                i++;
            } else {
                i = next;
            }
        }
        flush( plain );
    }

    private void flush( StringBuilder plain ) {
        if( plain.length() > 0 ) {
            add( MarkDownTokenType.Text, plain.toString(), plain.toString() );
            plain.setLength( 0 );
        }
    }

    /**
     * Parses a span between two equal markers.
     * @return the index after the span, or -1 if the marker is not closed
     */
    private int span( String text, int start, String marker, MarkDownTokenType open, MarkDownTokenType close, StringBuilder plain ) {
        int from = start + marker.length();
        if( from >= text.length() || Character.isWhitespace( text.charAt( from ) ) ) {
            return -1;
        }
        int end = text.indexOf( marker, from + 1 );
        while( end > 0 && Character.isWhitespace( text.charAt( end - 1 ) ) ) {
            end = text.indexOf( marker, end + 1 );
        }
        if( end < 0 ) {
            return -1;
        }
        flush( plain );
        add( open, "", marker );
        parseInline( text.substring( from, end ) );
        add( close, "", marker );
        return end + marker.length();
    }

    /**
     * Parses [text](target) or, for images, the part after the exclamation mark.
     * @return the index after the link, or -1 if it is no link
     */
    private int link( String text, int bracket, StringBuilder plain, boolean image ) {
        int depth = 0;
        int close = -1;
        for( int k = bracket; k < text.length(); k++ ) {
            char c = text.charAt( k );
            if( c == '\\' ) {
                k++;
            } else if( c == '[' ) {
                depth++;
            } else if( c == ']' && --depth == 0 ) {
                close = k;
                break;
            }
        }
        if( close < 0 || !text.startsWith( "(", close + 1 ) ) {
            return -1;
        }
        int end = text.indexOf( ')', close + 2 );
        if( end < 0 ) {
            return -1;
        }
        String label = text.substring( bracket + 1, close );
        String target = text.substring( close + 2, end ).trim();
        int space = target.indexOf( ' ' );
        if( space > 0 ) {
            target = target.substring( 0, space );
        }
        if( target.startsWith( "<" ) && target.endsWith( ">" ) ) {
            target = target.substring( 1, target.length() - 1 );
        }
        flush( plain );
        String replace = text.substring( image ? bracket - 1 : bracket, end + 1 );
        if( image ) {
            tokens.add( new LinkMarkDownToken( MarkDownTokenType.Image, target, label, replace ) );
        } else {
            tokens.add( new LinkMarkDownToken( MarkDownTokenType.Hyperlink, target, null, replace ) );
            boolean scan = options.isScanForHyperlinks();
            options.setScanForHyperlinks( false );
            parseInline( label );
            options.setScanForHyperlinks( scan );
            add( MarkDownTokenType.HyperlinkClose, "", "" );
        }
        return end + 1;
    }
}
