// Stand-in for the platform's markdown to HTML converter, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

import java.util.List;

import com.inet.lib.markdown.parser.MarkDownParser;
import com.inet.lib.util.StringFunctions;

/**
 * Converts markdown to HTML with the tokens of the {@link MarkDownParser}.
 */
public class MarkDown2Html {

    private boolean blankTarget;

    private boolean hardbreak;

    private boolean emptyLine;

    /**
     * @param blankTarget whether links open in a new window
     * @return this
     */
    public MarkDown2Html blankTarget( boolean blankTarget ) {
        this.blankTarget = blankTarget;
        return this;
    }

    /**
     * @param hardbreak whether every line break of the source becomes a line break
     * @return this
     */
    public MarkDown2Html hardbreak( boolean hardbreak ) {
        this.hardbreak = hardbreak;
        return this;
    }

    /**
     * @param emptyLine whether the empty lines between blocks are kept as empty lines
     * @return this
     */
    public MarkDown2Html emptyLine( boolean emptyLine ) {
        this.emptyLine = emptyLine;
        return this;
    }

    /**
     * @param markdown markdown text
     * @return the HTML
     */
    public String convert( String markdown ) {
        List<MarkDownToken> tokens = new MarkDownParser( markdown, new MarkDownParserOptions() ).tokenize();
        StringBuilder html = new StringBuilder();
        boolean pre = false;
        for( MarkDownToken token : tokens ) {
            String text = token.toString();
            switch( token.getType() ) {
                case Text:
                    html.append( StringFunctions.encodeHTML( text, false ) );
                    break;
                case Paragraph:
                    html.append( "<p>" );
                    break;
                case ParagraphClose:
                    html.append( "</p>\n" );
                    if( emptyLine ) {
                        html.append( "<br>\n" );
                    }
                    break;
                case Bold:
                    html.append( "<strong>" );
                    break;
                case BoldClose:
                    html.append( "</strong>" );
                    break;
                case Italic:
                    html.append( "<em>" );
                    break;
                case ItalicClose:
                    html.append( "</em>" );
                    break;
                case Underline:
                    html.append( "<u>" );
                    break;
                case UnderlineClose:
                    html.append( "</u>" );
                    break;
                case Strikethrough:
                    html.append( "<s>" );
                    break;
                case StrikethroughClose:
                    html.append( "</s>" );
                    break;
                case Code:
                    html.append( "<code>" );
                    break;
                case CodeClose:
                    html.append( "</code>" );
                    break;
                case PreCode:
                    pre = true;
                    html.append( "<pre><code>" );
                    break;
                case PreCodeClose:
                    pre = false;
                    html.append( "</code></pre>\n" );
                    break;
                case Hyperlink:
                    html.append( "<a href=\"" ).append( StringFunctions.encodeHTML( text, false ) ).append( '"' );
                    if( blankTarget ) {
                        html.append( " target=\"_blank\" rel=\"noopener noreferrer\"" );
                    }
                    html.append( '>' );
                    break;
                case HyperlinkClose:
                    html.append( "</a>" );
                    break;
                case Image:
                    String alt = ( (LinkMarkDownToken)token ).getAlt();
                    html.append( "<img src=\"" ).append( StringFunctions.encodeHTML( text, false ) ).append( "\" alt=\"" )
                        .append( StringFunctions.encodeHTML( alt, false ) ).append( "\">" );
                    break;
                case HardBreak:
                    html.append( "<br>\n" );
                    break;
                case SoftBreak:
                    html.append( hardbreak && !pre ? "<br>\n" : "\n" );
                    break;
                case Blockquote:
                    html.append( "<blockquote>\n" );
                    break;
                case BlockquoteClose:
                    html.append( "</blockquote>\n" );
                    break;
                case BulletList:
                    html.append( "<ul>\n" );
                    break;
                case BulletListClose:
                    html.append( "</ul>\n" );
                    break;
                case OrderedList:
                    String start = token.getReplaceText().replaceAll( "\\D", "" );
                    html.append( start.isEmpty() || "1".equals( start ) ? "<ol>\n" : "<ol start=\"" + start + "\">\n" );
                    break;
                case OrderedListClose:
                    html.append( "</ol>\n" );
                    break;
                case ListItem:
                    html.append( "<li>" );
                    break;
                case ListItemClose:
                    html.append( "</li>\n" );
                    break;
                case HR:
                    html.append( "<hr>\n" );
                    break;
                default:
                    String name = token.getType().name();
                    if( name.startsWith( "Heading" ) ) {
                        char level = name.charAt( 7 );
                        html.append( name.endsWith( "Close" ) ? "</h" + level + ">\n" : "<h" + level + ">" );
                    }
            }
        }
        return html.toString().trim();
    }
}
