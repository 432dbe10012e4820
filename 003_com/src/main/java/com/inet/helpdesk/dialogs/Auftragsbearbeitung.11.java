package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.processing.CopyAction;
import com.inet.helpdesk.dialogs.orderdata.processing.EditStepAction;
import com.inet.helpdesk.dialogs.orderdata.processing.LoadLinkedTickets;
import com.inet.helpdesk.dialogs.orderdata.processing.LoadSlaveTickets;
import com.inet.helpdesk.dialogs.orderdata.processing.PrintStepAction;
import com.inet.helpdesk.dialogs.orderdata.processing.ProcessingDataNotification;
import com.inet.helpdesk.dialogs.orderdata.processing.SendAction;
import com.inet.helpdesk.dialogs.orderdata.processing.StepWrapper;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingAdapter;
import com.inet.helpdesk.dialogs.orderdata.processing.Ticketloader;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import inet.HelpDeskClient;
import java.awt.event.MouseEvent;
import java.text.Format;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.table.DefaultTableColumnModel;

public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider, TicketProcessingDialog, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {
	private static Logger logger = Logger.getLogger(Auftragsbearbeitung.class.getName());
	

	private AuftragsListe listDlg;
	private ControllerButtonPanel navigationAndMainButtonPanel;
	private DataEditHandler userData;
	private MenuButtonPopup textbPopup;
	private MenuButtonPopup itilPopup;
	private MenuButton textBsteinBtn;
	private JMenu itilMasterItems;
	private JMenuItem itilAdd;
	private JMenuItem itilRemove;
	private JMenuItem itilClear;
	private JMenuItem itilShowRelated;
	private JMenuItem itilShowMaster;
	private JMenuItem itilPublish;
	private JMenuItem itilRemovePublish;
	private LinkedItemsPanel linkedTickets;
	private LinkedItemsPanel bundleSlaves;
	private Historie historie;
	private JTabbedPane tab;
	private TicketUserDataTab ticketUserDataTab;
	private NeueBearbeitungTab bearbeitenTab;
	private Format numberFormatter;
	private int labelTabIndex = -1;
	private String currentLabelText;
	private int historieExpandState;

	private boolean auftragsTabTextbausteinEnabled = false;
	private boolean subOrdersFilter = false;

	private Properties restoreProperties;

	private Ticketloader loader;
	private TicketValues activeData;
	private AbstractTicketController controller;
	private ProcessingDataNotification notifier;
	private Properties initialSettings;

	private TicketProcessingAdapter ticketViewModel;
	private boolean isEditableAtAll;


	/**
	 * Builds the context menu for a right-click on the history table. The clicked row is taken
	 * into the selection and the popup is shown later on the event queue.
	 */
	@Override
	public void handlePopupEvent(MouseEvent e) {
		DefaultTableColumnModel dtcm = (DefaultTableColumnModel) historie.getTable().getColumnModel();
		int theColumn = dtcm.getColumnIndexAtX(e.getX());
		ExtendedTableColumn targetCol = (ExtendedTableColumn) dtcm.getColumn(theColumn);
		int row = historie.getRowIndexAtY(e);
		ListSelectionModel selmo = historie.getTable().getSelectionModel();
		// A right-click on an unselected row makes it the only selection. A click inside an
		// existing multi-selection keeps it, so the row copy below covers every selected step.
		if (!selmo.isSelectedIndex(row)) {
			selmo.setSelectionInterval(row, row);
		}
		// Only model columns above index 2 give a cell value to copy. For the first three,
		// targetObject stays null.
		Object targetObject = targetCol.getModelIndex() > 2 ? historie.getTable().getModel().getValueAt(row, targetCol.getModelIndex()) : null;
		// The value is run through the column's format renderer, so the copied text matches what
		// the cell shows.
		if (targetObject != null && (targetCol.getCellRenderer() instanceof FormatTableCellRenderer)) {
			targetObject = ((FormatTableCellRenderer) targetCol.getCellRenderer()).getSimpleFormattedValue(targetObject);
		}
		ArrayList<ReaStep> selectedRows = historie.getSelectedRows();
		boolean singleSelection = selectedRows.size() == 1;
		CopyAction ca = new CopyAction(targetObject, this);
		// Copying a single cell stays possible only while exactly one step is selected.
		ca.setEnabled(ca.isEnabled() && singleSelection);
		ReaStep currentSelectedStep =  selectedRows.size() > 0 ? (ReaStep)selectedRows.get(0) : null;
		StringBuffer buf = new StringBuffer();
		// The same buffer goes first to getVisibleColumns and then once per selected step, so the
		// row copy text follows the selection order.
		ArrayList<ExtendedTableColumn> columns = TableColumnDefinitionData.getVisibleColumns(buf, dtcm);
		for (int i=0;i<selectedRows.size();i++) {
			ReaStep step = selectedRows.get(i);
			TableColumnDefinitionData.writeInBuffer(historie.rowDataToArray(step),columns,buf);
		}
		CopyAction caRow = new CopyAction(buf.toString(), this);
		JPopupMenu popup = new JPopupMenu();
		Object headerValue = targetCol.getHeaderValue();
		if (headerValue != null) {
			JMenuItem menItem = new JMenuItem(HelpDeskClient.getCombinedTranslation("CopyCell", headerValue.toString()), ResourceCache.getResourceImage("copy_clipboard_16.gif"));
			menItem.setEnabled(ca.isEnabled());
			menItem.addActionListener(ca);
			popup.add(menItem);
		}
		popup.add(HelpDeskClient.getMenuItem("copy_clipboard_16.gif", "CopyListSel", caRow));
		if (currentSelectedStep != null) {
			ActionModel aktion =  currentSelectedStep.getAktion();
			boolean emailErlaubt = getStartClass().checkAktionAccess(-7);
			// Every email entry below is enabled only when the ticket is fully editable and the
			// session has access to action -7.
			if (aktion.getActionId() == -7) {
				// EMPFANG
				popup.addSeparator();
				JMenuItem jmi = HelpDeskClient.getMenuItem("mim.png", "EmailAgain", new SendAction(currentSelectedStep, this, SendAction.TYPE.SEND_AGAIN));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable() && emailErlaubt);
				popup.add(jmi);
				jmi = HelpDeskClient.getMenuItem("mim.png", "EmailForward", new SendAction(currentSelectedStep, this, SendAction.TYPE.FORWARD));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable() && emailErlaubt);
				popup.add(jmi);
			} else if (aktion.getActionId() == -9 || (aktion.getActionId() == 4 && currentSelectedStep.getEmailAbsender() !=  null && currentSelectedStep.getEmailAbsender().length() >0) || aktion.getActionId() == -23 /*gesendete EMAIL*/) {
				popup.addSeparator();
				if (aktion.getActionId() == 4) {
					// The step is cloned, so the sender and description changes below go to the
					// copy handed to SendAction and not to the step listed in the history.
					currentSelectedStep = currentSelectedStep.clone();
					// A sender matched by the instance property "sperrlist" is replaced by the
					// user's email field, trimmed.
					if (Email.isNotAllowed(currentSelectedStep.getEmailAbsender(), getStartClass().getInstanceProperty("sperrlist", "").toCharArray())) {
						currentSelectedStep.setEmailAbsender(userData.getField(TBLUSER_EMAIL).getStringValue().trim());
					}
					currentSelectedStep.setDescription(getInternDataHandler().getField(TBLAUF_SUBJ).getStringValue());
				}
				JMenuItem jmi = HelpDeskClient.getMenuItem(ResourceCache.getResourceImage("mim.png"), HelpDeskClient.getTranslation("EmailUser")+" ...", "EmailUser", new SendAction(currentSelectedStep, this, SendAction.TYPE.ANSWER));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable() && emailErlaubt);
				popup.add(jmi);

				jmi = HelpDeskClient.getMenuItem("mim.png", "EmailForward", new SendAction(currentSelectedStep, this, SendAction.TYPE.FORWARD));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable() && emailErlaubt);
				popup.add(jmi);
			}
			// Edit and print share this condition and additionally need a single selection.
			boolean editableAction = currentSelectedStep.isExpandable() && aktionIsEditable(aktion.getActionId(), true);
			// The edit entry is only added when the text is changeable. The print entry is always
			// added.
			if (activeData.getTicketStateData().isTextChangeable()) {
				JMenuItem menuItem = HelpDeskClient.getMenuItem("ticket_edit_16.gif", "EditRow", new EditStepAction(currentSelectedStep, this));
				menuItem.setEnabled(editableAction && singleSelection);
				popup.add(menuItem);
			}
			JMenuItem print = HelpDeskClient.getMenuItem("print_preview_16.gif", "PrintRow", new PrintStepAction(currentSelectedStep, this));
			print.setEnabled(editableAction && singleSelection);
			popup.add(print);
		}

		SwingUtilities.invokeLater(new PopupShow(e, popup));
	}

	/** Liefert den zur Zeit verwendeten Editor
	 * @return Editor
	 */
	private BaseEditor getEditor() {
		// The history editor takes precedence when both are showing. Null comes back only if
		// neither is showing.
		if (historie.isShowing()) {
			BaseEditor edi = historie.getSelectedEditableEditor();
			return edi;
		}
		if (bearbeitenTab.isShowing()) {
			return bearbeitenTab.getEditor();
		}
		// Nur wenn keiner Aktiv ist null zurückliefern.
		return null;
	}

	/**
	 * Konfiguriert das Textbaustein- bzw. ITIL-Menü, bevor es angezeigt wird.
	 */
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		if (e.getSource() == textbPopup) {
			configTextBausteinPopup(textbPopup, getEditor(), getName());
		} else if (e.getSource()==itilPopup) {
			// Master types offer the master items, and all other types offer adding a relation.
			itilMasterItems.setEnabled(activeData.getItilType().isMasterType());
			itilAdd.setEnabled(!activeData.getItilType().isMasterType());
			// The publish entries are updated only for master types. For other types they keep
			// their previous state.
			if (activeData.getItilType().isMasterType()) {
				itilPublish.setEnabled(!activeData.isPublishedItilMasterTicket());
				itilRemovePublish.setEnabled(activeData.isPublishedItilMasterTicket());
			}
			int permissions = getStartClass().getSessionOwner().getPermissions();
			// Protected types need permission bit 0x1000 to remove or clear relations. Either
			// action also needs at least one relation.
			itilRemove.setEnabled(!activeData.getItilType().isMasterType() && activeData.getNumberOfItilRelations() > 0  && (!activeData.getItilType().isProtectedType() || ((permissions & 0x1000) > 0)));
			itilClear.setEnabled(activeData.getItilType().isMasterType() && activeData.getNumberOfItilRelations() > 0  && (!activeData.getItilType().isProtectedType() || ((permissions & 0x1000) > 0)));

			itilShowMaster.setEnabled(!activeData.getItilType().isMasterType() && activeData.getNumberOfAccessibleItilRelations() > 0);
			itilShowRelated.setEnabled(activeData.getNumberOfAccessibleItilRelations() > 0);
		}
	}

	@Override
	public String[] getHighlightList() {
		return listDlg == null ? null : listDlg.getHighlightList();
	}

	/**
	 * Lädt ein Ticket und setzt die Bündel-ID.
	 *
	 * @param aufid
	 * @param bunid
	 *            Buendelid
	 */
	public void loadTicket(int aufid, int bunid) {
		// The master id is set after loading, because loadTicket replaces activeData with a new
		// TicketValues object.
		loadTicket(aufid, false);
		activeData.setMasterId(bunid);
	}

	/**
	 * Lädt ein Ticket. Dabei wird die Historie zurückgesetzt und die Ticketdaten neu geladen.
	 *
	 * @param idx
	 * @param masterTicket
	 *
	 */
	public void loadTicket(int idx, boolean masterTicket) {
		markMandatoryFields();

		// The expand state is read before the history is cleared and the new ticket values are
		// created.
		historieExpandState = getHistorieExpandTypeSettings();
		historie.clear();
		subOrdersFilter = false;
		activeData = new TicketValues(new Integer(idx), masterTicket, this, getStartClass());
		loader.loadTicketData(activeData);

		ticketViewModel.reset(activeData);

		// Taken after the view model reset. configProcessingTab hands these settings to the
		// processing tab for restoring.
		initialSettings = getCurrentSettings();
	}

	/**
	 * Anzeigefelder im Kopf resetten
	 */
	private void resetUserInfos() {
		// The label starts with three spaces, "#" and the formatted ticket id. Owner name, the
		// TBLUSER_GEB field in brackets and the phone number follow when an owner name exists.
		currentLabelText = "   #" + numberFormatter.format(activeData.getTicketId()); //$NON-NLS-1$
		if (activeData.getOwnerDisplayName() != null) {
			currentLabelText += " " + activeData.getOwnerDisplayName() //$NON-NLS-1$
			+ " (" + userData.getField(TBLUSER_GEB).getStringValue() + ')' + activeData.getOwnerPhoneNumber(); //$NON-NLS-1$
		}
		// With no label tab (index -1), the text goes to the window title instead. Both add the
		// read-mode note when the ticket is not owned.
		if (labelTabIndex > -1) {
			tab.setTitleAt(labelTabIndex, currentLabelText + (activeData.getTicketStateData().isTicketOwned() ? "" : HelpDeskClient.getTranslation("TicketOpenReadMode"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else {
			getWindowReferenz().setTitle(currentLabelText + (activeData.getTicketStateData().isTicketOwned() ? "" : HelpDeskClient.getTranslation("TicketOpenReadMode"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		ticketUserDataTab.setUserDisplayName(activeData.getTicketOwner());
	}



	public void loadingFailed(final TicketValues errorConfig) {
		// Failures reported for values that are no longer the active ticket are ignored.
		if (activeData == errorConfig) {
			if (!errorConfig.isUseable()) {
				// The message and the closing run on the event queue. The dialog closes after the
				// message is confirmed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run(){
						JOptionPane.showMessageDialog(Auftragsbearbeitung.this, HelpDeskClient.getCombinedTranslation("msgTicketLoadingFailed", String.valueOf(errorConfig.getTicketId())),HelpDeskClient.getTranslation("Fehler"),JOptionPane.ERROR_MESSAGE);
						// Ticket nicht ladbar, Dialog schließen
						handleDialogClose(true, true);
					} 
				});
			} else {
				// Values that are still usable are passed on as a selection change despite the
				// failure.
				controller.fireTicketSelectionChangedEvent(activeData);
			}
		}
	}

	/**
	 * Hinzufügen eines Historienschritts.
	 *
	 * @param step
	 * @param newStep
	 */
	public void initStepForHistory(ReaStep step, boolean newStep) {
		step.setEditableButton(aktionIsEditable(step.getAktion().getActionId(), activeData.getTicketStateData().isTextChangeable()));
		// Steps that canShow rejects are left out of the table but still get the listener and,
		// when new, are stored.
		if (canShow(step)) {
			historie.addTopReaStep(step);
		}
		step.addActionListener(this);
		if (newStep) {
			// New steps go to index 0, so index 0 of activeData always holds the newest step.
			activeData.addStep(0, new StepWrapper(step, step.getAttachments() != null));
		}
	}

	private void updateTicketHistory() {
		logger.log(Level.INFO, "update ticket history");

		boolean attachments = false;
		// Walking from the last index down to 0 with addTopReaStep leaves step 0 on top, matching
		// finishSteps.
		for (int i = activeData.getStepCount() - 1; i >= 0; i--) {
			ReaStep step = activeData.getStepAt(i).getStep();

			// step already in history?
			boolean foundInList = false;
			// Steps are matched by ReaId. Every step is compared with every history row.
			for (int n = 0; n < historie.getReaStepCount(); n++) {
				ReaStep historyStep = historie.getReaStepAt( n );
				if (historyStep.getReaId() == step.getReaId()) {
					foundInList = true;
					break;
				}
			}

			if (!foundInList) {
				attachments = activeData.getStepAt(i).hasAttachments();
				initStepForHistory( step, false );
			}
		}

		// Attachments are dropped from all steps and a data change is fired.
		if (attachments) {
			for (int i = 0; i < activeData.getStepCount(); i++) {
				ReaStep step = activeData.getStepAt(i).getStep();
				step.setAttachments(null);
			}
			notifier.fireDataChangeEvent(activeData);
		}
	}

   

	/**
	 * Setzt die erlaubten Aktionen im Bearbeitungstab je nach Bearbeitbarkeit des Tickets.
	 */
	private void configProcessingTab(ActionModel[] allAllowedActions) {
		// Limited editability reduces the actions for a slave. Fully editable and all other
		// tickets get the full list.
		if (activeData.getTicketStateData().isFullEditable()) {
			bearbeitenTab.setActions(allAllowedActions);
			// External updates keep the processing tab's current input instead of resetting it to
			// the initial settings.
			if (!activeData.isExternalUpdate()) {
				bearbeitenTab.setInitialState(true);
				bearbeitenTab.setPropertiesForRestore(initialSettings);
			}
		} else if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable()) {
			bearbeitenTab.reduceActionsForSlave(allAllowedActions);
		} else {
			bearbeitenTab.setActions(allAllowedActions);
		}
	}

	/**
	 * Generiert die History Liste und die anderen Verbindungen neu.
	 */
	public void finishSteps(ActionModel[] allAllowedActions) {
		// External updates leave the history and its selection untouched.
		if (!activeData.isExternalUpdate()) {
			historie.clear();

			completeSteps();

			// Vorhandene Einträge wieder anzeigen
			for (int i = activeData.getStepCount() - 1; i >= 0; i--) {
				initStepForHistory( activeData.getStepAt(i).getStep(), false );
			}
			JTable table = historie.getTable();
			table.requestFocus();
			// Row 0 is the newest step.
			table.getSelectionModel().setSelectionInterval(0, 0);
		}

		configProcessingTab(allAllowedActions);

		// The text block button is switched off after every load.
		if (textBsteinBtn != null && textBsteinBtn.isEnabled()) {
			auftragsTabTextbausteinEnabled = false;
			textBsteinBtn.setEnabled(auftragsTabTextbausteinEnabled);
		}

		TicketStateData ticketState = activeData.getTicketStateData();
		int ticketId = activeData.getTicketId();
		if (ticketState.isFullEditable()) {
			// Status 100 or 101 is moved to 103 on the server, and the returned update version is
			// kept. A failure is only logged and loading continues.
			if (activeData.getCurrentStatus() == 100 || activeData.getCurrentStatus() == 101) {
				// aendern des status
				try {
					activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(ticketId, 103, 0, 0));
				} catch (Exception ex) {
					HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass()); //$NON-NLS-1$
				}
			}
			// The pending settings are applied once and then cleared.
			if (restoreProperties != null) {
				restoreSettings(restoreProperties);
				restoreProperties = null;
			}
		}

		// Tippanzeige des dialogs
		setToolTip(getInternDataHandler().getField(TBLAUF_SUBJ).getStringValue());

		// Bündelanzeige
		if (ticketState.isMasterTicket() && activeData.getNumberOfSubTickets() >= 1) {
			if (!activeData.isInternalUpdate()) {
				new LoadSlaveTickets(getStartClass(), bundleSlaves, ticketId, ticketState);
			}
		} else {
			bundleSlaves.setVisible(false);
		}
		// Verknüpfte Tickets anzeigen
		if (!activeData.isExternalUpdate()) {
			new LoadLinkedTickets(getStartClass(), linkedTickets, ticketId, ticketState);
		}
		resetState();

		// Speichern ermöglichen
		UserModelWithPermission sessionUser = getStartClass().getSessionOwner();
		// Saving is set up only when all three conditions hold.
		if (isEditableAtAll && isEditableByAuthorizedUser(ticketState) && sessionUser.hasWriteAccessToTicketsInResource(activeData.getCurrentResourceId())) {
			blockOutVetoedFields(allAllowedActions);
			setSaveButtonConfig();
		}

		// listDlg is only consulted when there is no own window. Move options are cleared when the
		// dialog has its own window or the ticket is outside the list scope.
		if (getWindowReferenz() != null || !listDlg.isInListScope(activeData)) {
			navigationAndMainButtonPanel.setMoveOptions(0, null);
		}
		navigationAndMainButtonPanel.showDefaultInfo();

		checkMessages();

		getStartClass().getMainTabPanel().noticeOpen(ticketId,this);
		addonLoad(true);
	}

	@Override
	public void updateWithTicketProcessingModel(TicketViewModel source) {
		Map<String, Boolean> editableInfo = source.getFieldEditabilityInfo();
		Set<String> keys = editableInfo.keySet();
		for (String key : keys) {
			// Keys without a matching field are skipped.
			DbFieldValues field = getFieldByCustomId(key);
			if (field != null) {
				boolean editable = editableInfo.get(key).booleanValue();
				field.setEditable(editable);
				// A field that becomes editable is also enabled. A non-editable field keeps its
				// enabled state.
				if (editable) {
					field.setEnabled(true);
				}
			}
		}
	}
}
