/*
 * Turns HTML into the LineContent list used by DuplicateContentFinder, and records where each tag
 * starts and ends in the source as a tree of TagPosition nodes. The Swing parser calls back in
 * document order: start tags push a node onto currentTag, end tags pop it, and flow-breaking tags
 * close the current line. Text outside PRE collects in charBuffer with leading spaces and '>'
 * dropped, and is flushed into the line when the line closes or an image is added; text inside PRE
 * is split at each newline. An instance suits one parse call only, since its fields are not reset.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import com.inet.editor.parser.DocumentParser;
import com.inet.editor.parser.ParserDelegator;
import com.inet.error.ErrorCode;
import com.inet.lib.json.FastStringReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class DuplicateContentParserCallback extends HTMLEditorKit.ParserCallback {

    @Nonnull
    private Function<String,String> imageNormalizer;
    @Nonnull
    private StringBuilder charBuffer = new StringBuilder();

    @Nonnull
    private final ArrayList<LineContent> lines = new ArrayList<>();
    private final ProxyDocumentParser parser = new ProxyDocumentParser();

    /**
     * Innermost open tag; new lines and new tags take it as their parent.
     */
    private TagPosition currentTag;

    private LineContent currentLine;
    private String html;
    private int length;
    /**
     * Nesting depth counters: PRE makes text split at newlines, HEAD and STYLE suppress text, and
     * TABLE keeps lines open.
     */
    private int preCount;
    private int ignoreTagCount;
    private int tableCount;
    private Map<String,String> altImageIds;

    @Nonnull
    ArrayList<LineContent> parse(@Nonnull String html, @Nonnull Function<String,String> imageNormalizer, @Nonnull Map<String,String> altImageIds) {
        this.imageNormalizer = imageNormalizer;
        this.html = html;
        length = html.length();
        this.altImageIds = altImageIds;
        Reader htmlReader = new FastStringReader(html);
        try {
            parser.parse(htmlReader, this, true);
        } catch (IOException ex) { // cannot occur
            throw ErrorCode.throwAny(ex);
        }
        return lines;
    }

    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
        if( tag.breaksFlow() ) {
            closeCurrentLine(pos);
        }
        currentTag = new TagPosition(currentTag, pos);
        if( tag == HTML.Tag.PRE ) {
            preCount++;
        }
        else if (tag == HTML.Tag.HEAD || tag == HTML.Tag.STYLE ) {
            ignoreTagCount++;
        }
        else if( tag == HTML.Tag.TABLE ) {
            // Text before the table ends its line, so the table starts a line of its own.
            closeCurrentLine(pos);
            tableCount++;
        }
        else if( tableCount>0 ) {
            if( tag == HTML.Tag.TR ) {
                // Inside a table closeCurrentLine does nothing, so the whole table collects into
                // one line and each row adds 25 to its word count. Two rows thus reach
                // MIN_WORD_COUNT by themselves.
                createCurrentLine(pos);
                currentLine.addWordCount(25);
            }
        }
    }

    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
        if( tag.breaksFlow() ) {
            // Even a break without text produces a line, which is then ended at the break.
            createCurrentLine(pos);
            closeCurrentLine(pos);
            // Earlier break markers end here. A new break marker then opens just after this tag
            // and acts as parent of the following content until the next break or end tag closes
            // it.
            while( currentTag!=null && currentTag.isBreak() ) {
                currentTag.setTo(pos);
                currentTag = currentTag.getParent();
            }
            int to = parser.getCurrentPos();
            // The position is one before the parser's current position, clamped to the text
            // length.
            to = to>= length ? length : to-1;
            currentTag = new TagPosition(currentTag,to, true);
        }
        else if( tag == HTML.Tag.IMG ) {
            Object src = attr.getAttribute(HTML.Attribute.SRC);
            if( src != null ) {
                createCurrentLine(pos);
                String normalizeSrc = imageNormalizer.apply(src.toString());
                if( normalizeSrc != null ) {
                    Object alt = attr.getAttribute(HTML.Attribute.ALT);
                    if( alt != null ) {
                        // A missing width or height becomes the text "null" in the key through
                        // string concatenation.
                        String altkey = alt.toString() + attr.getAttribute(HTML.Attribute.WIDTH) + attr.getAttribute(HTML.Attribute.HEIGHT);
                        String altSrc = altImageIds.putIfAbsent(altkey,normalizeSrc);
                        // A later image with the same alt, width and height but a different source
                        // maps to the first source seen. That alias is stored so the same image
                        // without alt resolves to it too.
                        if( altSrc != null && !altSrc.equals(normalizeSrc) ) { // same alt key with a different image source
                            altImageIds.put(normalizeSrc, altSrc);
                            normalizeSrc = altSrc;
                        }
                    }
                    else {
                        // Without alt text, an alias recorded earlier for this source is used.
                        String altSrc = altImageIds.get(normalizeSrc);
                        if( altSrc != null ) {
                            normalizeSrc = altSrc;
                        }
                    }
                    // Pending buffered text goes in first, so the image key follows it in line
                    // order.
                    flushBuffer();
                    currentLine.addText(normalizeSrc.toCharArray());
                }
            }
        }
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int pos) {
        if( currentTag != null ) {
            // Close pending break tags and the current tag
            int to = parser.getCurrentPos();
            while( currentTag!=null && currentTag.isBreak() ) {
                // Break markers end at the end tag's position, or at the text length once the
                // parser has run past the end.
                currentTag.setTo( to>= length ? length : pos );
                currentTag = currentTag.getParent();
            }
            // Explicit end tags end one character before the parser position; tags the parser
            // closed implicitly end at pos.
            to = to>= length ? length : parser.omitted ? pos : to - 1;
            currentTag.setTo(to);
            currentTag = currentTag.getParent();
        }
        if( tag.breaksFlow() ) {
            closeCurrentLine( pos );
        }
        if( tag == HTML.Tag.PRE ) {
            preCount--;
        }
        else if (tag == HTML.Tag.HEAD || tag == HTML.Tag.STYLE ) {
            ignoreTagCount--;
        }
        else if( tag == HTML.Tag.TABLE ) {
            tableCount--;
            closeCurrentLine(pos);
        }
    }

    @Override
    public void handleText(char[] data, int pos) {
        // Text inside HEAD or STYLE is dropped and opens no line.
        if( ignoreTagCount > 0 ) {
            return;
        }
        createCurrentLine(pos);
        int offset = 0;
        int length = data.length;
        if( preCount == 0 ) {
            // Leading spaces and '>' are stripped only while the buffer is empty, that is, at the
            // start of a line's text.
            if( charBuffer.length()==0) {
                while( offset<length ) {
                    switch( data[offset] ) {
                        case ' ':
                        case '>':
                            offset++;
                            continue;
                    }
                    break;
                }
            }
            charBuffer.append(data, offset, length - offset );
            return;
        }
        flushBuffer();
        // Extend the text up to the next tag in the original HTML
        int start, idx;
        // Text in PRE is extended with the raw source up to the next '<', so the characters
        // between the reported text and the next tag are kept for splitting.
        for( idx = start = pos+length; idx < this.length; idx++ ) {
           if( html.charAt(idx) == '<' ) {
               break;
           }
        }
        if( idx > start ) {
            length = idx-pos;
            data = new char[length];
            html.getChars(pos, idx, data, 0);
        }
        // Each newline ends the current line at its source position and opens a new one there.
        for( int i = 0; i<length; i++ ) {
            if( data[i] == '\n' ) {
                currentLine.addText(data, offset, i);
                closeCurrentLine(pos+i);
                createCurrentLine(pos+i);
                offset = i+1;
            }
        }
        currentLine.addText(data, offset, data.length);
    }

    private void flushBuffer() {
        int len = charBuffer.length();
        if( len > 0 ) {
            char[] chars = new char[len];
            charBuffer.getChars(0, charBuffer.length(), chars, 0 );
            // currentLine is set here because handleText and handleSimpleTag create the line
            // before any text is buffered or flushed.
            currentLine.addText(chars);
            charBuffer.setLength(0);
        }
    }

    private void createCurrentLine(int pos) {
        if( currentLine == null ) {
            // A line opens only when none is open; it starts at pos and takes the innermost open
            // tag as parent.
            currentLine = new LineContent( currentTag, pos );
            lines.add( currentLine );
        }
    }

    private void closeCurrentLine( int pos ) {
        // While inside a table, lines stay open and no buffer is flushed, which merges the table
        // into one line.
        if( tableCount > 0 ) {
            return;
        }
        if( currentLine != null ) {
            flushBuffer();
            currentLine.setTo(pos);
        }
        currentLine = null;
    }

    /**
     * Exposes the parser's source position and whether the last end tag was implied, both of which
     * the handlers read.
     */
    static class ProxyDocumentParser extends DocumentParser {

        boolean omitted;

        ProxyDocumentParser() {
            super(ParserDelegator.DEFAULT_DTD);
        }

        @Override
        protected int getCurrentPos() {
            return super.getCurrentPos();
        }

        @Override
        protected void endTag(boolean omitted) {
            this.omitted = omitted;
            super.endTag(omitted);
        }
    }
}
