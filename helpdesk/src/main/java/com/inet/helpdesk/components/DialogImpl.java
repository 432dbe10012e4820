/*
 * Modal JDialog that hosts either a HelpDeskDialog or a DialogContent and handles its size,
 * position, F1 help, Escape and closing. For a HelpDeskDialog, init runs preLoadingOperations
 * through LockPane.callInPool; onSuccess then builds the dialog, restores or computes its size,
 * wires the keys and shows it. For a DialogContent the same steps run directly in the constructor.
 * Both paths set DO_NOTHING_ON_CLOSE so windowClosing decides about closing, and closeWindow saves
 * the size, detaches the listener and disposes the window.
 */
package com.inet.helpdesk.components;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.subdlgs.DialogContent;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.WindowSizePersist;

import inet.HelpDeskClient;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A wrap class for a HelpDeskDialog
 */
public class DialogImpl extends JDialog implements WindowListener, EscapeSupport
{

	private static final long serialVersionUID = 1L;
	
	private HelpDeskDialog helpDeskDlg;
	
	private DialogContent contentPane;
	
	/**
	 * Makes windowActivated call firstVisibleCall only on the first activation.
	 */
	private boolean callVisible = false;
	
	/**
	 * Instanziert a Wrapper of JDialog
	 * @param dlg dialog to link for child
	 * @param title title for this dialog
	 * @param hdDlg initializing helpdesk dialog
	 */
	public DialogImpl(Dialog dlg, String title, HelpDeskDialog hdDlg)
	{
		super(dlg, title, true);
		init(dlg, hdDlg);
	}
	
	/**
	 * Instanziert a Wrapper of JDialog
	 * @param frm frame to link for child
	 * @param title title for this dialog
	 * @param hdDlg initializing helpdesk dialog
	 */
	public DialogImpl(Frame frm, String title, HelpDeskDialog hdDlg)
	{
		super(frm, title, true);
		setName(title); 
		init(frm, hdDlg);
	}
	
	/**
	 * Instanziert a Wrapper of JDialog
	 * @param content 
	 * @param frm frame to link for child
	 */
	public DialogImpl(DialogContent content, Frame frm)
	{
		super(frm, content.getTitle(), true);
		setName(content.getTitle());
		init(content);
	}
	
	/**
	 * Instanziert a Wrapper of JDialog
	 * @param content 
	 * @param jdlg JDlg to initalize
	 */
	public DialogImpl(DialogContent content, JDialog jdlg)
	{
		super(jdlg, content.getTitle(), true);
		init(content);
	}
	
	/**
	 * Init all necessary elements
	 * @param frm parent frame
	 * @param hdDlg inline dialog
	 */
	private void init(Window frm, HelpDeskDialog hdDlg)
	{
		helpDeskDlg = hdDlg;
		// Zum initialischieren laedt der Dialog erst nochmal alle noetigen verknuepften Daten neu
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		final Container dlgpane = getContentPane();
		// The HelpDeskDialog gets its reference to this window before preloading starts.
		hdDlg.setJDialogReferenz(this);
		
        // ------------------------------------------------------------------------------
        // lade alles vor (daten)
        // ------------------------------------------------------------------------------
        try
        {
            // preLoadingOperations runs in call() and the UI steps in onSuccess. onFailure only
            // logs the error and does not show the dialog.
            LockPane.callInPool(frm, new AsyncWorker<Object, Object>() 
            {

				@Override
				public Object call() throws Exception 
				{
					helpDeskDlg.preLoadingOperations();
					return null;
				}

				@Override
				public void onFailure(Throwable ex) 
				{
					HelpDeskClient.stacktraceOut( ex, "DIALOG_SHOW", helpDeskDlg.getStartClass() );
				}

				@Override
				public void onSuccess(Object result) 
				{
		            helpDeskDlg.initDialog();
		            // initDialog runs before the dialog is added and sized, so the saved or
		            // computed size applies to the built content.
		            dlgpane.add( helpDeskDlg );
		            
		            // When getLastDialogsSize returns false, keyed by start class and dialog name,
		            // a size is computed instead.
		            if ( !WindowSizePersist.getLastDialogsSize( helpDeskDlg.getStartClass(), DialogImpl.this, helpDeskDlg.getName() ) )
		            {
		            	SizesAndPositionFunctions.calcDialogSize(DialogImpl.this);
		            }
		            SizesAndPositionFunctions.setRelativeLocation(frm, DialogImpl.this);
		            // The listener is added only here, so window events before this point are not
		            // handled by this dialog.
		            addWindowListener(DialogImpl.this);
		            
		            // F1 opens the help
		            rootPane.getActionMap().put("hilfe", new AbstractAction()
		            {
		            	private static final long serialVersionUID = 1L;

						public void actionPerformed(ActionEvent e) 
		            	{
		            		helpDeskDlg.help();
		            	}
		            	
		            });
		            rootPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW )
		                .put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), "hilfe" );
		            RegisterKeyFunctions.registerEscape( DialogImpl.this );
		            
		            ComponentFocusator.assureFocusation(DialogImpl.this, helpDeskDlg);
		            
		            // Showing a modal dialog blocks this call until the dialog is hidden.
		            setVisible( true );
				}
            	
            });
        }
        catch (Exception e)
        {
            // Exceptions thrown by callInPool itself are logged the same way onFailure logs
            // failures.
            HelpDeskClient.stacktraceOut( e, "DIALOG_SHOW", hdDlg.getStartClass() );
        }
	}
	
	public JComponent getRegistrationComponent()
	{
		return rootPane;
	}
	
	public void escape()
	{		
		// Escape closes at once, without the handleDialogClose check that windowClosing applies.
		closeWindow();
	}
	
	static public DialogImpl initDialog(DialogContent content)
	{
		// The owner window picks the constructor; a window that is neither a JDialog nor a Frame
		// fails the cast with ClassCastException.
		if (content.getWindow() instanceof JDialog)
		{ 
			return new DialogImpl(content, (JDialog) content.getWindow());
		}
		else
		{
			return new DialogImpl(content,(Frame)content.getWindow());
		}
	}
	
	
	/**
	 * Init for non HelpDesk Dialog
	 * @param content
	 */
	private void init(DialogContent content)
	{
		getContentPane().add(content);
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		contentPane = content;
         if ( !WindowSizePersist.getLastDialogsSize( contentPane.getInstanz(), DialogImpl.this, contentPane.getDialogKey() ) )
         {
             SizesAndPositionFunctions.calcDialogSizeSmaller(DialogImpl.this);
         }
         SizesAndPositionFunctions.setRelativeLocation(content.getWindow(), DialogImpl.this);
         // content.init() runs after sizing and placement but before the window listener and the
         // key bindings are set.
         content.setJDialogReferenz(this);
         content.init();
         addWindowListener(DialogImpl.this);
        
        getRootPane().getActionMap().put("hilfe", new AbstractAction()
        {
        	private static final long serialVersionUID = 1L;


			public void actionPerformed(ActionEvent e) 
        	{
        		contentPane.help();
        	}
        	
        });
         getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW )
             .put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), "hilfe" );
         RegisterKeyFunctions.registerEscape( DialogImpl.this );
         ComponentFocusator.assureFocusation(this, content);
         // Because the dialog is modal, this call blocks until the dialog is closed, so the
         // constructor that called init returns only then.
         setVisible( true );      
	}
	
	/**
	 * Close the dialog
	 */
	public void closeWindow()
	{
		// Both kinds of content store the current size before dispose, so the next dialog of the
		// same kind can restore it.
		if (helpDeskDlg != null)
		{
			helpDeskDlg.setLastDialogsSize(getSize());
		}
		if (contentPane != null)
		{
			contentPane.setLastDialogsSize(getSize());
		}
		// Removing the listener first keeps the windowClosed event sent on dispose from reaching
		// this dialog.
		removeWindowListener(DialogImpl.this);
        setVisible( false );
        dispose();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	public void windowActivated(WindowEvent e) 
	{
		if (!callVisible)
    	{
    		callVisible = true;
    		if (helpDeskDlg != null)
    		{
    			helpDeskDlg.firstVisibleCall();
    		}
    	}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	public void windowClosed(WindowEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	public void windowClosing(WindowEvent e) 
	{
		if (helpDeskDlg != null)
		{
	        // handleDialogClose(true, false) decides whether closing goes ahead; on false the
	        // dialog stays open.
	        if (helpDeskDlg.handleDialogClose( true, false ) )
	        {
	        	closeWindow();
	        }
		}
		if (contentPane != null)
		{
			// DialogContent dialogs close without a check, and windowClose is called only after
			// the window is disposed.
			closeWindow();
			contentPane.windowClose();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	public void windowDeactivated(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	public void windowDeiconified(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	public void windowIconified(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	public void windowOpened(WindowEvent e) {
	}

}
