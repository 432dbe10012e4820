package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * <p>Für die definierten Panels in einem Dialog (Basis mit SouthPanel als Control-Buttons
 * und zentralem aktuellem SelectionPanel)
 * <p>Der Dialog kann per Escape geschlossen werden,
 * also bietet diese Klasse EscapeSupport
 * <p>Letztendlich kann der ActionListener bei einer Ok-Operation den einzelnen Panels Daten entnehmen
 */
public class BasicValueDialog
		implements ActionListener
                    , EscapeSupport {

	/**
	 * Stays null when no buttons were requested.
	 */
	private ControllerButtonPanel buttons;

	private SelectionPanel selektPanel;

	private JPanel contentPanel;

	/**
	 * der Dialog
	 */
	private JDialog dlg;

	/**
	 * Alles okay ?
	 */
	private boolean ok = false;

	/**
	 * @param frm Der übergeordnete Frame
	 * @param parDlg Der übergeordnete JDialog
	 * @param acl Mögliches fremdes ActionListener (null wenn das interne zuständig werden soll)
	 * @param title Titel
	 * @param requestedButtons die gewünschten Buttons, 0 für keine
	 */
	public BasicValueDialog(
			Frame frm
			,JDialog parDlg
			,ActionListener acl
			,String title
			,int requestedButtons) {
		// The dialog is always modal. A parent dialog takes precedence over the frame.
		if(parDlg != null) {
			dlg = new JDialog(parDlg, title, true);
		} else {
			dlg = new JDialog(frm, title, true);
		}
		dlg.setName(title);

		contentPanel = new JPanel(new BorderLayout());
		if (requestedButtons > 0) {
			// The internal listener is used only when buttons exist and no external listener was
			// given. Only the internal listener sets the ok flag.
			if(acl == null) {
				acl = this;
			}
			buttons = new ControllerButtonPanel(requestedButtons, acl);
			buttons.setBorder(UtilFunctions.DIALOG_BOTTOM_BORDER);
			contentPanel.add(BorderLayout.SOUTH, buttons);
		}
		dlg.getContentPane().add(contentPanel);
        
        // Escape hides and disposes the dialog.
        RegisterKeyFunctions.registerEscape(this);
	}

    /* (non-Javadoc)
	 * @see com.inet.helpdesk.util.EscapeSupport#getRegistrationComponent()
	 */
	@Override
	public JComponent getRegistrationComponent() {
		return dlg.getRootPane();
	}

    /* (non-Javadoc)
	 * @see com.inet.helpdesk.util.EscapeSupport#escape()
	 */
	@Override
	public void escape() {
        dlg.setVisible(false);
        dlg.dispose();
	}
    
    /**
     * Zurücksetzen des Dialogtitels
     * @param sTitle Der neue Titel
     */
    public void resetDialogTitle(String sTitle)
    {
        dlg.setTitle(sTitle);
    }

    /**
	 * Setzt das SelectionPanel in die Mitte des Dialogs und zeigt den modalen Dialog an.
	 */
	public void addCenterPanel(SelectionPanel pan, Object selectable, Component comp, Object caller) {
		selektPanel = pan;
		selektPanel.setButtons(buttons);
		selektPanel.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
		selektPanel.setSelection(selectable);

		// A listener the panel already has is kept.
		if(selektPanel.hasActionListener() == false) {
			selektPanel.setActionListener(this);
		}

		contentPanel.add(BorderLayout.CENTER, selektPanel);
		dlg.pack();
		// After pack, the packed size becomes the minimum, so the dialog cannot shrink below its
		// content.
		Dimension dim = dlg.getPreferredSize();
		dlg.setMinimumSize(dim);
		// A component caller takes precedence for positioning. Otherwise comp is used.
		if(caller != null && caller instanceof Component) {
			SizesAndPositionFunctions.setRelativeComponentLocation((Component) caller, dlg);
		} else {
			SizesAndPositionFunctions.setRelativeLocation(comp, dlg);
		}
		selektPanel.handleFocus();
		com.inet.helpdesk.components.ComponentFocusator.assureFocusation(
				dlg, selektPanel);
		// Blocks until the dialog is hidden, because the dialog is modal.
		dlg.setVisible(true);
	}

	public void destroy() {
		dlg.setVisible(false);
		dlg.dispose();
	}

	/**
	 * @return das aktuelle SelectionPanel
	 */
	public SelectionPanel getSelectionPanel() {
		return selektPanel;
	}

	public void showDialog() {
		// Wieder auf False (die Buttons können zwischenzeitlich aktiv sein)
		ok = false; 
		com.inet.helpdesk.components.ComponentFocusator.assureFocusation(
				dlg, contentPanel);
		dlg.setVisible(true);
	}

	/**
	 * okby Button druck
	 */
	public boolean okOption() {
		return ok;
	}


    /**
     * Wenn in diesem Dialog der OK-Button geklickt wird und kein externer ActionListener gesetzt war
     * <br>Bemerkung: wenn ein ActionListener gesetzt war, dann wird das Setzen des "ok"-Flags
     * entsprechend durch den externen ActionListener gesetzt
     * @param evt
     */
    @Override
	public void actionPerformed(ActionEvent evt) {
            String acc = evt.getActionCommand();
        // Any action other than OK, including actions coming from the selection panel, resets ok
        // to false. Only OK and Cancel hide the dialog.
        ok = "BUTTON_OK".equals(acc);
        if(ok|| "BUTTON_CANCEL".equals(acc)){
            dlg.setVisible(false);
        }
	}

}
