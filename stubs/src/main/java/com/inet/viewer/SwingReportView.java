// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * The Swing view of one report. A report at a URL ({@link URLRenderData}) is loaded from the server as PDF, with the
 * client's sign-in (the default cookie handler and authenticator, as the client's other HTTP calls), and its pages
 * show as images; if the server answers with an error, the view shows the server's text and the loading ends with
 * {@link #FAILED}. Printing hands the same PDF to Java's printing. Other reports (ad hoc) can't be shown: no reporting
 * engine is part of this build.
 */
public class SwingReportView extends JPanel implements ReportView {

    private static final long serialVersionUID = 1L;

    static final String NO_ENGINE = "The reporting engine is not available; the report can't be shown.";

    private final RenderData data;

    private int loadingStatus = NOT_LOADED;

    private boolean drilldownEnabled = true;

    /**
     * @param data where the report comes from
     */
    public SwingReportView( RenderData data ) {
        super( new BorderLayout() );
        this.data = data;
        setName( data.getReportLocation() );
    }

    @Override
    public int getLoadingStatus() {
        return loadingStatus;
    }

    @Override
    public RenderData getReportData() {
        return data;
    }

    @Override
    public void refresh() {
        setLoadingStatus( LOADING );
        if( !(data instanceof URLRenderData) ) {
            SwingUtilities.invokeLater( () -> showContent( new JLabel( NO_ENGINE, SwingConstants.CENTER ), FAILED ) );
            return;
        }
        Thread loader = new Thread( this::load, "Report view" );
        loader.setDaemon( true );
        loader.start();
    }

    /**
     * Loads the report from the server as PDF and shows its pages, or the server's error text.
     */
    private void load() {
        List<BufferedImage> pages = new ArrayList<>();
        String type = "text/plain";
        String error;
        try {
            HttpURLConnection conn = connect();
            error = error( conn );
            if( error != null ) {
                type = conn.getContentType() == null ? type : conn.getContentType();
            } else {
                try( InputStream in = conn.getInputStream(); PDDocument doc = Loader.loadPDF( in.readAllBytes() ) ) {
                    PDFRenderer renderer = new PDFRenderer( doc );
                    for( int i = 0; i < doc.getNumberOfPages(); i++ ) {
                        pages.add( renderer.renderImageWithDPI( i, 96 ) );
                    }
                }
                error = null;
            }
        } catch( IOException | RuntimeException e ) {
            error = ViewerException.getErrorMessage( e );
        }
        String errorType = type;
        String errorText = error;
        SwingUtilities.invokeLater( () -> {
            if( errorText != null ) {
                JEditorPane text = new JEditorPane();
                text.setEditable( false );
                text.setContentType( errorType );
                text.getDocument().putProperty( "IgnoreCharsetDirective", Boolean.TRUE ); // the text is decoded already
                text.setText( errorText );
                showContent( new JScrollPane( text ), FAILED );
                return;
            }
            Box box = Box.createVerticalBox();
            for( BufferedImage page : pages ) {
                JLabel label = new JLabel( new ImageIcon( page ) );
                label.setBorder( BorderFactory.createMatteBorder( 10, 10, 0, 10, Color.GRAY ) );
                box.add( label );
            }
            JPanel pane = new JPanel();
            pane.setBackground( Color.GRAY );
            pane.add( box );
            JScrollPane scroll = new JScrollPane( pane );
            scroll.getVerticalScrollBar().setUnitIncrement( 16 );
            showContent( scroll, FINISHED );
        } );
    }

    /**
     * @return the connection to the report's URL, which answers the report as PDF
     * @throws IOException if the server can't be reached
     */
    private HttpURLConnection connect() throws IOException {
        String url = data.getReportLocation();
        if( !url.contains( "export_fmt=" ) ) {
            url += (url.contains( "?" ) ? "&" : "?") + "export_fmt=pdf";
        }
        return (HttpURLConnection)new URL( url ).openConnection();
    }

    /**
     * @param conn the connection to the report's URL
     * @return the server's error text, or null if the server answers the report
     * @throws IOException if the answer can't be read
     */
    private static String error( HttpURLConnection conn ) throws IOException {
        if( conn.getResponseCode() < 400 ) {
            return null;
        }
        InputStream in = conn.getErrorStream();
        String type = conn.getContentType() == null ? "text/plain" : conn.getContentType();
        Charset charset = type.contains( "charset=" ) ? Charset.forName( type.replaceAll( ".*charset=([^;]+).*", "$1" ).trim() ) : StandardCharsets.UTF_8;
        return in == null ? conn.getResponseCode() + " " + conn.getResponseMessage() : new String( in.readAllBytes(), charset );
    }

    /**
     * @param content the pages or the message to show
     * @param status the state of the loading
     */
    private void showContent( Component content, int status ) {
        removeAll();
        add( content, BorderLayout.CENTER );
        revalidate();
        repaint();
        setLoadingStatus( status );
    }

    private void setLoadingStatus( int status ) {
        int old = loadingStatus;
        loadingStatus = status;
        firePropertyChange( "LoadingStatus", Integer.valueOf( old ), Integer.valueOf( status ) );
    }

    @Override
    public void setDrilldownEnabled( boolean enabled ) {
        this.drilldownEnabled = enabled;
    }

    /**
     * Prints the report as its pages show: the server's PDF of the report goes to Java's printing, after the print
     * dialog if asked (which may also end the job), on the printer that the dialog or the system names.
     */
    @Override
    public Progress print( int fromPage, int toPage, boolean showPrintDialog ) throws ViewerException {
        if( !(data instanceof URLRenderData) ) {
            throw new ViewerException( NO_ENGINE );
        }
        Progress progress = new Progress();
        try {
            HttpURLConnection conn = connect();
            String error = error( conn );
            if( error != null ) {
                throw new ViewerException( error );
            }
            try( InputStream in = conn.getInputStream(); PDDocument doc = Loader.loadPDF( in.readAllBytes() ) ) {
                PrinterJob job = PrinterJob.getPrinterJob();
                job.setJobName( getName() );
                job.setPageable( new PDFPageable( doc ) );
                PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
                attributes.add( new PageRanges( fromPage, toPage < 0 ? doc.getNumberOfPages() : toPage ) );
                if( !showPrintDialog || job.printDialog( attributes ) ) {
                    job.print( attributes );
                }
            }
        } catch( IOException | PrinterException e ) {
            throw new ViewerException( ViewerException.getErrorMessage( e ) );
        } finally {
            progress.finish();
        }
        return progress;
    }
}
