/*
 * Hosts one HelpDeskDialog in its own frame. showHelpDeskDialog runs the dialog's preloading
 * through LockPane.callInPool. On success it adds the dialog, restores saved geometry or falls
 * back to a default size, then shows the frame. Closing runs through windowClosing, which lets the
 * dialog veto it, and then closeWindow, which stores geometry for Email and Auftragsbearbeitung
 * dialogs under the user options "EmailDisp" and "BearbDisp", disposes the frame and reports the
 * key to the main tab panel. connectionLost and connectionRegained swap in and out a partial lock
 * pane; a non-null previousGlassPane marks the locked state, and closing checks it.
 */
package com.inet.helpdesk.components;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.guilib.LockingGlassPane;
import com.inet.helpdesk.components.locking.PartialLockHandler;
import com.inet.helpdesk.components.locking.PartialLockPane;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.Email;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.looks.MultiImageIcon;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 *
 *         <p>
 * Die Klasse stellt ein Frame da, welches als Fenster fuer den Helpdesk
 *         fungiert.
 *         </p>
 *
 */
@SuppressWarnings("serial")
public class SubWindow extends JFrame implements WindowListener, EscapeSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Identifies this window to the main tab panel when it closes; with null, closeWindow sends no
	 * notification.
	 */
	private String     key;

	/**
	 * Set only by the iconify and deiconify events; while true, closeWindow does not save the
	 * geometry.
	 */
	private boolean    iconified   = false;

	/**
	 * Set by showHelpDeskDialog; the F1 action, escape and the window events all dereference it,
	 * so they must not run before that call.
	 */
	private HelpDeskDialog hdDlg;
	private HelpDeskClient instance;

	/**
	 * Glass pane held while the window is locked after a lost connection; non-null means locked,
	 * and connectionRegained puts it back and clears it.
	 */
	private Component previousGlassPane;

	/**
	 * Der Konstruktor erzeugt ein Fenster mit dem uebergebenem Titel. Es werden
	 * die angebrachten Listener aktiviert.
	 *
	 * @param instance
	 *            HelpDeskClient
	 * @param key
	 *            String
	 * @param title
	 *            String
	 */
	public SubWindow ( HelpDeskClient instance, String key, String title ) {
		super( title );
		// Closing via the title bar only reaches windowClosing, so the dialog can veto it; that
		// listener is added only after loading succeeded.
		setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		this.key = key;
		this.instance = instance;

		// Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so F1 works whatever child has the
		// focus.
		getRootPane().getActionMap().put( "hilfe", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
            public void actionPerformed ( ActionEvent e ) {
				hdDlg.help();
			}
		} );
		getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put(
		        KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), "hilfe" );

		// escape bearbeiten
		RegisterKeyFunctions.registerEscape( this );

		// wenn man im JPopupMenu Menu arbeitet, soll die Hauptbeschriftung
		// sofort angezeigt werden.
		PopupFocusBehaviourFix.setFocusBehaviour( this );
	}

	/**
	 * Darf nur erstellt werden, wenn die Verbindung verlohren geht
	 */
	public void connectionLost () {
		// The lock covers only the glass pane check; the swap itself runs later on the event
		// thread.
		synchronized ( getRootPane() ) {
			final Component oldPane = getGlassPane();
			// A glass pane that is already a LockingGlassPane counts as locked, and nothing is
			// scheduled.
			if ( !( oldPane instanceof LockingGlassPane ) ) {
				SwingUtilities.invokeLater( new Runnable() {
					@Override
                    public void run () {
						oldPane.setVisible( true );
						System.out.println( this + " locked" ); // NOI18N,
						// debug.
						PartialLockHandler.setPartialLockPane( getRootPane(), true );
						// Storing the old pane marks the window as locked for closeWindow and
						// windowClosing, and lets connectionRegained restore it.
						previousGlassPane = oldPane;
					}
				} );

			} else {
				System.out.println( this + " is allready locked" ); // NOI18N,
				// debug.
			}
		}
	}

	/**
     * Loescht den LockingGlassPane
	 */
	public void connectionRegained () {
		synchronized ( getRootPane() ) {
			SwingUtilities.invokeLater( new Runnable() {
				@Override
                public void run () {
					// Checked on the event thread; only a PartialLockPane is removed, so a second
					// regain call just logs.
					final Component currentPane = getGlassPane();
					if ( currentPane instanceof PartialLockPane ) {
						currentPane.setVisible( false );
						System.out
						        .println( this + " unlocked " + previousGlassPane ); // NOI18N,
						// debug.
						setGlassPane( previousGlassPane ); // auf alten GlassPane zurückfallen
						// Clearing the marker re-enables geometry saving and handleDialogClose;
						// the dialog then handles the reconnect.
						previousGlassPane = null;
						hdDlg.handleReConnect();
					} else {
						System.out.println( SubWindow.this + " is allready unlocked" ); // NOI18N,
						// debug.
					}
				}
			} );
		}
	}

    @Override
    public JComponent getRegistrationComponent() {
        // Returns the root pane for EscapeSupport, the same pane the F1 binding uses.
        return rootPane;
    }

	@Override
    public void escape () {
		// Escape takes the same vetoable path as closing the frame; windowClosing never reads its
		// event, so null is accepted.
		windowClosing( null );
	}

	/**
	 * Zeigt den uebergebenen Dialog in diesem Fenster an, nachdem seine Daten
	 * geladen wurden.
	 *
	 * @param parentFrame
	 *            Frame
	 * @param hdDlg
	 *            der anzuzeigende Dialog
	 * @param finalOperation
	 *            FinalOperation
	 */
	public void showHelpDeskDialog ( Frame parentFrame, final HelpDeskDialog hdDlg,
	                                 final FinalOperation finalOperation ) {
		this.hdDlg = hdDlg;
		// Icons are chosen by the dialog's name, see getImage.
		MultiImageIcon.setImageIcons( this, getImage( hdDlg.getName() ) );
		try {
			LockPane.callInPool( this, new AsyncWorker<Object, Object>() {

                @Override
                public Object call () throws Exception {
                    hdDlg.preLoadingOperations();
                    return null;
                }

                @Override
                public void onFailure ( Throwable ex ) {
                    // Es trat ein Fehler auf
                    Component parentComponent = isShowing() ? SubWindow.this : instance;
                    // Errors are shown over this frame if it is on screen, otherwise over the
                    // client instance; the window is then closed without the listener.
                    JOptionPane.showMessageDialog( parentComponent,
                                                   UtilFunctions.getMessageFromError( ex ),
                                                   HelpDeskClient.getTranslation( "Fehler" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    // Stacktrace abspeichen
                    HelpDeskClient.stacktraceOut( ex, "SubWindow", instance );
                    // Schliesse das Subfenster wieder
                    removeWindowListener( SubWindow.this );
                    closeWindow();
                }

                @Override
                public void onSuccess ( Object result ) {
                    // Es wurden ordentlich Daten geladen
                    hdDlg.initDialog();
                    hdDlg.setInitialized( true );
                    // The dialog is added and the listener attached only after initDialog, so
                    // close events reach loaded dialogs only; pack gives a preferred size that
                    // saved or default geometry then replaces.
                    getContentPane().add( hdDlg );
                    addWindowListener( SubWindow.this );
                    pack();
                    boolean sizeSet = false;
                 // setzt die Position zurück, wenn es keinen Fehler gab
                    if ( instance.getUserOption( "EmailDisp" ) != null
                            && hdDlg instanceof Email ) { //$NON-NLS-1$
                        sizeSet = setWindowPosition( instance
                                .getUserOption( "EmailDisp" ) ); //$NON-NLS-1$
                    } else if ( instance.getUserOption( "BearbDisp" ) != null
                            && hdDlg instanceof Auftragsbearbeitung ) { //$NON-NLS-1$
                        sizeSet = setWindowPosition( instance
                                .getUserOption( "BearbDisp" ) ); //$NON-NLS-1$
                    }
                    if ( !sizeSet ) {
                        final Dimension dimScreen = SizesAndPositionFunctions.getScreenSize();
                        // Default is four fifths of the screen, e.g. 1920x1080 gives 1536x864,
                        // placed relative to parentFrame or, if that is null, the client's main
                        // frame.
                        final int w = dimScreen.width * 4 / 5;
                        final int h = dimScreen.height * 4 / 5;
                        setSize( w, h );
                        SizesAndPositionFunctions.setRelativeLocation( parentFrame == null
                                                                               ? instance.getFrame()
                                                                               : parentFrame,
                                                                       SubWindow.this );
                    }

                    hdDlg.setWindowReferenz( SubWindow.this );
                    SubWindow.this.setVisible( true );
                    // Runs only after setVisible(true), so tasks that update the GUI start once
                    // the window is shown; finalOperation comes last.
                    hdDlg.firstVisibleCall(); // damit Tasks mit Gui updates
                    // erst nach dem
                    // anzeigen anfangen.
                    if ( finalOperation != null ) {
                        finalOperation.everythingDone();
                    }
                }
            } );
		} catch ( Exception e ) {
			// Exceptions thrown by callInPool itself are only logged; the window stays as it is.
			HelpDeskClient.stacktraceOut( e, "DIALOG_SHOW", hdDlg.getStartClass() );
		}

	}

	/**
	 * speichert die aktuelle position und groesse des Dialogs ab
	 */
	private void saveWindowPosition ( final String key ) {
		// Stored as "x;y;width;height", e.g. "100;50;800;600", the format setWindowPosition
		// parses.
		final Point p = getLocation();
		final Dimension dim = getSize();
		String value = String.valueOf( p.x ) + ";"
		        + String.valueOf( p.y ) + ";"
		        + String.valueOf( dim.width ) + ";"
		        + String.valueOf( dim.height );
		( instance ).setUserOption( key, value );
	}

	/**
	 * uebernimmt die Position und groesse aus der DB
	 */
	private boolean setWindowPosition ( String values ) {
		// Fewer than four tokens throw NoSuchElementException and a non-number throws
		// NumberFormatException; both leave this method.
		final StringTokenizer st = new StringTokenizer( values, ";" );
		int x = Integer.parseInt( st.nextToken() );
		int y = Integer.parseInt( st.nextToken() );
		int w = Integer.parseInt( st.nextToken() );
		int h = Integer.parseInt( st.nextToken() );
		Dimension screenSize = SizesAndPositionFunctions.getScreenSize();
		// Accepts the stored box if its horizontal centre and y plus a third of its height lie on
		// screen, its top is at most 10 px above zero, and it is no larger than the screen.
		// Example: screen 1920x1080 with "1800;100;400;300" gives a centre of 2000 > 1920, so it
		// is rejected.
		if ( ( x + ( w / 2 ) ) <= screenSize.width && ( y + ( h / 3 ) ) <= screenSize.height
		        && ( y + 10 ) >= 0 && ( x + ( w / 2 ) ) >= 0 && w <= screenSize.width
		        && h <= screenSize.height ) {
			
			// Second check against the bounds of the frame's graphics configuration, or the
			// default screen's when the frame has none yet.
			GraphicsConfiguration graphicsConfiguration = getGraphicsConfiguration();
			if (graphicsConfiguration == null) {
			   graphicsConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
			}
			Rectangle graphicsBounds = graphicsConfiguration.getBounds();
			if ( ( x + ( w / 2 ) ) >= graphicsBounds.x
			        && ( y + ( h / 2 ) ) <= graphicsBounds.height ) {
				setLocation( x, y );
				setSize( w, h );
				return true;
			} else {
				System.out.println("Invalid position " + ((x + ( w / 2 )) < graphicsBounds.x) + " " + graphicsBounds.x); //$NON-NLS-1$ //$NON-NLS-2$
				System.out.println("Invalid position " + ((y + ( h / 2 )) > graphicsBounds.height) + " " + graphicsBounds.x); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			System.out.println("Invalid screensize"); //$NON-NLS-1$
		}
		// False makes the caller use the default four-fifths size.
		return false;
	}

	/**
	 * @return den angezeigten HelpDeskDialog
	 */
	public HelpDeskDialog getHelpDeskDialog () {
		return hdDlg;
	}

	/**
	 * Es wird der Listener entfernt, danferner sind allokierte Ressourcen
	 * freizugeben und letztendlich das Subwindow zu schliessen
	 */
	public void closeWindow () {
		// Geometry is saved only when the window is neither iconified nor locked, and only for the
		// two dialog types restored on show.
		if ( !iconified && previousGlassPane == null) {
			if ( hdDlg instanceof Email ) {
				saveWindowPosition( "EmailDisp" );
			} else if ( hdDlg instanceof Auftragsbearbeitung ) {
				saveWindowPosition( "BearbDisp" );
			}
		}
		// With the listener removed, no further window events reach the dialog.
		removeWindowListener( this );
		setVisible( false );
		dispose();
		if ( key != null ) {
			instance.getMainTabPanel().subWindowClosed( key );
		}
	}

	/**
	 * liefert ein Bild zurück
	 */
	private List<Image> getImage ( String dlgName ) {
		// The dialog named "105" gets two email icons (24 and 16); every other dialog gets the
		// ticket edit icons in three sizes.
		List<Image> images = new ArrayList<Image>();
		if ( dlgName.equals( "105" ) ) { // NOI18N E-Mail rel
			images.add(ResourceCache.getResourceImage(
									"email_24.gif" ).getImage() );
			images.add(ResourceCache.getResourceImage(
                    "email_16.gif" ).getImage());
		} else {
			images.add(ResourceCache.getResourceImage( "ticket_edit_32.gif" )
						.getImage() );
			images.add(ResourceCache.getResourceImage( "ticket_edit_16.gif" )
						.getImage() );
			images.add( ResourceCache.getResourceImage( "ticket_edit_24.gif" )
                     .getImage() );
		}
		return images;
	}

	/**
	 * Das nicht manuelle aufrufen(show)des Fenster wird durch diese Methode
	 * sichergestellt
	 */
	public void showWindow () {
		SizesAndPositionFunctions.showWindow( this );
	}

	public boolean getIconified () {
		return this.iconified;
	}

	/**
	 * wird von allen Windowlistenern gebraucht
	 * */
	@Override
    public void windowClosing ( WindowEvent e ) {
		// A false result vetoes the close, and the window stays open; while locked,
		// handleDialogClose is skipped and only the window closes.
		if ( !hdDlg.handleDialogChange( true ) ) {
			return;
		}
		if ( previousGlassPane == null) {
            hdDlg.handleDialogClose(true, false);
		}
		closeWindow();
	}

	@Override
    public void windowActivated ( WindowEvent e ) {
	}

	@Override
    public void windowClosed ( WindowEvent e ) {
		// Nicht verwendet
	}

	@Override
    public void windowDeactivated ( WindowEvent e ) {
	}

	@Override
    public void windowDeiconified ( WindowEvent e ) {
		// Reports 0 to the dialog on deiconify and 1 on iconify; the flag is read by closeWindow.
		hdDlg.dialogAction( 0, null );
		iconified = false;
	}

	@Override
    public void windowIconified ( WindowEvent e ) {

		hdDlg.dialogAction( 1, null );
		iconified = true;

	}

	@Override
    public void windowOpened ( WindowEvent e ) {
	}

}
