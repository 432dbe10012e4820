/*
 * Lets an operator pick a set of help-desk users and apply one field change, or a deactivation, to
 * all of them at once. A filter combo and list narrow the candidate list, which is owned by an
 * AssociationPanel and bound in dialogActionImpl. The narrowing uses cached customers or user
 * groups, predefined filters, or distinct column values queried from the user table, and users
 * already in the selection list are kept out of the candidates. The move buttons shift entries
 * between the candidate and selection lists, and the execution combo swaps a value editor (list,
 * text field or currency field) into the execution area. The apply button gathers the selected
 * user ids on the event thread, sends one RPC call from a pool worker, and on success mirrors the
 * change into the shared data cache.
 */
package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.RealtimeValidationPopup;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.FormatInputVerifier;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.AssociationPanel;
import com.inet.helpdesk.dialogs.subdlgs.UserSelection;
import com.inet.helpdesk.dialogs.userselection.ListModelEntry;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.Logging;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *   MultiDatenAenderung
 *   Anwenden einer Feldänderung für mehrere Benutzer
 *
 */



public class MultiUserDatenAenderung extends HelpDeskDialog implements ItemListener, ListSelectionListener, ListDataListener, ChangeListener

{

	private static final long serialVersionUID = 1L;

	final static int MAXUPDATES_PER_CYCLE = 300;

	/**
	 * Action commands of the four move buttons. actionPerformed maps IN and OUT to
	 * selectionMove(from, to, false), and the ALL_ variants to the two-argument selectionMove
	 * between the same two lists.
	 */
	final static String IN_COMMAND = "IN_COMMAND";
	final static String OUT_COMMAND = "OUT_COMMAND";
		final static String ALL_IN_COMMAND = "ALL_IN_COMMAND";
		final static String ALL_OUT_COMMAND = "ALL_OUT_COMMAND";

		
	/**
	 * Kind of change passed to execute: INTEGER, DOUBLE and STRING are all sent through
	 * changeUsersData as value.toString(), while DELETE goes to deactivateUsers and only the ids
	 * it returns are updated locally.
	 */
	public enum DATA_TYPES
	{
		TYPE_STRING, TYPE_INTEGER, TYPE_DOUBLE, TYPE_DELETE;
	}
	

	/**
	 * Even column indexes hold content: 0 filter list, 2 candidate list, 4 move buttons at
	 * preferred width, 6 selection list, 8 execution area. The odd indexes are 10-pixel gaps, and
	 * the "c,r" and "c1,r1,c2,r2" strings passed to workingPane.add refer to these indexes.
	 */
	final static double [] COLUMNS =
			{
				TableLayout.FILL,
				10,
				TableLayout.FILL,
				10,
				TableLayout.PREFERRED,
				10,
				TableLayout.FILL, 
				10,
				TableLayout.FILL
			};
	
	/**
	 * Row 0 holds the labels and row 2 the combos or search field; the lists span down to row 12,
	 * so the move buttons on rows 5, 7, 9 and 11 sit beside them, with a wider 20-pixel gap
	 * between the single-move buttons.
	 */
	final static double [] ROWS   =
		{
		TableLayout.PREFERRED, 	//0 
		10,
		TableLayout.PREFERRED, //2 
		10,
		TableLayout.FILL, //4 
		TableLayout.PREFERRED, //5 
		10,
		TableLayout.PREFERRED, // 7
		20,
		TableLayout.PREFERRED, // 9
		10,
		TableLayout.PREFERRED, // 11
		TableLayout.FILL //12 
		};


	/**
	 * Parent's data cache; user models are looked up here when filtering and updated or removed
	 * here after a successful write.
	 */
	private CachedDataDisposer cache;

	private JTabbedPane tabs;
	private JPanel workingPane;
	
	/**
	 * Built around the same currentFilteredUsers instance that the filter handlers clear and
	 * refill in place, so that map must never be replaced by a new object.
	 */
	private AssociationPanel userData;

	/**
	 * Candidate list taken from userData; it stays null until dialogActionImpl(0) runs.
	 */
	private JList listAuswahl;
	private JList listFilter;
	/**
	 * Users the change applies to; its size gates both the apply button and the remove buttons.
	 */
	private JList listSelection;
	/**
	 * Exists only while a customer or group value list is shown; null for the text, currency and
	 * delete editors, which checkExecutionButton relies on.
	 */
	private JList listExecution;
	
	/**
	 * Whichever of the candidate or selection lists last got a non-empty selection; stateChanged
	 * prefers it when choosing the user to load.
	 */
	private JList dieLetzteListe;
	
	private JScrollPane scrollFilter;
	private JScrollPane scrollExecution;
	
	private JComboBox filter;
	private JComboBox execution;
	private JButton executionButton;
	
	/**
	 * At most one of stringField, pauschField and listExecution is present at a time, because each
	 * show method removes the other two editors before adding its own.
	 */
	private JTextField stringField;
	private JFormattedTextField pauschField;
	private JPanel executionArea;
	
	private JButton addToSelection;
	private JButton removeFromSelection;
	private JButton addAllToSelection;
	private JButton removeAllFromSelection;
	
	/**
	 * Users matched by the current filter, keyed by user id.
	 */
	private TypespecificIntMap<UserModel> currentFilteredUsers;
	/**
	 * Size of the candidate list when it was bound; setPredefinedFilters uses it to decide which
	 * "last N" sizes to offer.
	 */
	private int currentUserCount;
	/**
	 * Name display format 0 to 3, used both for the display texts and to mark the checked format
	 * menu item.
	 */
	private int nodeShowTyp;
	
	/**
	 * The map is created before the AssociationPanel because the panel is constructed with it;
	 * init runs last, once cache and panel are in place.
	 */
	public MultiUserDatenAenderung(HelpDeskClient parent, String dlgName)
	{
		super();
		cache = parent.getDataCache();
		currentFilteredUsers = new TypespecificIntMap<UserModel>();
		userData = new AssociationPanel(parent, currentFilteredUsers);
		setDefaultButtons(8256);
		setPossibleActions(8256);
		init(parent, dlgName, true);
	}

	/**
	 * Open this dialog
	 */
	public void initDialog()
	{
		// Zu verwendendem Namensformat
		nodeShowTyp = getStartClass().getUserProfilInt("SUshowTyp", 0) & 3;
		// Each radio item sends its label as its action command to actionPerformed, which compares
		// against the same literal strings, so the labels here and there must stay identical. The
		// stored profile value is masked with 3, so for example a stored 6 selects format 2.
		MenuButton mb = new MenuButton(null, "Format");
		MenuButtonPopup mbp = mb.getPopup();
		ButtonGroup formatOption = new ButtonGroup();
		mbp.add(HelpDeskClient.getRadioMenuItem(formatOption, "Username", nodeShowTyp == 0, this));
		mbp.add(HelpDeskClient.getRadioMenuItem(formatOption, "Nachname, Vorname", nodeShowTyp == 1, this));
		mbp.add(HelpDeskClient.getRadioMenuItem(formatOption, "Vorname Nachname", nodeShowTyp == 2, this));
		mbp.add(HelpDeskClient.getRadioMenuItem(formatOption, "Email", nodeShowTyp == 3, this));
		getController().getToolBar().addComponent(mb,0);
		
		// Der Arbeitsbereich
		workingPane = new JPanel(new TableLayout(COLUMNS, ROWS));
		workingPane.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
		
		workingPane.add(new JLabel(HelpDeskClient.getTranslation("Filter_button") + ':'), "0,0");
		workingPane.add(new JLabel(HelpDeskClient.getTranslation("Users") + ':'), "2,0");
		workingPane.add(new JLabel(HelpDeskClient.getTranslation("Auswahl") + ':'), "6,0");
		workingPane.add(new JLabel(HelpDeskClient.getCombinedTranslation("Change", HelpDeskClient.getTranslation("Users") + HelpDeskClient.getTranslation("Daten").toLowerCase()) + ':'), "8,0");
		
		// Filterauswahl
			filter = new JComboBox();			filter.addItem(HelpDeskClient.getTranslation("allUsers"));			filter.addItem(HelpDeskClient.getTranslation("FilterDef"));			filter.addItem(getName("xSetx1", HelpDeskClient.getTranslation("Gebaeude")));
			// Item positions in this combo are the indexes switched on in itemStateChanged and
			// valueChanged: 0 all users, 1 predefined filters, 2 customers, 3 user groups, and 4
			// to 11 the string columns in this order.
			filter.addItem(getStartClass().getInstanceProperty("xSetx16"));
			filter.addItem(getStartClass().getInstanceProperty("xSetx46"));
			filter.addItem(getStartClass().getInstanceProperty("xSetx45"));
			filter.addItem(getStartClass().getInstanceProperty("xSetx43"));
			filter.addItem(getName("xSetx2", "Frei1"));			filter.addItem(getName("xSetx3", "Frei2"));			filter.addItem(getName("xSetx4", "Frei3"));			filter.addItem(getName("xSetx5", "Frei4"));			filter.addItem(getName("xSetx6", "Frei5"));
			// Stays disabled and has no item listener until dialogActionImpl binds the candidate
			// list, so no filter runs before listAuswahl exists.
			filter.setEnabled(false);			workingPane.add(filter, "0,2");
			// No selection listener is attached here; itemStateChanged adds it after filling the
			// list.
			listFilter = new JList(new SharedListModel(new Vector()));
			listFilter.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);			workingPane.add(scrollFilter = new JScrollPane(listFilter), "0,4,0,12");
			// Hidden while "all users" is chosen, since that case needs no filter value.
			scrollFilter.setVisible(false);
			
			//Buttons
			workingPane.add(  addAllToSelection = HelpDeskClient.getSimpleButton(" >> ", false, ALL_IN_COMMAND, 0, this), "4,5");
			workingPane.add(  addToSelection = HelpDeskClient.getSimpleButton(" > ", false, IN_COMMAND, 0, this), "4,7");
			workingPane.add(  removeFromSelection = HelpDeskClient.getSimpleButton(" < ", false, OUT_COMMAND, 0, this), "4,9");
			workingPane.add(  removeAllFromSelection = HelpDeskClient.getSimpleButton(" << ", false, ALL_OUT_COMMAND, 0, this), "4,11");
			removeFromSelection.setEnabled(false);
			removeAllFromSelection.setEnabled(false);
			
			//Auswahlliste
			SharedListModel slm = new SharedListModel(new Vector());
			listSelection = new JList(slm);
			// Listening to the selection model's data events makes every add or remove, including
			// the removals after a deactivation, re-check the apply and move buttons.
			listSelection.getModel().addListDataListener(this);
			slm.setList(listSelection, false);
			workingPane.add(new JScrollPane(listSelection), "6,2,6,12");
			
			// Änderungsbutton
			executionButton = new JButton(ResourceCache.getResourceImage("flash_16.png"));
			executionButton.setToolTipText(HelpDeskClient.getTranslation("Anwenden"));
			executionButton.setEnabled(false);
			// Dispatches to executeChange, which reads the current execution index and editor
			// contents.
			executionButton.addActionListener( new AbstractAction(){

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) 
			{
				executeChange();
			}});
			// Änderungsauswahl
			execution = new JComboBox();			execution.addItem(" ");			execution.addItem(getName("xSetx1", HelpDeskClient.getTranslation("Gebaeude")));
			execution.addItem(getStartClass().getInstanceProperty("xSetx16"));
			execution.addItem(getStartClass().getInstanceProperty("xSetx46"));
			execution.addItem(getStartClass().getInstanceProperty("xSetx45"));
			execution.addItem(getStartClass().getInstanceProperty("xSetx43"));
			// Item positions are the indexes used by itemStateChanged and executeChange: 0 blank,
			// 1 customer, 2 user group, 3 to 10 the string columns, 11 to 13 the three flat-rate
			// fields, 14 delete users.
			execution.addItem(getName("xSetx2", "Frei1"));			execution.addItem(getName("xSetx3", "Frei2"));			execution.addItem(getName("xSetx4", "Frei3"));			execution.addItem(getName("xSetx5", "Frei4"));			execution.addItem(getName("xSetx6", "Frei5"));			execution.addItem(getName("xSetx22", "Pauschale1"));			execution.addItem(getName("xSetx23", "Pauschale2"));			execution.addItem(getName("xSetx24", "Pauschale3"));			execution.addItem(HelpDeskClient.getCombinedTranslation("msgLoeschenTit", HelpDeskClient.getTranslation("Users")));
			// Enabled together with its item listener in dialogActionImpl.
			execution.setEnabled(false);
			JPanel pan = new JPanel(new GridBagLayout());
			// The combo takes all spare width with weight 1, while the apply button keeps its
			// preferred size, 10 pixels to the right.
			pan.add(execution, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			pan.add(executionButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

			workingPane.add(pan, "8,2");
			// Holds the current value editor: the value list fills the CENTER, the text and
			// currency fields sit at NORTH.
			executionArea = new JPanel(new BorderLayout());			workingPane.add(executionArea, "8,4,8,12");
		tabs = new JTabbedPane();
		tabs.addTab("Operation", null, workingPane, null);
		setBorder(UtilFunctions.DIALOG_SIDE_BORDER);
		add(BorderLayout.CENTER, tabs);
		// Data handler keyed on User_ID; stateChanged feeds it the id of the user to show and
		// closes it when leaving that tab.
		setInternDataHandler(new DataEditHandler(getStartClass(), "User_ID", null, false, null));
    	getInternDataHandler().setUserDataFlag();		tabs.addChangeListener(this);
	}

	// Beim Wechseln des Tabs die Daten des zuletzt ausgewählten Users laden
	public void stateChanged(ChangeEvent e) 
	{
		// Picks the user from the last touched list first, then the selection list, then the
		// candidate list; with nothing selected anywhere the handler is called with -1.
		if (tabs.getSelectedIndex() == 1) 
		{
			int usrid = -1;
			ListModelEntry entry;
			if (dieLetzteListe != null && !dieLetzteListe.isSelectionEmpty())
			{
				entry = (ListModelEntry)dieLetzteListe.getSelectedValue();
				usrid = entry.getModelObject().getKey();
			}
			else if (!listSelection.isSelectionEmpty()) 
				{
					entry = (ListModelEntry) listSelection.getSelectedValue();
					usrid = entry.getModelObject().getKey();
				}
				
			else if (!listAuswahl.isSelectionEmpty()) 
				{
					entry = (ListModelEntry) listAuswahl.getSelectedValue();
					usrid = entry.getModelObject().getKey();
				}
			try 
			{
				// A load failure is only logged; the tab switch itself is not undone.
				getInternDataHandler().execute(new Integer(usrid));
			} catch (Exception ex) {
				HelpDeskClient.stacktraceOut(ex, "Userdaten", getStartClass());
			}

		} else getInternDataHandler().close();

	}
	
	/**
	 * Uses the instance property unless it is null or blank, so for example "  " falls back to
	 * defaultValue.
	 */
	private String getName(String key, String defaultValue)
	{
		String str = getStartClass().getInstanceProperty(key);
		if(str != null && str.trim().length() > 0) {return str;}
		return defaultValue;
	}

	/**
	 * Adjusting events are ignored, so dragging a selection triggers one reload at the end instead
	 * of one per step.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		Object source = e.getSource();
		if (!e.getValueIsAdjusting()) 
		{
			// A filter value was picked: reload the matching users, then rebuild the candidate
			// list from them.
			if (source == listFilter && !listFilter.getSelectionModel().isSelectionEmpty()) 
			{
				DataObject filterSelection = (DataObject) listFilter.getSelectedValue();
				int index = filter.getSelectedIndex();
				// Cleared first because the loaders only add entries and never remove any.
				currentFilteredUsers.clear();
				// Index 1 passes the predefined filter key, 2 and 3 pass a customer or group id
				// from the cached DataObject, and the column filters 4 to 11 pass the DataObject
				// whose value string is the SQL condition built in setFieldValues.
				switch (index) 
				{
					case 1:
						loadPredefinedFilters(currentFilteredUsers, filterSelection.key);
						break;
					case 2:
						loadUsersForKey(currentFilteredUsers, 5, filterSelection.key);
						break;
					case 3:
						loadUsersForKey(currentFilteredUsers, 6, filterSelection.key);
						break;
					default:
						loadUsersForKey(currentFilteredUsers, filterSelection);
						break;
				}

				int[] filterKeys = currentFilteredUsers.getAllKeys();
				// Users already in the selection list are looked up here and skipped, so a user
				// never appears in both lists.
				TypespecificIntMap<ModelObject> currentSelection = fetchSelection();

				listAuswahl.getSelectionModel().clearSelection();
				SharedListModel auswahlModel = (SharedListModel) listAuswahl.getModel();
				auswahlModel.removeAllElements();
				// Entries are added straight to the model's backing vector, so resetData is needed
				// afterwards to publish them; it is skipped when nothing was added.
				Vector<ListModelEntry> vec = auswahlModel.getDataVector();
				for (int i = 0; i < filterKeys.length; i++) 
				{
					if (currentSelection.get(filterKeys[i]) == null) 
					{
						UserModel user = currentFilteredUsers.get(filterKeys[i]);
						if (user != null && !user.isDeleted()) 
						{
							ListModelEntry entry = new ListModelEntry(user);
							// Display text follows the current name format, for example format 3
							// shows the email.
							entry.setDisplayString(UserSelection.getDisplayText(user, nodeShowTyp & 3));
							vec.add(entry);
						}
					}
				}

				if (vec.size() > 0) 
					{
						Collections.sort(vec, HelpDeskClient.LEXICAL_COMPARATOR);
						auswahlModel.resetData(false, true, null);
					}
					userData.clearTextField();

				// The candidate list size changed, which decides whether the add buttons are
				// usable.
				checkMoveButtons();

			}
			
			else if (source == listExecution) 
			{
				// Picking or clearing a customer or group value may toggle the apply button.
				checkExecutionButton();
			} 
			
			else if ((source == listAuswahl || source == listSelection) && !((JList) source).getSelectionModel().isSelectionEmpty()) 
			{
				// Only a non-empty selection is remembered, so clearing a list keeps the previous
				// choice for stateChanged.
				dieLetzteListe = (JList) source;
			}
		}
	}

	/**
	 * Snapshot of the selection list keyed by user id; a duplicate key keeps the later entry.
	 */
	private TypespecificIntMap<ModelObject> fetchSelection() 
	{
		SharedListModel slectionsMenge = (SharedListModel) listSelection.getModel();
		TypespecificIntMap<ModelObject> hm = new TypespecificIntMap<ModelObject>(currentFilteredUsers.size());
		for (int i = 0; i < slectionsMenge.getSize(); i++) 
		{
			ListModelEntry entry = (ListModelEntry) slectionsMenge.getElementAt(i);
			ModelObject mo = entry.getModelObject();
			hm.put(mo.getKey(), mo);
		}
		return hm;
	}

	/**
	 * Loads users by a column condition through the generic MetaSelectCommand statement, whose
	 * parameter is the select text minus the SELECT keyword. For example the condition "col LIKE
	 * 'x'" yields "UsrID FROM tblUser WHERE geloescht = 0 AND col LIKE 'x'".
	 */
	private void loadUsersForKey(TypespecificIntMap<UserModel> cfu, DataObject selection) 
	{
		CommandHandler.PreparedStatementWrapper pst = null;
		ResultSet rs = null;
		try 
		{
			pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "MetaSelectCommand", 1, false);
			pst.setObject(1, "UsrID FROM tblUser WHERE geloescht = 0 AND " + selection.getValueString());
			rs = pst.executeQuery();
			
			while (rs.next()) 
			{
				int key = rs.getInt(1);
				// Each id is mapped to the cached user model, so the candidate entries share
				// objects with the cache.
				cfu.put(key, cache.getUser(key));
			}
		} catch (Exception ex) 
			{
				// Errors are logged and the map keeps whatever was loaded before the failure.
				HelpDeskClient.stacktraceOut(ex, "MultiUserDatenAenderung", getStartClass());
			} finally 
					{
						// Close failures are swallowed, including the exception raised when
						// preparing or executing failed and rs or pst is still null.
						try { rs.close(); } 
						catch (Throwable x) {}
						try { pst.close(); } 
						catch (Throwable x) {}
					}
	}

	/**
	 * Scans the cached valid users: typ 5 matches the customer id, typ 6 the user group id, and
	 * any other typ matches nothing.
	 */
	private void loadUsersForKey(TypespecificIntMap<UserModel> cfu, int typ, int key) 
	{
		List<UserModel> allTheUsers = cache.getValidUsersList();
		for (UserModel user : allTheUsers) 
		{
			try 
			{
				if ((typ == 5 && user.getCustomer().getCustomerId() == key) || (typ == 6 && user.getUsergroup().getGroupId() == key)) 
				{
					cfu.put(user.getUsrId(), user);
				}
			} catch (Exception ex) 
				{
					// A failure for one user is logged and the scan continues with the next user.
					HelpDeskClient.stacktraceOut(ex, "MultiUserDatenAenderung", getStartClass());
				}
		}
	}

	/**
	 * Runs the UserFilter statement with the key offered by setPredefinedFilters (positive for the
	 * "last users" entries, negative for the "inactive users" entries) and maps each returned id
	 * to its cached model.
	 */
	private void loadPredefinedFilters(TypespecificIntMap<UserModel> cfu, int key) 
	{
		CommandHandler.PreparedStatementWrapper pst = null;
		ResultSet rs = null;
		try 
		{
			pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "UserFilter", 1, false);
			pst.setInt(1, key);
			rs = pst.executeQuery();
			
			while (rs.next()) 
			{
				int usrID = rs.getInt(1);
				cfu.put(usrID, cache.getUser(usrID));
			}
		}
		catch (Exception ex) 
			{
				HelpDeskClient.stacktraceOut(ex, "MultiUserDatenAenderung", getStartClass());
			}
		finally 
			{
				try { rs.close(); }
				catch (Throwable x) {}
				try { pst.close(); }
				catch (Throwable x) {}
			}
	}

	/**
	 * A combo fires a DESELECTED event for the old item as well as a SELECTED one for the new
	 * item; only the latter is handled, so each change is processed once.
	 */
	public void itemStateChanged(ItemEvent evt) 
	{
		Object source = evt.getSource();
		if (evt.getStateChange() == ItemEvent.SELECTED) 
		{
			if (source == filter) 
			{
				
				// Wenn bereits im Filterfeld etwas ausgewählt war, muss dieses aktualisiert werden 
				int index = filter.getSelectedIndex();
				scrollFilter.setVisible(index > 0);
				if (index > 0) 
				{
					listFilter.getSelectionModel().clearSelection();
					// The listener is detached while the filter list is cleared and refilled, so
					// those changes do not trigger valueChanged reloads with a half-built list.
					listFilter.removeListSelectionListener(this);
							SharedListModel filterModel = (SharedListModel) listFilter.getModel();
						filterModel.removeAllElements();
						// Customers and groups come from the cache by type 5 and 6; the other
						// entries are distinct column values queried from the database.
						switch (index) 
						{
							case 1://Vordefinierte Filter
								setPredefinedFilters(filterModel);
								break;
							
							case 2://Unternehmen
								setFieldValues(5, filterModel);
								break;
							
							case 3://Benutzergruppen
								setFieldValues(6, filterModel);
								break;
							
							case 4://KST
								setFieldValues(TBLUSER_KST, filterModel);
								break;
							
							case 5://Abt
								setFieldValues(TBLUSER_ABT, filterModel);
								break;
		
							case 6://Zimmer
								setFieldValues(TBLUSER_ZIMMER, filterModel);
								break;
								
							case 7://Frei1
								setFieldValues(TBLUSER_FREI1, filterModel);								break;
							
							case 8://Frei2
								setFieldValues(TBLUSER_FREI2, filterModel);
								break;
							
							case 9://Frei3
								setFieldValues(TBLUSER_FREI3, filterModel);
								break;					
							
							case 10://Frei4
								setFieldValues(TBLUSER_FREI4, filterModel);
								break;						
							
							case 11://Frei5
								setFieldValues(TBLUSER_FREI5, filterModel);								break;
						}
					// Reattaching and then selecting the first entry fires valueChanged once,
					// which loads that entry's users; on an empty list no selection is made and
					// the candidate list keeps its previous content.
					listFilter.addListSelectionListener(this);
					listFilter.setSelectedIndex(0);
				}
				else 
				{
					// Wenn kein Filter ausgewählt wurde, alle gültigen User anzeigen
					listAuswahl.getSelectionModel().clearSelection();
					// Index 0 rebuilds the candidates from all valid cached users, leaving out
					// deleted users and users already selected, and records them as the current
					// filter result.
					SharedListModel auswahlModel = (SharedListModel) listAuswahl.getModel();
					auswahlModel.removeAllElements();
					currentFilteredUsers.clear();
					TypespecificIntMap<ModelObject> currentSelection = fetchSelection();
					CachedDataDisposer cache = getStartClass().getDataCache();
					Vector<ListModelEntry> vec = auswahlModel.getDataVector();
					List<UserModel> allTheUsers = cache.getValidUsersList();
					for (UserModel user : allTheUsers) 
						{
							if (currentSelection.get(user.getUsrId()) == null && user != null && !user.isDeleted()) 
							{
								currentFilteredUsers.put(user.getUsrId(), user);
								ListModelEntry entry = new ListModelEntry(user);
								entry.setDisplayString(UserSelection.getDisplayText(user, nodeShowTyp & 3));
								vec.add(entry);
							}
						}
					if (vec.size() > 0) 
					{
						Collections.sort(vec, HelpDeskClient.LEXICAL_COMPARATOR);
						// Entries were added directly to the data vector, so resetData publishes
						// them; it is skipped when nothing was added.
						auswahlModel.resetData(false, true, null);
					}
					userData.clearTextField();

				}
				// Runs for both branches because either one can change the candidate list size.
				checkMoveButtons();
			}
			
			else if (source == execution) // Wenn sich die Auswahl der gewünschten Änderung geändert hat
			{
				// Index 0 and 14 both call showDeleteAllSelectedUsers, which only removes every
				// editor, since neither needs a value.
				int index = execution.getSelectedIndex();
				switch (index) 
					{
						case 0:
						case 14://Löschen
							showDeleteAllSelectedUsers();
							break;
						
						case 1://Unternehmem
							// Customer and user group values are chosen from cached lists, types 5
							// and 6.
							showStruktur(5);							break;
						
						case 2://Benutzergruppe
							showStruktur(6);							break;
						
						// The string columns share one plain text field; showStringValue keeps an
						// existing field, so switching between two string columns keeps the typed
						// text.
						case 3:
							showStringValue(TBLUSER_KST);
							break;
						
						case 4:
							showStringValue(TBLUSER_ABT);
							break;
		
						case 5:
							showStringValue(TBLUSER_ZIMMER);
							break;
							
						case 6:
							showStringValue(TBLUSER_FREI1);
							break;
						
						case 7:
							showStringValue(TBLUSER_FREI2);
							break;
						
						case 8:
							showStringValue(TBLUSER_FREI3);
							break;					
						
						case 9:
							showStringValue(TBLUSER_FREI4);
							break;						
						
						case 10:
							showStringValue(TBLUSER_FREI5);							break;
						
						case 11:
							// The flat-rate columns share one currency field, which is likewise
							// kept when switching among them.
							showPauschale(TBLUSER_PAUSCH1);
							break;
						
						case 12:
							showPauschale(TBLUSER_PAUSCH2);
							break;
						
						case 13:
							showPauschale(TBLUSER_PAUSCH3);							break;
					}
					// The editor may have changed, and the blank entry 0 must disable the button.
					checkExecutionButton();
			}
		}
	}

	/**
	 * Enabled only when at least one user is selected and a change other than the blank entry is
	 * chosen; with a value list shown a value must also be picked. For example 3 selected users,
	 * index 1 and no customer chosen leaves the button disabled.
	 */
	private void checkExecutionButton()
	{
		if (listSelection.getModel().getSize() > 0 && execution.getSelectedIndex() > 0) 
		{
			if (listExecution != null) 
			{
				executionButton.setEnabled(!listExecution.getSelectionModel().isSelectionEmpty());
			} 
			else 
				{
					executionButton.setEnabled(true);
				}
		} 
		else 
			{
				executionButton.setEnabled(false);
			}
	}

	/**
	 * Nulling the field is what the show methods test for to decide whether an editor exists.
	 */
	private void removeStringField() 
	{
		if (stringField != null) 
		{
			stringField.setVisible(false);
			executionArea.remove(stringField);
			stringField = null;
		}
	}

	private void removepauschField() 
	{
		if (pauschField != null) 
		{
			pauschField.setVisible(false);
			executionArea.remove(pauschField);
			pauschField = null;
		}
	}

	/**
	 * The listener is detached before dropping the list; checkExecutionButton then treats the list
	 * editor as gone.
	 */
	private void removeList() 
	{
		if (listExecution != null) 
		{
			listExecution.removeListSelectionListener(this);
			scrollExecution.setVisible(false);
			executionArea.remove(scrollExecution);
			listExecution = null;
		}
	}

	/**
	 * When a value list already exists only its model is swapped, for example when switching from
	 * customers to groups, so the list and its listener stay in place.
	 */
	private void showStruktur(int feld) 
	{
		if (listExecution == null) 
		{
			removeStringField();			removepauschField();
			// The model wraps the cache's data vector for the given type.
			SharedListModel slm = new SharedListModel(getStartClass().getDataCache().getData(feld, false).getDataVector());
			listExecution = new JList(slm);
			listExecution.addListSelectionListener(this);
			listExecution.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			executionArea.add(BorderLayout.CENTER, scrollExecution = new JScrollPane(listExecution));
			// The new child only gets laid out and shown after the container is revalidated.
			executionArea.invalidate();
			executionArea.validate();
		} 
		else 
			{
				SharedListModel slm = new SharedListModel(getStartClass().getDataCache().getData(feld, false).getDataVector());
				listExecution.setModel(slm);
			}
	}

	private void showStringValue(String[] feld) 
	{
		if (stringField != null) 
		{
			return;
		}
		removepauschField();
		removeList();
		stringField = new JTextField();
		executionArea.add(BorderLayout.NORTH, stringField);
		executionArea.invalidate();
		executionArea.validate();
	}
	
	/**
	 * The currency field uses the instance's currency format, a live validation popup and an input
	 * verifier, and starts at 0.
	 */
	private void showPauschale(String[] feld) 
	{
		if (pauschField != null) 
		{
			return;
		}
		removeStringField();
		removeList();
		
		HelpDeskClient instance = getStartClass();		pauschField = new JFormattedTextField(instance.getCurrencyFormat());
		new RealtimeValidationPopup(instance, pauschField, null);
		pauschField.setInputVerifier(new FormatInputVerifier(instance));
		pauschField.setValue(0);
		
		executionArea.add(BorderLayout.NORTH, pauschField);
		executionArea.invalidate();		executionArea.validate();	}

	/**
	 * Delete needs no input value, so every editor is removed and none is added.
	 */
	private void showDeleteAllSelectedUsers() 
	{
		removeStringField();		removepauschField();
		removeList();
	}

	/**
	 * Dispatches on the execution index. Each case passes the column name, which is element 1 of
	 * the field array, the value and its kind to execute; index 0 matches no case and does
	 * nothing.
	 */
	private void executeChange() 
	{
		int index = execution.getSelectedIndex();
		DataObject group;
		switch (index) 
		{
			case 1://Unternehmen
				
				// Without a chosen customer nothing is written.
				if (!listExecution.getSelectionModel().isSelectionEmpty()) 
				{
					group = (DataObject) listExecution.getSelectedValue();
					execute(TBLUSER_GEB[1], new Integer(group.key), DATA_TYPES.TYPE_INTEGER);
				}
				
				break;
			
			case 2://Benutzergruppe
				
				if (!listExecution.getSelectionModel().isSelectionEmpty()) 
				{
					group = (DataObject) listExecution.getSelectedValue();
					execute(TBLUSER_BGR[1], new Integer(group.key), DATA_TYPES.TYPE_INTEGER);
				}
				
				break;
			
			case 3://KST
				
				// The raw text is passed unchanged, so an empty field writes an empty string to
				// every selected user.
				execute(TBLUSER_KST[1], stringField.getText(), DATA_TYPES.TYPE_STRING);
				break;
				
			case 4://Abt
				execute(TBLUSER_ABT[1], stringField.getText(), DATA_TYPES.TYPE_STRING);
				break;
				
			case 5://Zimmer
				execute(TBLUSER_ZIMMER[1], stringField.getText(), DATA_TYPES.TYPE_STRING);
				break;
				
			case 6://Frei1
				execute(TBLUSER_FREI1[1], stringField.getText(), DATA_TYPES.TYPE_STRING);
				break;
				
			case 7://Frei2
				execute(TBLUSER_FREI2[1], stringField.getText(), DATA_TYPES.TYPE_STRING);
				break;
				
			case 8://Frei3
				execute(TBLUSER_FREI3[1], stringField.getText(), DATA_TYPES.TYPE_STRING);
				break;
				
			case 9://Frei4
				execute(TBLUSER_FREI4[1], stringField.getText(), DATA_TYPES.TYPE_STRING);
				break;
				
			case 10://Frei5
				execute(TBLUSER_FREI5[1], stringField.getText(), DATA_TYPES.TYPE_STRING);
				break;
				
			case 11://Pauschale1
				// getValue returns the field's last committed value, so text typed but not yet
				// committed is not used.
				execute(TBLUSER_PAUSCH1[1], pauschField.getValue(), DATA_TYPES.TYPE_DOUBLE);
				break;
				
			case 12://Pauschale2
				execute(TBLUSER_PAUSCH2[1], pauschField.getValue(), DATA_TYPES.TYPE_DOUBLE);
				break;
				
			case 13://Pauschale3
				execute(TBLUSER_PAUSCH3[1], pauschField.getValue(), DATA_TYPES.TYPE_DOUBLE);
				break;
				
			case 14://Löschen
				execute(null, null, DATA_TYPES.TYPE_DELETE);
				break;
		}
	}

	/**
	 * Collects the selected user ids and their list entries on the event thread, since the Swing
	 * model must not be read from the pool thread. Then one RPC call is made in a pool worker
	 * through LockPane, and the callbacks update the cache and the list.
	 */
	private void execute(final String fieldName, final Object value, final DATA_TYPES type)
	{
		final SharedListModel selMo = (SharedListModel) listSelection.getModel();
		// Maps each user id to its list entry so onSuccess can remove exactly the deactivated
		// entries.
		final TypespecificIntMap<ListModelEntry> entryMap = new TypespecificIntMap<ListModelEntry>();
		final int[] usersToChange = new int[selMo.size()];
		// first we need the current data in AWT Thread before operation in pool
		for (int i = 0; i < selMo.size(); i++) 
		{
			final ListModelEntry entry = (ListModelEntry) selMo.getElementAt(i);
			usersToChange[i] = entry.getModelObject().getKey();
			entryMap.put(usersToChange[i], entry);
		}
		LockPane.callInPool(this, new AsyncWorker<int[], int[]>() 
		{
			@Override
			public int[] call() throws Exception 
			{
				// For field changes the result is the full requested id array; for deletion it is
				// replaced by the ids the server reports.
				int[] result = usersToChange;
				JsonRpcClient rpc = getStartClass().getJsonRpcClient();
				DbWriter dataWriter = rpc.createRPCProxy(DbWriter.class);
				Logging.AdditionalInfo info = Logging.getStatic().getAdditionalInfo();
				switch (type) 
				{
					case TYPE_INTEGER:
					case TYPE_DOUBLE:
					case TYPE_STRING:
						// Every kind is sent as text, for example an Integer group key 42 becomes
						// "42".
						dataWriter.changeUsersData(fieldName, value.toString(), usersToChange, info.getSessionId());
						break;
					case TYPE_DELETE:
						result = dataWriter.deactivateUsers(usersToChange, info.getSessionId());
						break;
					default:
						break;
				}
				return result;
			}

			@Override
			public void onFailure(Throwable ex) 
			{
				// The error is logged and shown; the cache and the lists are left untouched.
				HelpDeskClient.stacktraceOut(ex, "User update", getStartClass());
				JOptionPane.showMessageDialog(MultiUserDatenAenderung.this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"),
						JOptionPane.ERROR_MESSAGE);
			}

			@Override
			public void onSuccess(int[] result) 
			{
				// Only ids in the result are applied locally, so users the server did not
				// deactivate stay in the selection list.
				for (int usrId : result) 
				{
					UserModel user = cache.getUser(usrId);
					if (type == DATA_TYPES.TYPE_DELETE) 
					{
						// The deactivated user is flagged, removed from the selection list (which
						// fires intervalRemoved and re-checks the buttons) and dropped from the
						// cache.
						user.setDeleted(true);
						selMo.removeElement(entryMap.get(usrId));
						cache.removeUser(usrId);
					} 
					else 
						{
							// The column name picks the matching setter; customer and group values
							// arrive as an Integer key and are resolved to cached models.
							if (TBLUSER_GEB[1].equals(fieldName)) 
							{
								int id = ((Number) value).intValue();
								user.setCustomer((CustomerModel) cache.getCustomer(id));
							} 
							
							else if (TBLUSER_BGR[1].equals(fieldName)) 
									{
										int id = ((Number) value).intValue();
										user.setUsergroup(cache.getUsergroup(id));
									} 
									
									else if (TBLUSER_KST[1].equals(fieldName)) 
											{
												user.setCostcenter(value.toString());
											} 
											
											else if (TBLUSER_ABT[1].equals(fieldName)) 
													{
														user.setDepartment(value.toString());
													} 
													
													else if (TBLUSER_ZIMMER[1].equals(fieldName)) 
															{
																user.setRoom(value.toString());
															} 
															
															else if (TBLUSER_FREI1[1].equals(fieldName)) 
																	{
																		user.setCustomizationField1(value.toString());
																	}
																	
																	else if (TBLUSER_FREI2[1].equals(fieldName)) 
																			{
																				user.setCustomizationField2(value.toString());
																			}
																			
																			else if (TBLUSER_FREI3[1].equals(fieldName)) 
																					{
																						user.setCustomizationField3(value.toString());
																					}
																					
																					else if (TBLUSER_FREI4[1].equals(fieldName)) 
																							{
																								user.setCustomizationField4(value.toString());
																							}
																							
																							else if (TBLUSER_FREI5[1].equals(fieldName)) 
																									{
																										user.setCustomizationField5(value.toString());
																									}
																									
						}
					}
				
				if (type == DATA_TYPES.TYPE_DELETE) 
				{
					// Reports how many users were deactivated out of how many were requested, for
					// example 8 of 10.
					Object[] params = new Object[] { new Integer(result.length), new Integer(usersToChange.length), HelpDeskClient.getTranslation("Usern") };
					JOptionPane.showMessageDialog(MultiUserDatenAenderung.this, HelpDeskClient.getTranslation("wurdengeloescht", params, null), HelpDeskClient.getTranslation("Löschen"),
							JOptionPane.WARNING_MESSAGE);
				} 
				else 
					{
						// For field changes the count is the number of users requested, since
						// changeUsersData returns nothing here.
						JOptionPane.showMessageDialog(MultiUserDatenAenderung.this, HelpDeskClient.getCombinedTranslation("msgSaveBenutzer", String.valueOf(usersToChange.length)),
								HelpDeskClient.getTranslation("Speichern"), JOptionPane.WARNING_MESSAGE);
					}
			}
		});
	}

	/**
	 * Builds "col FROM table WHERE geloescht = 0 GROUP BY col", with dbField[0] as table and
	 * dbField[1] as column, plus an ORDER BY added by the util instance, so each distinct value
	 * appears once.
	 */
	private void setFieldValues(String[] dbField, SharedListModel datamodel) 
	{
		StringBuffer buf = new StringBuffer(dbField[1]).append(" FROM ").append(dbField[0]).append(" WHERE geloescht = 0 GROUP BY ").append(dbField[1]);

			getStartClass().getUtilInstance().addOrderBy(buf, dbField[1]);
		CommandHandler.PreparedStatementWrapper pst = null;
		ResultSet rs = null;
		boolean emptyValues = false;
		Vector<DataObject> daten = datamodel.getDataVector();
		try {
			pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "MetaSelectCommand", 1, false);
			pst.setObject(1, buf.toString());
			rs = pst.executeQuery();
			while (rs.next()) 
			{
				String value = rs.getString(1);
				// Each non-empty value becomes a DataObject whose value string is the SQL
				// condition later appended by loadUsersForKey and whose display is the raw value;
				// for example O'Neil gives "col LIKE 'O''Neil'".
				if (value != null && value.length() != 0) 
				{
					// Hochkommas verdoppeln, da der Wert später in eine SQL-Bedingung eingesetzt wird
					daten.addElement(new DataObject(dbField[1] + " LIKE '" + value.replace("'", "''") + "'", value));
				} 
				else 
					{
						// NULL and empty values are merged into a single "<None>" entry that
						// matches both; emptyValues keeps it from being added twice.
						if (!emptyValues) 
						{
							daten.addElement(new DataObject("(" + dbField[1] + " LIKE '' OR " + dbField[1] + " IS NULL)", "<" + HelpDeskClient.getTranslation("None") + ">"));
							emptyValues = true;
						}
					}
			}
			// The entries were added to the backing vector, so resetData publishes them.
			datamodel.resetData(true, true, null);
		} catch (SQLException sqlex) 
			{
				// Only SQL errors are caught here; the list stays empty or partly filled.
				HelpDeskClient.stacktraceOut(sqlex, "MultiUserDatenAenderung", getStartClass());
			} finally 
					{
						try { rs.close(); } 
						catch (Throwable x) {}
						try { pst.close(); } 
						catch (Throwable x) {}
					}

	}

	/**
	 * Copies the cached DataObjects of the given type into the model one by one; the callers pass
	 * 5 for customers and 6 for user groups.
	 */
	private void setFieldValues(int key, SharedListModel datamodel) 
	{
		
		CachedDataDisposer cache = getStartClass().getDataCache();
		Vector<DataObject> daten = cache.getData(key, false).getDataVector();
		
		for (int i = 0; i < daten.size(); i++) 
		{
			datamodel.addElement(daten.elementAt(i));
		}
	}

	/**
	 * Offers "last N users" and "inactive N users" entries for N = 10, 20, 50, 100, 200; each
	 * larger N appears only when currentUserCount exceeds the previous step. For example 35 users
	 * yields 10, 20 and 50 for each kind.
	 */
	private void setPredefinedFilters(SharedListModel datamodel) 
	{
		datamodel.addElement(new DataObject(10, HelpDeskClient.getCombinedTranslation("FilterLastUsers", "10"), -1, null));
		if (currentUserCount > 10) 
		{
			datamodel.addElement(new DataObject(20, HelpDeskClient.getCombinedTranslation("FilterLastUsers", "20"), -1, null));
		}
		if (currentUserCount > 20) 
		{
			datamodel.addElement(new DataObject(50, HelpDeskClient.getCombinedTranslation("FilterLastUsers", "50"), -1, null));
		}
		if (currentUserCount > 50) 
		{
			datamodel.addElement(new DataObject(100, HelpDeskClient.getCombinedTranslation("FilterLastUsers", "100"), -1, null));
		}
		if (currentUserCount > 100) 
		{
			datamodel.addElement(new DataObject(200, HelpDeskClient.getCombinedTranslation("FilterLastUsers", "200"), -1, null));
		}
		// The inactive entries use the negated N as key, which loadPredefinedFilters passes on to
		// the UserFilter statement.
		datamodel.addElement(new DataObject(-10, HelpDeskClient.getCombinedTranslation("FilterInaktivUsers", "10"), -1, null));
		if (currentUserCount > 10) {
			datamodel.addElement(new DataObject(-20, HelpDeskClient.getCombinedTranslation("FilterInaktivUsers", "20"), -1, null));
		}
		if (currentUserCount > 20) {
			datamodel.addElement(new DataObject(-50, HelpDeskClient.getCombinedTranslation("FilterInaktivUsers", "50"), -1, null));
		}
		if (currentUserCount > 50) {
			datamodel.addElement(new DataObject(-100, HelpDeskClient.getCombinedTranslation("FilterInaktivUsers", "100"), -1, null));
		}
		if (currentUserCount > 100) {
			datamodel.addElement(new DataObject(-200, HelpDeskClient.getCombinedTranslation("FilterInaktivUsers", "200"), -1, null));
		}
	}

	/**
	 * Handles the format menu items, whose labels must match the literals here, and the four move
	 * buttons; unknown commands are only logged.
	 */
	public void actionPerformed(ActionEvent evt) {
		String acc = evt.getActionCommand();
		if ("Username".equals(acc)) {
			executeSort(0);
		} else if ("Nachname, Vorname".equals(acc)) {
			executeSort(1);
		} else if ("Vorname Nachname".equals(acc)) {
			executeSort(2);
		} else if ("Email".equals(acc)) {
			executeSort(3);
		} else if (IN_COMMAND.equals(acc)) {
			userData.selectionMove(listAuswahl, listSelection, false);
		} else if (OUT_COMMAND.equals(acc)) {
			userData.selectionMove(listSelection, listAuswahl, false);
		} else if (ALL_IN_COMMAND.equals(acc)) {
			userData.selectionMove(listAuswahl, listSelection);
		} else if (ALL_OUT_COMMAND.equals(acc)) {
			userData.selectionMove(listSelection, listAuswahl);
		} else {
			HelpDeskClient.debugOut(this, "Command " + acc, false);
		}
		// Repaints so moved entries and button states show at once.
		repaint();
	}

	/**
	 * Stores the new format and hands it to the panel; this method itself re-sorts only the
	 * selection list.
	 */
	private void executeSort(int sortType) 
	{
		nodeShowTyp = sortType;
		userData.setDisplayTyp(sortType);
		SharedListModel slm = (SharedListModel) listSelection.getModel();
		slm.sort(HelpDeskClient.LEXICAL_COMPARATOR);
		
	}

	@Override
	public void dialogActionImpl(int typ) 
	{
		// Runs only for typ 0 and only once, guarded by listAuswahl being null.
		if (typ == 0 && listAuswahl == null) 
		{
			listAuswahl = userData.getList();
			listAuswahl.addListSelectionListener(this);
			
			// Snapshot taken at binding time and not refreshed by later moves or deactivations.
			currentUserCount = listAuswahl.getModel().getSize();
			
			JTextField tf = userData.getSearchField();
			if (tf != null) 
			{
				// With a search field it takes row 2 above the list; otherwise the list starts at
				// row 2.
				workingPane.add(tf, "2,2");
				workingPane.add(new JScrollPane(listAuswahl), "2,4,2,12");
			} 
			else 
				{
					workingPane.add(new JScrollPane(listAuswahl), "2,2,2,12");
				}
			
			userData.configDrag(listSelection, this, true);
			
			filter.setEnabled(true);
			// The combos are enabled and get their item listeners only now, because their handlers
			// use listAuswahl.
			filter.addItemListener(this);
			
			execution.setEnabled(true);
			execution.addItemListener(this);
		}
	}

	/**
	 * Adding or removing users in the selection list changes the sizes both button checks depend
	 * on.
	 */
	public void intervalAdded(ListDataEvent e) 
	{
			checkExecutionButton();			checkMoveButtons();
	}

	public void intervalRemoved(ListDataEvent e) 
	{
			checkExecutionButton();			checkMoveButtons();
		}

	/**
	 * A contents change leaves list sizes unchanged, so neither check needs to run.
	 */
	public void contentsChanged(ListDataEvent e) {}

	/**
	 * Each add button is usable when the candidate list has entries and each remove button when
	 * the selection has entries, whether or not an entry is selected.
	 */
	private void checkMoveButtons() 
	{
			addToSelection.setEnabled(listAuswahl.getModel().getSize() > 0);			addAllToSelection.setEnabled(addToSelection.isEnabled());
			removeFromSelection.setEnabled(listSelection.getModel().getSize() > 0);
			removeAllFromSelection.setEnabled(removeFromSelection.isEnabled());
	}

	/**
	 * The generic new, save, delete and print actions do nothing; changes are written only through
	 * the apply button.
	 */
	@Override
	public void neu() {}

	@Override
	public void save() {}

	@Override
	public void delete() {}

	@Override
	public void print() {}

	@Override
	public void help() 
	{
		// Opens the "userconfiguration" help topic.
		getStartClass().showHelp("userconfiguration", this);
	}

	@Override
	public void handleReConnect() {
	}

}
