package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.css.CSS;
import com.inet.viewer.SwingReportViewer;

import inet.HelpDeskClient;
import inet.StandAloneAppletContext;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Dialog displays general information about this application and the current user.
 */
public class HelpDeskAboutBox extends JDialog implements ActionListener, EscapeSupport
{
    /**
     * Generated serial version ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Client instance the dialog was opened for. buildDialog and its listeners use the constructor
     * parameter of the same name.
     */
    private HelpDeskClient instance;

    /**
     * Standard constructor.
     * 
     * @param instance HelpDeskClient it's the present HelpDeskClient instance.
     * @param frm Frame it's the parent frame of this dialog.
     */
    public HelpDeskAboutBox( HelpDeskClient instance, Frame frm )
    {
        // Modeless, titled through a translation key. The constructor returns only after
        // buildDialog has made the dialog visible.
        super( frm, HelpDeskClient.getTranslation( "170" ), false );
        this.instance = instance;
        buildDialog( instance, frm );
    }

    /**
     * Same as the Frame constructor, for a Dialog parent.
     */
    public HelpDeskAboutBox( HelpDeskClient instance, Dialog frm )
    {
        super( frm, HelpDeskClient.getTranslation( "170" ), false );
        this.instance = instance;
        buildDialog( instance, frm );
    }

    /**
     * Building the dialog.
     * 
     * @param instance of the HelpDesk Client
     */
    private void buildDialog( HelpDeskClient instance, Window frm )
    {
        // The image goes on the WEST side and the grid fills the CENTER.
        Container mainpane = getContentPane();
        mainpane.setLayout( new BorderLayout() );
        GridBagLayout gridBagLayout = new GridBagLayout();
        JPanel pane = new JPanel( gridBagLayout );
        mainpane.add( pane, BorderLayout.CENTER );
        mainpane.add( new JLabel( ResourceCache.getResourceImage( "about.jpg" ) ), BorderLayout.WEST );
        // Row counter. Each row places a title in column 0 and its value in column 1, then
        // increments it.
        int line = 0; // zeilenposition start mit 0

        // X / Y is Spalte / Zeile
        JLabel hdVersiontitel = new JLabel( "i-net HelpDesk Version" );
        // The constraints are column 0, row line, one cell, no extra weight, anchored WEST and
        // filling its cell, with the shared WITHOUT_BOTTOM insets. The rows below vary only the
        // column, anchor, span and weights.
        gridBagLayout.setConstraints( hdVersiontitel, new GridBagConstraints( 0, line, 1, 1, 0.0, 0.0,
                                                                             GridBagConstraints.WEST,
                                                                             GridBagConstraints.BOTH,
                                                                             UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( hdVersiontitel );

        // Fixed text; it is not read from the runtime.
        JLabel hdVersionvalue = new JLabel( "23.10.241 (2023-11-23)" );
        gridBagLayout.setConstraints( hdVersionvalue, new GridBagConstraints( 1, line, 1, 1, 0.0, 0.0,
                                                                             GridBagConstraints.WEST,
                                                                             GridBagConstraints.BOTH,
                                                                             UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( hdVersionvalue );

        line++;

        JLabel ccVersiontitel = new JLabel( "i-net Clear Reports" );
        gridBagLayout.setConstraints( ccVersiontitel, new GridBagConstraints( 0, line, 1, 1, 0.0, 0.0,
                                                                             GridBagConstraints.WEST,
                                                                             GridBagConstraints.BOTH,
                                                                             UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( ccVersiontitel );

        // Version string supplied by the report viewer library.
        JLabel ccVersionvalue = new JLabel( SwingReportViewer.getVersion() );
        gridBagLayout.setConstraints( ccVersionvalue, new GridBagConstraints( 1, line, 1, 1, 0.0, 0.0,
                                                                             GridBagConstraints.WEST,
                                                                             GridBagConstraints.BOTH,
                                                                             UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( ccVersionvalue );

        line++;

        JLabel licensetitel = new JLabel( HelpDeskClient.getTranslation( "Lizensiert" ) );
        // TOP alignment keeps the title level with the first line of the licensee text when that
        // text wraps.
        licensetitel.setVerticalAlignment( SwingConstants.TOP );
        gridBagLayout.setConstraints( licensetitel, new GridBagConstraints( 0, line, 1, 1, 0.0, 0.0,
                                                                           GridBagConstraints.WEST,
                                                                           GridBagConstraints.BOTH,
                                                                           UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( licensetitel );

        // A read-only, borderless, transparent text area looks like a label but can wrap a long
        // licensee text. It shows an empty string when the property is missing.
        JTextArea licensee = new JTextArea();
        licensee.setEditable( false );
        licensee.setLineWrap( true );
        licensee.setOpaque( false );
        licensee.setBorder( BorderFactory.createEmptyBorder() );
        licensee.setText( instance.getInstanceProperty( "license.licensee", "" ) );
        gridBagLayout.setConstraints( licensee, new GridBagConstraints( 1, line, 1, 1, 0.0, 0.0,
                                                                       GridBagConstraints.WEST,
                                                                       GridBagConstraints.BOTH,
                                                                       UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( licensee );
        line++;
        
        JLabel javaVersiontitel = new JLabel( "Runtime Environment" );
        gridBagLayout.setConstraints( javaVersiontitel, new GridBagConstraints( 0, line, 1, 1, 0.0, 0.0,
                                                                               GridBagConstraints.WEST,
                                                                               GridBagConstraints.BOTH,
                                                                               UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( javaVersiontitel );

        // Left empty here and filled in the try block after the layout is built.
        JLabel javaVersionvalue = new JLabel();
        gridBagLayout.setConstraints( javaVersionvalue, new GridBagConstraints( 1, line, 1, 1, 0.0, 0.0,
                                                                               GridBagConstraints.WEST,
                                                                               GridBagConstraints.BOTH,
                                                                               UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( javaVersionvalue );

        line++;

        JLabel jvmVersiontitel = new JLabel( "Virtual Machine" );
        gridBagLayout.setConstraints( jvmVersiontitel, new GridBagConstraints( 0, line, 1, 1, 0.0, 0.0,
                                                                              GridBagConstraints.WEST,
                                                                              GridBagConstraints.BOTH,
                                                                              UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( jvmVersiontitel );

        JLabel jvmVersionvalue = new JLabel();
        gridBagLayout.setConstraints( jvmVersionvalue, new GridBagConstraints( 1, line, 1, 1, 0.0, 0.0,
                                                                              GridBagConstraints.WEST,
                                                                              GridBagConstraints.BOTH,
                                                                              UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( jvmVersionvalue );

        line++;
        
        JLabel classBrowserVersiontitel = new JLabel( "Class Version" );
        gridBagLayout.setConstraints( classBrowserVersiontitel, new GridBagConstraints( 0, line, 1, 1, 0.0, 0.0,
                                                                              GridBagConstraints.WEST,
                                                                              GridBagConstraints.BOTH,
                                                                              UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( classBrowserVersiontitel );

        // Filled later with the java.class.version system property.
        JLabel classBrowserVersionvalue = new JLabel();
        gridBagLayout.setConstraints( classBrowserVersionvalue, new GridBagConstraints( 1, line, 1, 1, 0.0, 0.0,
                                                                              GridBagConstraints.WEST,
                                                                              GridBagConstraints.BOTH,
                                                                              UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( classBrowserVersionvalue );

        line++;
        JLabel currentUsertitel = new JLabel( HelpDeskClient.getTranslation( "Username" ) );
        gridBagLayout.setConstraints( currentUsertitel, new GridBagConstraints( 0, line, 1, 1, 0.0, 0.0,
                                                                               GridBagConstraints.WEST,
                                                                               GridBagConstraints.BOTH,
                                                                               UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( currentUsertitel );
        // Filled later with the user name and display name.
        JLabel currentUservalue = new JLabel();
        gridBagLayout.setConstraints( currentUservalue, new GridBagConstraints( 1, line, 1, 1, 0.0, 0.0,
                                                                               GridBagConstraints.WEST,
                                                                               GridBagConstraints.BOTH,
                                                                               UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( currentUservalue );

        line++;

        // Empty panel spanning both columns, placed between the value rows and the buttons.
        JPanel consumingpane = new JPanel();
        gridBagLayout.setConstraints( consumingpane, new GridBagConstraints( 0, line, 2, 1, 0.0, 0.0,
                                                                            GridBagConstraints.CENTER,
                                                                            GridBagConstraints.BOTH,
                                                                            UtilFunctions.NULL_INSETS, 0, 0 ) );
        pane.add( consumingpane );

        line++;

        // The buttons are centred with a 10-pixel gap and no vertical gap.
        JPanel buttonpane = new JPanel( new FlowLayout( FlowLayout.CENTER, 10, 0 ) );
        gridBagLayout.setConstraints( buttonpane, new GridBagConstraints( 0, line, 2, 1, 0.0, 0.0,
                                                                         GridBagConstraints.CENTER,
                                                                         GridBagConstraints.BOTH,
                                                                         UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );

        pane.add( buttonpane );

        JButton vendorPage = new JButton( HelpDeskClient.getTranslation( "AboutVisitProducerWebsite" ) );
        buttonpane.add( vendorPage );

        JButton vendorEmail = new JButton( HelpDeskClient.getTranslation( "AboutContactProducer" ) );
        buttonpane.add( vendorEmail );
        // Both vendor buttons are hidden unless isUserOfTyp(14) is true. Their listeners are still
        // attached.
        if( !instance.isUserOfTyp( 14 ) )
        {
            vendorPage.setVisible( false );
            vendorEmail.setVisible( false );
        }

        line++;

        JEditorPane copyright = new JEditorPane();
        copyright.setEditorKit( new InetHtmlEditorKit() );
        copyright.setText( HelpDeskClient.getTranslation( "AboutCopyright" ) );
        // Caret at 0 keeps the scroll pane at the top of the text.
        copyright.setCaretPosition( 0 );
        copyright.setMargin( new Insets( 0, 0, 0, 0 ) );
        copyright.setFocusable( false );
        copyright.setEditable( false );
        copyright.setOpaque( false );

        // Only vertical scrolling is allowed, so long lines wrap inside the 400-pixel width.
        JScrollPane scrollPane = new JScrollPane( copyright, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.setBorder( null );
        scrollPane.setViewportBorder( null );
        gridBagLayout.setConstraints( scrollPane, new GridBagConstraints( 0, line, 2, 1, 1.0, 1.0,
                                                                         GridBagConstraints.WEST,
                                                                         GridBagConstraints.BOTH,
                                                                         UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        scrollPane.setPreferredSize( new Dimension( 400, 100 ) );
        pane.add( scrollPane );

        Font defaultFont = copyright.getFont();
        // The text is two points smaller than the pane's default font, so 12 becomes 10.
        defaultFont = defaultFont.deriveFont( Font.PLAIN, defaultFont.getSize() - 2 );
        copyright.setFont( defaultFont );
        // The HTML document does not take the component font. The family, size and weight are
        // therefore applied as CSS attributes over the whole text, from 0 to its length. Passing
        // false merges them with the existing attributes instead of replacing them.
        StyledDocument styledDocument = (StyledDocument)copyright.getDocument();
        SimpleAttributeSet sas = new SimpleAttributeSet();
        CSS.setFontFamily( sas, defaultFont.getFamily() );
        CSS.setFontSize( sas, defaultFont.getSize() );
        CSS.setFontWeight( sas, ( defaultFont.getStyle() & Font.BOLD ) != 0 );
        styledDocument.setCharacterAttributes( 0, styledDocument.getLength(), sas, false );

        line++;

        JSeparator separator = new JSeparator();

        // Horizontal weight lets the separator stretch across both columns.
        gridBagLayout.setConstraints( separator, new GridBagConstraints( 0, line, 2, 1, 1.0, 0.0,
                                                                        GridBagConstraints.CENTER,
                                                                        GridBagConstraints.BOTH,
                                                                        UtilFunctions.WITHOUT_BOTTOM, 0, 0 ) );
        pane.add( separator );

        line++;

        JLabel inetlogo = new JLabel( ResourceCache.getResourceImage( "i-net-logo.png" ) );
        // NONE keeps the logo at its natural size.
        gridBagLayout.setConstraints( inetlogo, new GridBagConstraints( 0, line, 1, 1, 0.0, 0.0,
                                                                       GridBagConstraints.WEST,
                                                                       GridBagConstraints.NONE,
                                                                       UtilFunctions.ALL_INSETS, 0, 0 ) );
        pane.add( inetlogo );

        final JButton buttonClose = new JButton( HelpDeskClient.getTranslation( "Schließen" ) );
        // Deferred to the event queue, so focus is requested after the dialog has been made
        // visible below. The Close button then holds focus when the dialog appears.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                buttonClose.requestFocus();
            }
        } );

        // Anchored EAST in column 1, on the same row as the logo.
        gridBagLayout.setConstraints( buttonClose, new GridBagConstraints( 1, line, 1, 1, 0.0, 0.0,
                                                                          GridBagConstraints.EAST,
                                                                          GridBagConstraints.NONE,
                                                                          UtilFunctions.ALL_INSETS, 0, 0 ) );
        pane.add( buttonClose );

        // Every lookup shares one try. The first failure, such as a missing session owner, leaves
        // that value and every later one empty. The user lookup runs last, so its failure does not
        // blank the version fields.
        try
        {
            javaVersionvalue.setText( System.getProperty( "java.version" ) );
            jvmVersionvalue.setText( System.getProperty( "java.vm.version" ) + " (" + System.getProperty( "java.vm.name" )
                + ")" );
            String browsername = null;
            browsername = System.getProperty( "java.class.version" );

            classBrowserVersionvalue.setText( browsername );
            User userObject = instance.getSessionOwner();
            // Shown as user name followed by the display name in parentheses.
            currentUservalue.setText( userObject.getUsername() + " (" + instance.getUserDisplayName() + ")" );
        }
        catch( Exception exp )
        {
            // values that cannot be determined stay empty
        }

        // register action listener
        buttonClose.addActionListener( RegisterKeyFunctions.registerEscape( this ) );
        // Opens the product page in a new browser window through the applet context, then closes
        // the dialog. A malformed URL is logged through stacktraceOut and the dialog stays open.
        vendorPage.addActionListener( new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    instance.getAppletContext().showDocument(
                                                              new URL(
                                                                       "http://www.vendor.example/de/products/helpdesk" ),
                                                              "_blank" );
                    // Reached only after showDocument returns without throwing.
                    close();
                }
                catch( MalformedURLException ex )
                {
                    HelpDeskClient.stacktraceOut( ex, "About", instance );
                }
            }
        } );
        // Builds a plain-text block of title/value pairs read from the labels at click time, in a
        // different order than they are displayed. The dialog stays open afterwards.
        vendorEmail.addActionListener( new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                StringBuilder sb = new StringBuilder();
                try
                {
                    // A failure while building the text is swallowed, and whatever was appended so
                    // far is sent.
                    sb.append( "-----------------\n" );
                    sb.append( "SYSTEM INFORMATION\n\n" );
                    sb.append( javaVersiontitel.getText() + ": " + javaVersionvalue.getText() + "\n" );
                    sb.append( jvmVersiontitel.getText() + ": " + jvmVersionvalue.getText() + "\n" );
                    sb.append( hdVersiontitel.getText() + ": " + hdVersionvalue.getText() + "\n" );
                    sb.append( ccVersiontitel.getText() + ": " + ccVersionvalue.getText() + "\n" );
                    sb.append( licensetitel.getText() + ": " + licensee.getText() + "\n" );
                    sb.append( currentUsertitel.getText() + ": " + currentUservalue.getText() + "\n" );
                    sb.append( classBrowserVersiontitel.getText() + ": " + classBrowserVersionvalue.getText() + "\n" );
                    sb.append( "-----------------\n\n" );

                }
                catch( Exception exp )
                {
                    //fehler ignorieren
                }
                // An empty subject makes sendMail fall back to its default subject.
                sendMail( "", sb.toString() );
            }
        } );

        // pack runs before positioning, so setRelativeLocation works with the final size.
        // setVisible comes last; because the dialog is modeless, it returns at once.
        pack();
        setResizable( false );
        SizesAndPositionFunctions.setRelativeLocation( frm, this );
        setVisible( true );
    }

    /**
     * Builds a mailto URL with subject and body query parameters and hands it to showDocumentExec
     * with the "_blank" target. URLEncoder turns spaces into '+', which mail clients would show
     * literally, so '+' is replaced with %20: "a b" becomes "a+b" and then "a%20b". A literal plus
     * has already been encoded as %2B, so it is not affected. Encoding or I/O failures are printed
     * to standard error and no mail window opens.
     */
    public static void sendMail( String subject, String body )
    {
        String address = "mailto:helpdesk@vendor.example";
        try
        {
            String b = URLEncoder.encode( body, "UTF-8" ).replace( "+", "%20" );
            String s = URLEncoder.encode( subject, "UTF-8" ).replace( "+", "%20" );
            // An empty subject stays empty after encoding and is replaced by "Support".
            if( s.length() == 0 )
            {
                s = "Support";
            }
            URL url = new URL( address + "?subject=" + s + "&body=" + b );
            StandAloneAppletContext.showDocumentExec( url, "_blank", null );
        }
        catch( UnsupportedEncodingException e1 )
        {
            e1.printStackTrace();
        }
        catch( IOException e1 )
        {
            e1.printStackTrace();
        }
    }

    /**
     * Returns the component to enable escape behavior
     * 
     * @return the root pane of this JDialog
     */
    @Override
    public JComponent getRegistrationComponent()
    {
        // Component that EscapeSupport registration uses to bind the Escape key to escape().
        return rootPane;
    }

    /**
     * Close the dialog
     */
    @Override
    public void escape()
    {
        // Escape closes the dialog the same way the Close button does.
        close();
    }

    /**
     * The <code>ActionListener</code> closes the dialog
     * 
     * @param evt the event to handle
     */
    @Override
    public void actionPerformed( ActionEvent evt )
    {
        // Any action delivered to the dialog closes it.
        close();
    }

    /**
     * Closing the dialog.
     */
    private void close()
    {
        // Hiding before dispose removes the dialog from the screen and then frees its native
        // window resources.
        setVisible( false );
        dispose();
    }
}
