package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.TextButtonField;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldTextButton;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.UserSearchSelectionDialog;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Dialog for inventory filtering with multiple parameters
 */
public class InventorySearch extends JDialog implements ActionListener, EscapeSupport {
	private static final long serialVersionUID = 1L;

	private FieldContainer gerAttribute; // holds all input fields
	private HelpDeskDialog parentDialog;
	private ControllerButtonPanel buttonPanel;

	/** attribute field database definition */
	private final static String[][] DB_COLUMNNAMES = new String[][] { HelpDeskDialog.TBLGER_BEZE,
	        HelpDeskDialog.TBLGER_TYP, HelpDeskDialog.TBLGER_USER, HelpDeskDialog.TBLGER_LIZ,
	        HelpDeskDialog.TBLGER_SLA, HelpDeskDialog.TBLGER_VERK, HelpDeskDialog.TBLGER_ANLNR,
	        HelpDeskDialog.TBLGER_KST, HelpDeskDialog.TBLGER_GEB, HelpDeskDialog.TBLGER_GER1,
	        HelpDeskDialog.TBLGER_ZIMMER, HelpDeskDialog.TBLGER_COMPI, HelpDeskDialog.TBLGER_SERIE,
	        HelpDeskDialog.TBLGER_RECH, HelpDeskDialog.TBLGER_GER2, HelpDeskDialog.TBLGER_GER3,
	        HelpDeskDialog.TBLGER_GER4, HelpDeskDialog.TBLGER_GER5, HelpDeskDialog.TBLGER_GER6,
	        HelpDeskDialog.TBLGER_GER7, HelpDeskDialog.TBLGER_GER8, HelpDeskDialog.TBLGER_GER9,
	        HelpDeskDialog.TBLGER_DESC, {"tblAttachments", "fileName"} };

	/** flag for status the dialog is closed with */
	private boolean searchAccepted = false;

	private DbFieldValues usernameField;
	private int chosenUserUID = -1;

	/**
	 * initialize the dialog
	 * 
	 * @param parent parent dialog
	 */
	public InventorySearch(HelpDeskDialog parent) {
		super(SizesAndPositionFunctions.getFrame(parent));

		// configure dialog parameters
		this.parentDialog = parent;
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);
		this.setTitle(HelpDeskClient.getTranslation("Filter_button"));
		this.setModal(true);

		// initializeation of gui components
		initGui();

		// register listeners
		registerListeners();

		// pack the dialog
		FontMetrics fm = getFontMetrics(getFont());
		// The minimum width is four times the width of a sample long name, so the fields get room
		// for typical values; the height of 100 is only a floor and pack() grows it to fit.
		int width = fm.stringWidth("Prof. Annemarie Beispielhausenberg") * 4;
		setMinimumSize(new Dimension(width, 100));
		pack();
		setResizable(false);
		SizesAndPositionFunctions.setRelativeLocation(parent, this);
	}

	/**
	 * register all listeners
	 */
	private void registerListeners() {

		// set the window listener to set the return value
		// if ok button isn't pushed and cancelconsumer is used
		this.addWindowListener(new WindowAdapter() {

			// intercept closing
			public void windowClosing(WindowEvent e) {
				// Closing from the window frame counts as cancel, so getWhereClause() returns an
				// empty string.
				searchAccepted = false;
				super.windowClosing(e);
			} // end of windowClosing()
		}); // end of anonym WindowAdapter

		// Enter is bound at window level, so it accepts the search from any field without going
		// through actionPerformed().
		InputMap treeInputMap = gerAttribute.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap treeActionMap = gerAttribute.getActionMap();
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		treeInputMap.put(enter, "okAction");
		treeActionMap.put("okAction", new AbstractAction() {

			private static final long serialVersionUID = 0;

			public void actionPerformed(ActionEvent ae) {
				searchAccepted = true;
				setVisible(false);
			}
		});
		RegisterKeyFunctions.registerEscape(this);
	} // end of registerListeners()

	public JComponent getRegistrationComponent() {
		return this.rootPane;
	}

	public void escape() {
		searchAccepted = false;
		setVisible(false);
	}

	/**
	 * Setting up the GUI components for display. Registers the dataprovider to the fields
	 */
	private void initGui() {

		// retrieve the default content pane and set the layout
		JPanel contentPane = (JPanel)this.getContentPane();

		// create a layout manager
		GridBagLayout gbl = new GridBagLayout();
		contentPane.setLayout(gbl);

		// definition of input fields
		gerAttribute = new FieldContainer(parentDialog);
		// Every column in DB_COLUMNNAMES gets an option entry, so the states line up with the
		// fields created next.
		gerAttribute.setStates(HelpDeskDialog.getOptions(DB_COLUMNNAMES.length, true), null, 1);
		TableLayout tl = gerAttribute.initDataFields(parentDialog.getStartClass(), DB_COLUMNNAMES, 0);

		// register listeners to field
		for (DbFieldValues field : gerAttribute.getFields()) {
			if (field.getColumnName().equals("GerBezeichnung")) {
				DbFieldTextButton tbf = (DbFieldTextButton)(Object)field;
				ActionListener[] acls = tbf.getButton().getActionListeners();
				// The button gets prepared only when it has no listeners yet, so the listeners are
				// not attached twice.
				if (acls.length == 0) {
					tbf.prepareForUse(tbf.getDataProvider());
				}
			} else if (field.getColumnName().equals("VerkID")) {
				field.setLabelText(HelpDeskClient.getTranslation("Verk"));
			} else if (field.getColumnName().equals("SlaID")) {
				field.setLabelText(HelpDeskClient.getTranslation("SLA"));
			} else if (field.getColumnName().equals("Username")) {
				usernameField = field;
				((TextButtonField)(Object)usernameField.getRightComponent()).getField().setEnabled(false);
				JButton btn = usernameField.getButton();
				if (btn != null) {
					btn.addActionListener(this);
				}
			} else if (field.getColumnName().equals("Beschreibung")) {
				field.setLabelText(HelpDeskClient.getTranslation("Beschreibung"));
				// The description label is re-added in column 0 on the row of its right component.
				gerAttribute.add(field.getLeftComponent(),
				        "0," + (tl.getConstraints(field.getRightComponent())).row1);
			}

			// add an "all values" entry at the top of the combobox
			if (field.getFieldTyp() == 8) {
				Vector<DataObject> data = field.getDataProvider().getValues(false);
				Vector<DataObject> copy = new Vector<DataObject>(data);
				copy.add(0, new DataObject(-1, HelpDeskClient.getTranslation("Alle"), 0));
				field.setComboBoxData(copy);
				field.getComboBox().setSelectedIndex(0);
			} else if ((field.getDataProvider() != null)
			        && ((field.getFieldTyp() & 0x20) > 0)) {
				// For these fields the data provider is unhooked from the text field's key and
				// focus events, so typed text stays free search text.
				field.getTextField().removeKeyListener(field.getDataProvider());
				field.getTextField().removeFocusListener(field.getDataProvider());
			}
		}
		UtilFunctions.insertComponent(gerAttribute, contentPane, gbl, 0, 0, 1, 1, UtilFunctions.ALL_INSETS, 1, 1.0,
		        1.0, GridBagConstraints.CENTER);

		// button panel, the commit button is used to reset the filter
		buttonPanel = new ControllerButtonPanel(116, this);
		// The commit button is relabelled and used to clear all filter fields instead of
		// committing.
		buttonPanel.getButton(16).setText(
		        HelpDeskClient.getTranslation("Filterloeschen"));
		UtilFunctions.insertComponent(buttonPanel, contentPane, gbl, 0, 1, 1, 1, UtilFunctions.WITHOUT_TOP, 2, 1.0,
		        0.0, GridBagConstraints.CENTER);

	} // end of initGui()

	/**
	 * handle button actions, Set return for OK and close the dialog. On cancel just close. If discard filter is
	 * request, prepare for closing.
	 * 
	 * @param e ActionEvent occurred
	 */
	public void actionPerformed(ActionEvent e) {

		// CANCELLED
		if ("BUTTON_CANCEL".equals(e.getActionCommand())) {
			searchAccepted = false;
			setVisible(false);
			// Cancel also forgets the chosen user, so a later search starts without a user filter.
			chosenUserUID = -1;

			// SEARCHED
		} else if ("BUTTON_OK".equals(e.getActionCommand())) {
			searchAccepted = true;
			setVisible(false);

			// OPEN HELP WINDOW
		} else if ("BUTTON_HELP".equals(e.getActionCommand())) {
			parentDialog.getStartClass().showHelp("inventorysearch", this);

			// RESET FILTER
		} else if ("BUTTON_COMMIT".equals(e.getActionCommand())) {
			for (DbFieldValues field : gerAttribute.getFields()) {
				if (field.getFieldTyp() == 8) {
					// Index 0 is the "Alle" entry, which yields no condition.
					field.getComboBox().setSelectedIndex(0);
				} else {
					field.setValue(null);
				}
			}
			chosenUserUID = -1;
		} else if ("SELECTION_Username".equals(e.getActionCommand())) {

			HelpDeskClient client = parentDialog.getStartClass();
			UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(client, SwingUtilities.getWindowAncestor(this), client.getJsonRpcClient());
			userauswahl.showUsersDialog("SearchUser", "", false);
			UserModel user = userauswahl.getSelectedUser();
			if (user != null) {
				usernameField.setValue(user.getUsername());
				chosenUserUID = user.getUsrId();
			}

			// Showing the dialog again refreshes the combo data and refocuses the first field
			// after the user selection dialog closes.
			setVisible(true);					
		}

	} // end of actionPerformed()
	

	/**
	 * set visible state and refresh the combobox data
	 * 
	 * @param b - new visible state
	 */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			for (DbFieldValues field : gerAttribute.getFields()) {
				if (field.getFieldTyp() == 8) {
					// The current selection is remembered because reloading the combo data would
					// otherwise reset it; with no selection the combo falls back to "Alle".
					Object remember = field.getValue();
					Vector<DataObject> data = field.getDataProvider().getValues(false);
					Vector<DataObject> copy = new Vector<DataObject>(data);
					copy.add(0, new DataObject(-1, HelpDeskClient.getTranslation("Alle"), 0));
					field.setComboBoxData(copy);
					if (remember != null)
						field.setValue(remember);
					else
						field.getComboBox().setSelectedIndex(0);
				}
			}

		}

		// set focus to first field
		if (b) {
			// Assumes the container holds at least one field.
			ComponentFocusator.assureFocusation(this, gerAttribute.getFields()[0].getTextField());
		}
		super.setVisible(b);
	} // end of setVisible()
	
	
	

	/**
	 * add wildcard for search
	 * 
	 * @param value - search string
	 * @return searchstring
	 */
	private static String convertSQL(String value) {

		// A trailing '%' is added only when the value has no wildcard, e.g. "abc" becomes "abc%"
		// while "a*c" stays as it is.
		if ((value.indexOf('*') == -1) && (value.indexOf('?') == -1) && (value.indexOf('%') == -1)) {
			value = value + '%';
		}
		return value;
	} // end of convertSQL()

	/**
	 * add wildcard for search
	 * 
	 * @param value - search string
	 * @return searchstring
	 */
	private static String convertPartOfTextSQL(String value) {
		// The value must be non-empty or charAt throws. Both ends get a '%' unless they already
		// hold '*' or '%', e.g. "abc" becomes "%abc%" and "*abc" becomes "*abc%".
		boolean startsWithWildCard = value.charAt(0) == '*' || value.charAt(0) == '%';
		boolean endsWithWildCard = value.charAt(value.length() - 1) == '*' || value.charAt(value.length() - 1) == '%';
		if (!startsWithWildCard) {
			value = '%' + value;
		}
		if (!endsWithWildCard) {
			value = value + '%';
		}
		return value;
	} // end of convertPartOfTextSQL()

	/**
	 * build the sql search clause depending on fields and inputs
	 * 
	 * @param util utility clas methods for sql clause building
	 * @param column database colum
	 * @param value used as search
	 * @param isnumber true if the value is compared as number
	 * @param searchInMemo true if wildcards shall be added at start and end of search text, otherwise only at the end
	 * @return the sql search clause
	 */
	protected static String addWhere(UtilFunctions util, String column, Object value, boolean isnumber,
	        boolean searchInMemo) {
		StringBuffer buffer = new StringBuffer();
		if (isnumber) {
			// Numeric values are compared by equality, with no wildcard handling.
			buffer.append(column).append("=").append(value);
		} else {
			String text = value.toString();
			// Comma-separated input becomes OR-joined LIKE conditions in parentheses, e.g. "a, b"
			// yields "(<like a>OR <like b>) ". An empty part or a lone "*" drops the whole
			// condition for this column.
			if (text.indexOf(',') > -1) {
				buffer.append("(");
				String[] parts = text.split(",");
				for (String part : parts) {
					part = part.trim();
					if ((part.length() == 0) || part.equals("*")) {
						return "";
					}
					// The threshold is 1 because the buffer already holds "(" before the first
					// part.
					if (buffer.length() > 1) {
						buffer.append("OR ");
					}
					String wildCardString = searchInMemo ? convertPartOfTextSQL(part) : convertSQL(part);
					util.addLike(buffer, column, wildCardString);
				}
				buffer.append(") ");
			} else {
				String wildCardString = searchInMemo ? convertPartOfTextSQL(text) : convertSQL(text);
				util.addLike(buffer, column, wildCardString);
			}
		}
		return buffer.toString();
	} // end of addWhere()

	/**
	 * returns the sql where clause, created with the field
	 * 
	 * @return the sql where clause
	 */
	public String getWhereClause() {

		// A clause is built only when the dialog was closed by OK or Enter; otherwise the result
		// is empty.
		if (searchAccepted) {
			StringBuffer buffer = new StringBuffer();
			Object fieldvalue;
			JTextField textField;
			for (DbFieldValues field : gerAttribute.getFields()) {
				// The user is filtered by the UID picked in the selection dialog, not by the
				// displayed name.
				if(field == usernameField) {
					if (chosenUserUID != -1) {
						if (buffer.length() > 0) {
							buffer.append(" AND ");
						}
						buffer.append("tblGeraeteBestand.UserID = " + chosenUserUID + " ");
					}
				} else {
					fieldvalue = field.getValue();
					textField = field.getTextField();
					// GerBezeichnung is always taken from its text field as typed text and is
					// never compared by key.
					if ((textField != null) && (field.getColumnName().equalsIgnoreCase("GerBezeichnung"))) {
						fieldvalue = textField.getText();
					}
					if (fieldvalue != null) {
						// A DataObject with key -333 falls through to the text branch and is
						// compared by its toString().
						if ((fieldvalue instanceof DataObject) && (((DataObject)fieldvalue).key != -333)
						        && (!field.getColumnName().equalsIgnoreCase("GerBezeichnung"))) {
							DataObject dataobj = (DataObject)fieldvalue;
							// Key -1 is the "Alle" entry and adds no condition.
							if (dataobj.key != -1) {
								if (buffer.length() > 0) {
									buffer.append(" AND ");
								}
								buffer.append(addWhere(parentDialog.getStartClass().getUtilInstance(),
										field.getTableName() + '.' + field.getColumnName(), new Integer(dataobj.key),
										true, false));
							}
						} else {
							String where = "";
							if (fieldvalue.toString().length() > 0) {
								where = addWhere(parentDialog.getStartClass().getUtilInstance(),
										field.getTableName() + '.' + field.getColumnName(), fieldvalue, false,
										field.isDbField(HelpDeskDialog.TBLGER_DESC));
							}
							if (where.length() > 0) {
								if (buffer.length() > 0) {
									buffer.append(" AND ");
								}
								buffer.append(where);
							}
						}
					}
				}
			}
			return buffer.toString();
		} else {
			return "";
		}
	} // end of getWhereClause()
}
