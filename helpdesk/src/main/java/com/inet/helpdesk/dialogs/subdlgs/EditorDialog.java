/*
 * Modal text editor dialog for a ReaStep. The constructor builds the layout, loads the step's text
 * and then shows the dialog, which blocks until a button or Escape closes it. Afterwards the
 * caller reads okOption to learn whether the commit button was used, and getEditor for the edited
 * text.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class EditorDialog
	extends JDialog
	implements ActionListener,EscapeSupport
{
	/**
	 * In TableLayout -1 means fill, so the editor takes all free space and the button row keeps
	 * its preferred height.
	 */
	private static final double[] COLUMNS = { -1f };
	private static final double[] ROWS = { -1f, TableLayout.PREFERRED };

	private boolean ok = false;
	
	private SimpleEditor editor;

	

	/**
	 * Konstruktor für den einfachen Texteditor
	 *
	 */
	public EditorDialog( HelpDeskDialog hdDlg, ReaStep step, String title )
	{
		super( SizesAndPositionFunctions.getFrame( hdDlg ), title, true );
		SizesAndPositionFunctions.calcPreferredDialogSize( this, true );

		JPanel pane = (JPanel)getContentPane();

		TableLayout tl = new TableLayout( COLUMNS, ROWS ); 
		tl.setVGap( 10 );
		pane.setLayout( tl );
		pane.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );

		//Editorfenster
		editor = new SimpleEditor( hdDlg.getStartClass(),null,hdDlg );
		editor.setName("WindowEditor");
		pane.add( editor, "0,0" );


		ControllerButtonPanel cbp = new ControllerButtonPanel( 48, this );
		pane.add( cbp, "0,1" );

		setResizable( true );
           
		RegisterKeyFunctions.registerEscape( this );
		RegisterKeyFunctions.registerOkCommand( this.rootPane, cbp.getButton(16) );
		RegisterKeyFunctions.registerFocusChange(editor.getEditor(), cbp.getButton(16));
		// The text must be set before setVisible, because showing the modal dialog blocks until it
		// is closed.
		editor.setText( step.getWas(), step.isHtml() );
		setVisible( true );
	}

	public JComponent getRegistrationComponent()
	{
		return this.rootPane;
	}

		/**
	 * wird nach Druck auf <ESC> aufgerufen. beendet den dialog.
	 */
	public void escape()
	{
		// Escape does not change ok, which stays false unless actionPerformed set it first.
		this.setVisible(false);
		this.dispose();
	}


	public boolean okOption()
	{
		return ok;
	}
	
	/**
	 * @return der Editor des Dialogs
	 */
	public BaseEditor getEditor()
	{
		return editor;
	}

	@Override
	public void actionPerformed( ActionEvent evt )
	{
		String acc = evt.getActionCommand();
		// Every button closes the dialog; only BUTTON_COMMIT leaves ok true, so any other button
		// reports a cancel.
		ok =  ( "BUTTON_COMMIT".equals( acc ) );

		this.escape();
	}
}
