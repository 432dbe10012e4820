/*
 * Builds and shows the window for a single notification. When a parent dialog is given it uses a
 * modal JDialog over it, otherwise a standalone JFrame, and both dispose on close. The message
 * goes into a read-only editor in the centre of the supplied animation panel. A title row with a
 * server-loaded group icon sits above it, and a close button plus an optional link sit below it.
 * Showing the window starts the panel's animation, and closing it stops the animation.
 */
package com.inet.helpdesk.dialogs.notification;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.border.EmptyBorder;

/**
 * Zeigt eine Benachrichtigung in einem eigenen Fenster an.
 * 
 */
public class NotificationDialog {

    public NotificationDialog( Dimension screenSice, HelpDeskClient instanz, AnimationPanel animationPanel, String title, String message,
                               String grouping, String groupingKey, String targetURL, boolean html, JDialog parentDlg ) {
        // The translated suffix is appended to the grouping text, which then becomes the window
        // title.
        grouping += instanz.getTranslationSig( "NotificationLoader.dialogtitle.suffix" );
        Container dlgpane;
        Window wnd;
        if ( parentDlg != null ) {
            // Because the dialog is modal, setVisible further down blocks until the dialog is
            // closed, so the constructor returns only after the user dismisses it.
            final JDialog dlg = new JDialog( parentDlg, grouping, true );
            dlg.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
            wnd = dlg;
            dlgpane = dlg.getContentPane();
        } else {
            final JFrame frm = new JFrame( grouping );
            frm.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
            // A standalone frame borrows the client's main frame icon so it is recognisable in the
            // task bar.
            frm.setIconImage( instanz.getFrame().getIconImage() );
            wnd = frm;
            dlgpane = frm.getContentPane();
        }

        // A window-level key listener only receives keys while the window itself has focus; the
        // root-pane binding below also catches Escape while a child such as the editor has focus.
        wnd.addKeyListener( new KeyAdapter() {

            public void keyPressed( KeyEvent e ) {
                if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
                    wnd.dispose();
                }
            }
        } );
        // Closing disposes the window and stops its animation.
        wnd.addWindowListener( new WindowAdapter() {

            // Every close path here ends in dispose(), which fires windowClosed, so the animation
            // thread's loop ends whichever way the window is closed.
            public void windowClosed( WindowEvent e ) {
                animationPanel.setAnimationState( false );
            }
        } );
        // Editor mit Body erstellen
        final SimpleEditor showEditor = new SimpleEditor( instanz, null, null );
        UtilSpellAndEditor.setEditorDefaults( instanz, showEditor );
        showEditor.setTextShowMode();
        showEditor.setText( message, html );

        // The instance must be set before setAnimationState(true), because the panel starts its
        // thread through it.
        animationPanel.setInstanz( instanz );
        animationPanel.setEditor( showEditor );
        dlgpane.setLayout( new BorderLayout() );
        dlgpane.add( "Center", animationPanel );

        final JPanel pnlBottom = new JPanel( new BorderLayout() );
        pnlBottom.setBorder( new EmptyBorder( 10, 0, 0, 0 ) );
        pnlBottom.setOpaque( false );
        // The same action backs both the close button and the Escape key binding.
        AbstractAction closeAction = new AbstractAction( instanz.getTranslationSig( "BenachrichtiClose" ) ) {

            public void actionPerformed( ActionEvent e ) {
                wnd.dispose();
            }
        };
        JButton btnClose = new JButton( closeAction );
        ((RootPaneContainer)wnd).getRootPane().registerKeyboardAction( closeAction, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );
        pnlBottom.add( "East", btnClose );
        // targetURL must not be null; an empty string simply leaves the bottom-left link out.
        if ( !targetURL.isEmpty() ) {
            // The empty href only gives the label link styling; the click itself is handled by the
            // mouse listener.
            JLabel targetLabel = new JLabel( "<html><a href=\"\">" + instanz.getTranslationSig( "NotificationLoader.openlink" ) + "</a></html>" );
            targetLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ));
            targetLabel.addMouseListener( new MouseAdapter() {

                public void mouseClicked( MouseEvent me ) {
                    try {
                        // The target is resolved against the client's base URL, so a relative path
                        // lands on the server and an absolute URL replaces the base; a malformed
                        // one is only logged.
                        instanz.getAppletContext().showDocument( new URL( instanz.getBaseUrl(), targetURL ), "_blank" );
                    } catch ( MalformedURLException e ) {
                        HelpDeskClient.debugOut( e, e.getMessage(), false );
                    }
                }
            } );
            pnlBottom.add( "West", targetLabel );
        }
        animationPanel.add( "South", pnlBottom );
        try {
            // The group key is URL-encoded as UTF-8 into the query string; any failure here,
            // including a null key or an unloadable icon, is caught below and drops the whole
            // title row, text included.
            URL imageUrl = new URL( instanz.getBaseUrl(), "start/?method=notification_getgroupicon&notificationgroupkey="
                    + URLEncoder.encode( groupingKey, StandardCharsets.UTF_8.toString() ) );
            ImageIcon icon = new ImageIcon( imageUrl );
            Image image = icon.getImage();
            Image newimg = image.getScaledInstance( 32, 32, Image.SCALE_SMOOTH );
            icon = new ImageIcon( newimg );
            final JLabel titleLabel = new JLabel( title, icon, JLabel.LEFT );
            titleLabel.setFont( titleLabel.getFont().deriveFont( Font.BOLD, 18f ) );
            titleLabel.setBorder( new EmptyBorder( 0, 0, 10, 0 ) );
            titleLabel.setOpaque( false );
            titleLabel.setIconTextGap( 10 );
            animationPanel.add( "North", titleLabel );
        } catch ( Throwable e ) {// Sonst halt ohne Bild
            HelpDeskClient.debugOut( e, e.getMessage(), false );
        }

        // Each side is a quarter of the screen, placed at one and a half quarters, which centres
        // it: for 1920x1080 the size is 480x270 at 720,405, and (1920-480)/2 = 720.
        int viertelBreite = screenSice.width / 4;
        int viertelHoehe = screenSice.height / 4;
        Dimension newSize = new Dimension( viertelBreite, viertelHoehe );
        wnd.setSize( newSize );
        // Minimum equals the initial size, so the user can enlarge the window but not shrink it.
        wnd.setMinimumSize( newSize );
        wnd.setPreferredSize( newSize );
        wnd.setLocation( new Point( viertelBreite * 3 / 2, viertelHoehe * 3 / 2 ) );

        animationPanel.setAnimationState( true );
        ComponentFocusator.assureFocusation( wnd, showEditor );
        if ( parentDlg != null ) {
            wnd.setVisible( true );
        } else {
            wnd.setVisible( true );
            wnd.requestFocusInWindow();
        }
    }
}
