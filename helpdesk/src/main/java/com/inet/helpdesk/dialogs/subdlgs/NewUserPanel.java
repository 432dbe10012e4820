/*
 * Shows a modal dialog that creates a user from a name, a location (customer) and a user group,
 * and writes that user to the server and the local cache. The constructor strips colon-containing
 * words from the given text and builds the three fields with presets. It keeps the OK button in
 * sync through document events on the name field and COMMAND_SWITCH actions. On confirmation,
 * cleanUp rejects names already held by a cached user and builds a UserDataSet. It then hands a
 * worker to LockPane.callInPool, which creates a new customer first when needed, writes the user,
 * caches it and closes the dialog on success. Callers read the result through getNewUser.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.SwitchInsertModePanel;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.communication.CustomerDataAccess;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.model.CustomerDataSet;
import com.inet.helpdesk.shared.model.user.UserDataSet;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.Logging;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UserDataUtilities;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewUserPanel extends JDialog 
	implements ActionListener, DocumentListener, EscapeSupport {

	private static final long serialVersionUID = 1L;
	
	static final double[] COLUMNS = {TableLayout.PREFERRED, 10,
			TableLayout.FILL};

	/**
	 * Rows 0, 2 and 4 hold name, location and group, and row 6 holds the buttons; each is followed
	 * by a gap row.
	 */
	static final double[] ROWS = {TableLayout.PREFERRED, 10,
			TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 20,
			TableLayout.PREFERRED, 10};

	private DbFieldValues usernameFeld;

	private DbFieldValues bgrFeld;

	private HelpDeskClient instance;

	private UserModel newUser;

	private SwitchInsertModePanel ortWert;

	private ControllerButtonPanel btns;
	
	public NewUserPanel(HelpDeskClient instance, JDialog dlg,
			String text, Object vorbelegungOrt, Object vorbelegungBgr) {
		super(dlg, HelpDeskClient.getTranslation("NewUser"), true); // $NON-NLS-1$
		// Words containing ':' are dropped, so "Max x:y Muster" becomes "Max Muster". If every
		// word contains a colon, nothing remains and the original text is kept unchanged.
		String[] parts = text.split(" ");
		StringBuilder result = new StringBuilder();
		for (String p : parts) {
			if (!p.contains(":"))
				result.append(p).append(" ");
		}
		if (result.length() > 0) {
			text = result.toString().trim();
		}
		this.instance = instance;
		setName("NewUserPanel");
		JPanel panel = new JPanel(new TableLayout(COLUMNS, ROWS));
		panel.setBorder(UtilFunctions.DIALOG_TOP_BORDER);
		getContentPane().add(panel);

		this.usernameFeld = DbFieldValuesFactory.createDbFieldValues(
				0, HelpDeskDialog.TBLUSER_NAME,
				instance, null, 0, null);
		JTextField tf = usernameFeld.getTextField();
		tf.setText(text);
		// Every edit of the name reruns checkOkButton, and the DbFieldValues object is detached as
		// a focus listener of its own field.
		tf.getDocument().addDocumentListener(this);
		tf.removeFocusListener(usernameFeld);
		panel.add(usernameFeld.getLeftComponent(), "0,0"); // $NON-NLS-1$
		panel.add(usernameFeld.getRightComponent(), "2,0"); // $NON-NLS-1$

		DbFieldValues ortFeld = instance.getMainTabPanel().getDataField(
				HelpDeskDialog.TBLUSER_GEB, 8,
				8, null);
		// Without a preset, the location falls back to the system property opt_GebID, or -1 when
		// it is unset.
		if (vorbelegungOrt != null)
			ortFeld.setValue(vorbelegungOrt);
		else
			ortFeld.setValue(new Integer(instance.getSystemPropertyInt(
					"opt_GebID", -1)));
		panel.add(ortFeld.getLeftComponent(), "0,2"); // $NON-NLS-1$
		// This dialog is passed to the location panel as its listener; actionPerformed answers
		// COMMAND_SWITCH by rechecking the OK button.
		panel.add(ortWert = new SwitchInsertModePanel(ortFeld, null, this),
				"2,2"); // $NON-NLS-1$

		this.bgrFeld = instance.getMainTabPanel().getDataField(
				HelpDeskDialog.TBLUSER_BGR, 8,
				8, null);
		// Without a preset, the group defaults to 0.
		if (vorbelegungBgr != null)
			this.bgrFeld.setValue(vorbelegungBgr);
		else
			this.bgrFeld.setValue(0);
		panel.add(this.bgrFeld.getLeftComponent(), "0,4"); // $NON-NLS-1$
		panel.add(this.bgrFeld.getRightComponent(), "2,4"); // $NON-NLS-1$

		panel.add(
				btns = new ControllerButtonPanel(
						36,
						this), "2,6"); // $NON-NLS-1$
		RegisterKeyFunctions.registerEscape(this);
		pack();
		if (dlg != null)
			SizesAndPositionFunctions.setRelativeLocation(dlg, this);
		else
			SizesAndPositionFunctions.setRelativeLocation(instance, this);
		// OK needs a location too (none is chosen if the preset is no location)
		checkOkButton();
		// A blank preset name forces OK off; otherwise button 4 is asked for focus.
		if (text.trim().length() == 0) {
			btns.setSaveButtonState(0);
		}
		else {
			btns.getButton(4)
					.requestFocusInWindow();
		}
		
		ComponentFocusator.assureFocusation(this, usernameFeld.getTextField());
        
        // Enter submits only while button 4 is enabled, whereas a BUTTON_OK click calls
        // cleanUp(true) directly.
        getRootPane().getActionMap().put("submit", new AbstractAction() {     // $NON-NLS-1$

                    private static final long serialVersionUID = 1L;

                    public void actionPerformed(ActionEvent e) {
                        if (btns.getButton(4).isEnabled()) {
                            cleanUp(true);
                        }
                    }
                });

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                   "submit"); // $NON-NLS-1$
        
		// The call blocks until cleanUp disposes the modal dialog, so getNewUser is meaningful
		// only after the constructor returns.
		setVisible(true);
	}

	public JComponent getRegistrationComponent() {
		return rootPane;
	}

	public void escape() {
		cleanUp(false);
	}


	public void actionPerformed(ActionEvent evt) {
		String actionCommand = evt.getActionCommand();
		if ("COMMAND_SWITCH".equals(actionCommand)) { //$NON-NLS-1$
			checkOkButton();
		}
		else if ("BUTTON_OK".equals(actionCommand)) { //$NON-NLS-1$
			cleanUp(true);
		}
		else if ("BUTTON_CANCEL".equals(actionCommand)) { //$NON-NLS-1$
			cleanUp(false);
		}
	}

	/**
	 * State 4 is set only when a location is present and the trimmed name has at least two
	 * characters; a one-letter name such as "A" keeps the state at 0.
	 */
	private void checkOkButton() {
		btns
				.setSaveButtonState(ortWert.isNotEmpty()
						&& this.usernameFeld.getTextField().getText().trim()
								.length() > 1 ? 4
						: 0);
	}

	/**
	 * All three document events rerun the same check, so insertions, removals and attribute
	 * changes all refresh the button.
	 */
	public void insertUpdate(DocumentEvent e) {
		checkOkButton();
	}
	
	public void removeUpdate(DocumentEvent e) {
		checkOkButton();
	}

	public void changedUpdate(DocumentEvent e) {
		checkOkButton();
	}

	/**
	 * Only a confirmed, non-blank name starts creation; otherwise the dialog simply closes and
	 * newUser stays null.
	 */
	private void cleanUp(boolean erfolg) {
		String newName = this.usernameFeld.getTextField().getText().trim();
		if (erfolg && newName.length() > 0) {
			/* Namen auf Dublette prüfen */
			CachedDataDisposer cache = instance.getDataCache();
			Vector<UserModel> users = cache.getValidUsersList();
			// Names are compared case-insensitively with the cached valid users. A clash shows an
			// error and returns, leaving the dialog open for correction.
			for (UserModel user : users) {
				if (newName.equalsIgnoreCase(user.getUsername())) {
					/* Fehlerdialog */
					Object[] werte = new Object[3];
					werte[0] = HelpDeskClient.getTranslation("Users");
					werte[1] = this.usernameFeld.getLabelText();
					werte[2] = newName;
					JOptionPane.showMessageDialog(
							this,
							HelpDeskClient.getTranslation("msgVorhanden",
									werte, null), HelpDeskClient
									.getTranslation("Fehler"),
							JOptionPane.ERROR_MESSAGE);
					this.usernameFeld.requestFocus();
					return;
				}
			}
			final String bezeichnung;
			final UserDataSet data = new UserDataSet();
			data.setUsername(newName);
			data.setUsrId(-1);
			data.setUsergroupId(this.bgrFeld.getIntValue());
			data.setDeleted(false);
			// The customer id is chosen from the location value. A DataObject supplies its key, a
			// non-blank String is marked -1 so a new customer gets created, and anything else
			// takes opt_GebID.
			Object obj = this.ortWert.getValue();
			bezeichnung = obj.toString().trim();
			if (obj instanceof DataObject) {
				data.setCustomerId(((DataObject) obj).key);
			}
			else if (obj instanceof String && bezeichnung.length() > 0) {
				data.setCustomerId(-1);
			}
			else {
				/* Default Customer nehmen */
				data.setCustomerId(instance.getSystemPropertyInt(
						"opt_GebID", -1));
			}
			data.setLanguageKey("xx");
			// The server work runs in this worker; the final variables data and bezeichnung carry
			// the inputs into it.
			LockPane.callInPool(this, new AsyncWorker<UserModel, UserModel>() {

				@Override
				public UserModel call() throws Exception {
					// When the customer id is -1, a customer named after the typed location is
					// written first. Its assigned id goes into the user record, the cached
					// customer model is updated, and a DataObject is added to the ORT list.
					if (data.getCustomerId() == -1) {
						/*
						 * einen neuen Kunden anlegen
						 */
						CustomerDataSet customerData = new CustomerDataSet();
						customerData.setGebId(-1);
						customerData.setName(bezeichnung);
						customerData.setDeleted(false);
						CustomerDataAccess customerDataWriter = instance
								.getJsonRpcClient().createRPCProxy(
										CustomerDataAccess.class);
						customerData = customerDataWriter
								.updateCustomerData(customerData);
						data.setCustomerId(customerData.getGebId());
						CustomerModel customer = (CustomerModel) cache
								.getCustomer(customerData.getGebId());
						customer.setName(bezeichnung);
						customer.setComment(customerData.getComment());
						customer.setDeleted(false);
						cache.getData(CachedDataDisposer.ORT, false).add(
								new DataObject(data.getCustomerId(),
										bezeichnung,
										3, null));
					}
					DbWriter dataWriter = instance.getJsonRpcClient()
							.createRPCProxy(DbWriter.class);
					Logging.AdditionalInfo info = Logging.getStatic()
							.getAdditionalInfo();
					// The server returns the stored record. A fresh UserModel is filled from it
					// and added to the cache, so later duplicate checks see it.
					UserDataSet temp = dataWriter.writeUserData(data,
							info.getComputerName(),
							instance.getSessionID());
					/* Kopie der Ergebnisse holen */
					UserModel user = new UserModel(temp.getUsrId());
					user.setDeleted(false);
					UserDataUtilities.updateUserModel(temp, user, cache);
					/* zum Cache hinzufügen */
					cache.addUser(user);
					return user;
				}

				@Override
				public void onFailure(Throwable ex) {
					// The error is shown and logged, but the dialog stays open, so the user can
					// correct the input and retry.
					JOptionPane.showMessageDialog(NewUserPanel.this,
							UtilFunctions.getMessageFromError(ex), HelpDeskClient
									.getTranslation("Fehler"),
							JOptionPane.ERROR_MESSAGE);
					HelpDeskClient.stacktraceOut(ex, "Userdaten", instance);
				}

				@Override
				public void onSuccess(UserModel result) {
					// The result is stored before disposing, so getNewUser returns it once the
					// constructor's blocking setVisible(true) returns.
					NewUserPanel.this.newUser = result;
					NewUserPanel.this.setVisible(false);
					NewUserPanel.this.dispose();
				}

			});
		}
		else {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Wenn der Dialog mit Ok beendet wurde, enth&auml;lt diese Variable den
	 * neuen User, ansonsten null
	 * @return the newUser
	 */
	public UserModel getNewUser() {
		return newUser;
	}

}
