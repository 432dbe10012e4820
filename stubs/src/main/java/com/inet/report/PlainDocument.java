// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Writes the rows of a rendered report plainly: its title, then for each table its heading and its rows, a row as
 * the text of the table's line formula (a list gives a line each) or as one line "column: value" per column. As PDF (with PDFBox), or as UTF-8
 * text for the formats "txt", "text" and "email".
 */
final class PlainDocument {

    private static final float MARGIN = 50, SIZE = 10, LEADING = 14;

    private PlainDocument() {
    }

    /**
     * @param engine the executed report
     * @param format the export format
     * @return the document
     * @throws ReportException if a line formula fails or the document can't be written
     */
    static byte[] write( Engine engine, String format ) throws ReportException {
        List<String> lines = new ArrayList<>();
        List<Integer> headings = new ArrayList<>();
        headings.add( lines.size() );
        lines.add( engine.getReportTitle() );
        for( Map.Entry<String, List<Map<String, Object>>> table : engine.getData().entrySet() ) {
            String alias = table.getKey();
            lines.add( "" );
            String title = engine.getTableProperty( alias, "title" );
            if( title == null || !title.isEmpty() ) {
                headings.add( lines.size() );
                lines.add( title == null ? alias : title );
            }
            String line = engine.getTableProperty( alias, "line" );
            Formula formula = line == null ? null : Formula.parse( line );
            String columns = engine.getTableProperty( alias, "columns" );
            for( Map<String, Object> row : table.getValue() ) {
                if( formula != null ) {
                    Object text = formula.eval( engine.context( alias, row ) );
                    for( Object part : text instanceof Object[] ? (Object[])text : new Object[] { text } ) {
                        lines.addAll( Arrays.asList( Formula.toText( part ).split( "\r?\n" ) ) );
                    }
                    continue;
                }
                for( Map.Entry<String, Object> value : row.entrySet() ) {
                    if( columns == null || Arrays.asList( columns.split( "\\s*,\\s*" ) ).contains( value.getKey() ) ) {
                        lines.add( value.getKey() + ": " + Formula.toText( value.getValue() ) );
                    }
                }
                lines.add( "" );
            }
        }
        if( format.equalsIgnoreCase( "txt" ) || format.equalsIgnoreCase( "text" ) || format.equalsIgnoreCase( "email" ) ) {
            return String.join( "\n", lines ).getBytes( StandardCharsets.UTF_8 );
        }
        try {
            return pdf( engine.getReportTitle(), lines, headings );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    private static byte[] pdf( String title, List<String> lines, List<Integer> headings ) throws IOException {
        try( PDDocument doc = new PDDocument() ) {
            doc.getDocumentInformation().setTitle( title );
            PDType1Font font = new PDType1Font( Standard14Fonts.FontName.HELVETICA );
            PDType1Font bold = new PDType1Font( Standard14Fonts.FontName.HELVETICA_BOLD );
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
            PDPageContentStream out = null;
            float y = 0;
            try {
                for( int i = 0; i < lines.size(); i++ ) {
                    PDType1Font f = headings.contains( i ) ? bold : font;
                    for( String part : wrap( printable( f, lines.get( i ) ), f, width ) ) {
                        if( out == null || y < MARGIN ) {
                            if( out != null ) {
                                out.endText();
                                out.close();
                            }
                            PDPage page = new PDPage( PDRectangle.A4 );
                            doc.addPage( page );
                            out = new PDPageContentStream( doc, page );
                            out.beginText();
                            y = PDRectangle.A4.getHeight() - MARGIN;
                            out.newLineAtOffset( MARGIN, y );
                        }
                        out.setFont( f, SIZE );
                        out.showText( part );
                        out.newLineAtOffset( 0, -LEADING );
                        y -= LEADING;
                    }
                }
            } finally {
                if( out != null ) {
                    out.endText();
                    out.close();
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            doc.save( bytes );
            return bytes.toByteArray();
        }
    }

    /** @return the text with each character that the font can't show replaced by "?" */
    private static String printable( PDType1Font font, String text ) {
        StringBuilder sb = new StringBuilder();
        for( char c : text.toCharArray() ) {
            try {
                font.encode( String.valueOf( c ) );
                sb.append( Character.isISOControl( c ) ? ' ' : c );
            } catch( IllegalArgumentException | IOException e ) {
                sb.append( Character.isISOControl( c ) ? ' ' : '?' );
            }
        }
        return sb.toString();
    }

    /** @return the text in lines that fit the width, broken at spaces where they can be */
    private static List<String> wrap( String text, PDType1Font font, float width ) throws IOException {
        List<String> result = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for( String word : text.split( " " ) ) {
            if( line.length() > 0 && font.getStringWidth( line + " " + word ) / 1000 * SIZE > width ) {
                result.add( line.toString() );
                line.setLength( 0 );
            }
            for( char c : ((line.length() > 0 ? " " : "") + word).toCharArray() ) {
                if( line.length() > 0 && font.getStringWidth( line.toString() + c ) / 1000 * SIZE > width ) {
                    result.add( line.toString() );
                    line.setLength( 0 );
                }
                line.append( c );
            }
        }
        result.add( line.toString() );
        return result;
    }
}
