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
import javax.swing.AbstractButton;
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

public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog,
		TicketViewModelProvider, TicketProcessingDialog, UserDataChangeListener,
		DbFieldValuesUserSearchPanelController.NewUserCreator
	{
	private static Logger								logger										= Logger.getLogger(Auftragsbearbeitung.class
																												.getName());

	private AuftragsListe								listDlg;

	private ControllerButtonPanel						navigationAndMainButtonPanel;

	private DataEditHandler								userData;

	private MenuButtonPopup								textbPopup;

	private MenuButtonPopup								itilPopup;

	private AbstractButton								itilShowBtn;

	private MenuButton									itilMain;

	private MenuButton									textBsteinBtn;

	private DbFieldValues								itilField;

	private JMenu										itilMasterItems;

	private JMenuItem									itilAdd, itilRemove, itilClear, itilShowRelated, itilShowMaster, itilPublish,
			itilRemovePublish;

	private LinkedItemsPanel							linkedTickets;

	private LinkedItemsPanel							bundleSlaves;

	private Historie									historie;

	private JTabbedPane									tab;

	private TicketUserDataTab							ticketUserDataTab;

	private NeueBearbeitungTab							bearbeitenTab;

	private Format										numberFormatter;

	private int											labelTabIndex								= -1;

	private String										currentLabelText;

	private AbstractButton								emailBtn,
														emailAlleBtn;

	private int											historieExpandState;

	private boolean										auftragsTabTextbausteinEnabled				= false;

	private boolean										subOrdersFilter								= false;

	private Properties									restoreProperties;

	private Ticketloader								loader;

	private TicketValues								activeData;

	private AbstractTicketController					controller;

	private ProcessingDataNotification					notifier;

	private Properties									initialSettings;
	private TicketProcessingAdapter						ticketViewModel;

	public void handlePopupEvent(MouseEvent e)
		{
		DefaultTableColumnModel dtcm = (DefaultTableColumnModel)historie.getTable().getColumnModel();
		int theColumn = dtcm.getColumnIndexAtX(e.getX());
		ExtendedTableColumn targetCol = (ExtendedTableColumn)dtcm.getColumn(theColumn);
		int row = historie.getRowIndexAtY(e);
		ListSelectionModel selmo = historie.getTable().getSelectionModel();
		// A right-click outside the current selection replaces it with the clicked row. A
		// right-click inside it keeps a multi-row selection, so "copy list selection" still covers
		// every selected row.
		if (!selmo.isSelectedIndex(row))
			{
			selmo.setSelectionInterval(row, row);// erstmal die geklickte Zeile auswählen
			}
		// Only columns with a model index above 2 yield a cell value; for the first three model
		// columns the copy-cell action gets null.
		Object targetObject = (targetCol.getModelIndex() > 2) ? historie.getTable().getModel()
				.getValueAt(row, targetCol.getModelIndex()) : null;
		if ((targetObject != null) && (targetCol.getCellRenderer() instanceof FormatTableCellRenderer))
			{
			targetObject = ((FormatTableCellRenderer)targetCol.getCellRenderer()).getSimpleFormattedValue(targetObject);
			}
		ArrayList<ReaStep> selectedRows = historie.getSelectedRows();
		boolean singleSelection = (selectedRows.size() == 1);
		CopyAction ca = new CopyAction(targetObject, this);
		// Copying a single cell is only offered when exactly one row is selected.
		ca.setEnabled(ca.isEnabled() && singleSelection);
		// The first selected row drives the email, edit and print items. With no selection all of
		// them are left out.
		ReaStep currentSelectedStep = selectedRows.size() > 0? selectedRows.get(0) : null;
		StringBuffer buf = new StringBuffer();
		ArrayList<ExtendedTableColumn> columns = TableColumnDefinitionData.getVisibleColumns(buf, dtcm);
		for (int i = 0; i < selectedRows.size(); i++)
			{
			ReaStep step = selectedRows.get(i);
			TableColumnDefinitionData.writeInBuffer(historie.rowDataToArray(step), columns, buf);
			}
		CopyAction caRow = new CopyAction(buf.toString(), this);
		JPopupMenu popup = new JPopupMenu();
		Object headerValue = targetCol.getHeaderValue();
		if (headerValue != null)
			{
			JMenuItem menItem = new JMenuItem(HelpDeskClient.getCombinedTranslation("CopyCell", headerValue.toString()),
					ResourceCache.getResourceImage("copy_clipboard_16.gif"));
			menItem.setEnabled(ca.isEnabled());
			menItem.addActionListener(ca);
			popup.add(menItem);
			}
		popup.add(HelpDeskClient.getMenuItem("copy_clipboard_16.gif", "CopyListSel", caRow));
		if (currentSelectedStep != null)
			{
			ActionModel aktion = currentSelectedStep.getAktion();
			if (aktion.getActionId() == -7)
				{
				popup.addSeparator();
				JMenuItem jmi = HelpDeskClient.getMenuItem("mim.png", "EmailAgain", new SendAction(currentSelectedStep, this,
						SendAction.TYPE.SEND_AGAIN));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable());
				popup.add(jmi);

				jmi = HelpDeskClient.getMenuItem("mim.png", "EmailForward", new SendAction(currentSelectedStep, this,
						SendAction.TYPE.FORWARD));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable());
				popup.add(jmi);
				}
			else if (aktion.getActionId() == -9
					|| (aktion.getActionId() == 4 && currentSelectedStep.getEmailAbsender() != null && currentSelectedStep
							.getEmailAbsender().length() > 0))
				{
				popup.addSeparator();
				if (aktion.getActionId() == 4) // email annehmen, die Absenderangaben ein wenig berichtigen
					{
					// Work on a clone so the sender and subject changes below reach only the
					// SendAction, not the step shown in the history.
					currentSelectedStep = currentSelectedStep.clone();
					// If the sender matches the "sperrlist" instance property, the answer goes to
					// the ticket user's email address instead.
					if (Email.isNotAllowed(currentSelectedStep.getEmailAbsender(),
							getStartClass().getInstanceProperty("sperrlist", "").toCharArray()))
						{
						currentSelectedStep.setEmailAbsender(userData.getField(TBLUSER_EMAIL).getStringValue().trim());
						}
					currentSelectedStep.setDescription(getInternDataHandler().getField(TBLAUF_SUBJ).getStringValue());
					}
				JMenuItem jmi = HelpDeskClient.getMenuItem(ResourceCache.getResourceImage("mim.png"),
						HelpDeskClient.getTranslation("EmailUser") + " ...", "EmailUser", new SendAction(currentSelectedStep, this,
								SendAction.TYPE.ANSWER));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable());
				popup.add(jmi);

				jmi = HelpDeskClient.getMenuItem("mim.png", "EmailForward", new SendAction(currentSelectedStep, this,
						SendAction.TYPE.FORWARD));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable());
				popup.add(jmi);
				}

			// The edit and print items share this condition. Editability is checked with text
			// changes assumed allowed, but the edit item is only added at all when the ticket text
			// is changeable.
			boolean editableAction = currentSelectedStep.isExpandable()
					&& aktionIsEditable(aktion.getActionId(), true);
			if (activeData.getTicketStateData().isTextChangeable())
				{
				JMenuItem menuItem = HelpDeskClient.getMenuItem("ticket_edit_16.gif", "EditRow", new EditStepAction(
						currentSelectedStep, this));
				menuItem.setEnabled(editableAction && singleSelection);
				popup.add(menuItem);
				}
			JMenuItem print = HelpDeskClient.getMenuItem("print_preview_16.gif", "PrintRow", new PrintStepAction(
					currentSelectedStep, this));
			print.setEnabled(editableAction && singleSelection);
			popup.add(print);
			}
		// The popup is shown later on the event thread, after the current mouse event has been
		// handled.
		SwingUtilities.invokeLater(new PopupShow(e, popup));
		}

	/**
	 * Returns the editor of whichever tab is visible, checking the history first. Returns null
	 * when neither is showing.
	 */
	private BaseEditor getEditor()
		{
		if (historie.isShowing())
			{
			BaseEditor edi = historie.getSelectedEditableEditor();
			return edi;
			}
		else if (bearbeitenTab.isShowing())
			{
			return bearbeitenTab.getEditor();
			}
		else
			{
			return null;
			}
		}

	/**
	 * ITIL item states are recomputed from the current ticket every time the popup opens. Publish
	 * and remove-publish are only updated for master types; otherwise they keep their last state.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
			if (e.getSource() == textbPopup)
				configTextBausteinPopup(textbPopup, getEditor(), getName());
			else if (e.getSource() == itilPopup)
				{
					itilMasterItems.setEnabled(activeData.getItilType().isMasterType());
					itilAdd.setEnabled(!activeData.getItilType().isMasterType());
					if (activeData.getItilType().isMasterType())
						{
						itilPublish.setEnabled(!activeData.isPublishedItilMasterTicket());
						itilRemovePublish.setEnabled(activeData.isPublishedItilMasterTicket());
						}
					// For a protected ITIL type, remove and clear also need bit 0x1000 in the
					// session owner's permissions.
					int permissions = getStartClass().getSessionOwner().getPermissions();
					itilRemove.setEnabled(!activeData.getItilType().isMasterType()
							&& activeData.getNumberOfItilRelations() > 0
							&& (!activeData.getItilType().isProtectedType() || (permissions & 0x1000) > 0));
					itilClear.setEnabled(activeData.getItilType().isMasterType()
							&& activeData.getNumberOfItilRelations() > 0
							&& (!activeData.getItilType().isProtectedType() || (permissions & 0x1000) > 0));
					itilShowMaster.setEnabled(!activeData.getItilType().isMasterType()
							&& activeData.getNumberOfAccessibleItilRelations() > 0);
					itilShowRelated.setEnabled(activeData.getNumberOfAccessibleItilRelations() > 0);
				}
		}

	public String[] getHighlightList()
		{
		return (listDlg == null) ? null : listDlg.getHighlightList();
		}

	/**
	 * The master id must be set after loading, because loading replaces activeData with a new
	 * TicketValues.
	 */
	public void loadTicket(int aufid, int bunid)
		{
		loadTicket(aufid, false);
		activeData.setMasterId(bunid);
		}

	/**
	 * Resets the dialog for a new ticket. The expand state is read before the history is cleared,
	 * and a fresh TicketValues replaces activeData.
	 */
	public void loadTicket(int idx, boolean masterTicket)
		{
		markMandatoryFields();

		historieExpandState = getHistorieExpandTypeSettings();
		historie.clear();
		subOrdersFilter = false;

		activeData = new TicketValues(new Integer(idx), masterTicket, this, getStartClass());

		loader.loadTicketData(activeData);

		ticketViewModel.reset(activeData);

		// if ActiveData.isUpdate == false(new Ticket) further settings now
		initialSettings = getCurrentSettings();
		}

	private void resetUserInfos()
		{
		// The label starts with "   #" and the formatted ticket id, followed by the owner part
		// only when an owner display name exists.
		currentLabelText = "   #" + numberFormatter.format(activeData.getTicketId());
		if (activeData.getOwnerDisplayName() != null)
			{
			currentLabelText += " " + activeData.getOwnerDisplayName() + " (" + userData.getField(TBLUSER_GEB).getStringValue()
					+ ')' + activeData.getOwnerPhoneNumber();
			}

		// labelTabIndex of -1 means there is no tab title to use, so the window title is set
		// instead. Both get the read-mode suffix when the ticket is not owned.
		if (labelTabIndex > -1)
			{
			tab.setTitleAt(labelTabIndex, currentLabelText
					+ (activeData.getTicketStateData().isTicketOwned() ? "" : HelpDeskClient
							.getTranslation("TicketOpenReadMode")));
			}
		else
			{
			getWindowReferenz().setTitle(
					currentLabelText
							+ (activeData.getTicketStateData().isTicketOwned() ? "" : HelpDeskClient
									.getTranslation("TicketOpenReadMode")));
			}
		ticketUserDataTab.setUserDisplayName(activeData.getTicketOwner());
		}

	public void loadingFailed(TicketValues errorConfig)
		{
		// Reports for a TicketValues other than the current one are ignored, so a failure from an
		// earlier load cannot close a dialog that has since loaded another ticket.
		if (activeData == errorConfig)
			{
			// An unusable ticket shows an error and closes the dialog. Otherwise the failure is
			// tolerated and the remaining tabs are loaded.
			if (!errorConfig.isUseable())
				{
				// something wrong with this dialog...
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
							{
							JOptionPane.showMessageDialog(Auftragsbearbeitung.this, HelpDeskClient.getCombinedTranslation(
									"msgTicketLoadingFailed", String.valueOf(errorConfig.getTicketId())), HelpDeskClient
									.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
							handleDialogClose(true, true);
							}
					});
				}
			else
				{
				// continue loading tabs
				controller.fireTicketSelectionChangedEvent(activeData);
				}
			}
		}

	public void initStepForHistory(ReaStep step, boolean newStep)
		{
		// The edit button depends on the action and on whether the ticket text may be changed.
		step.setEditableButton(aktionIsEditable(step.getAktion().getActionId(), activeData.getTicketStateData()
				.isTextChangeable()));
		if (canShow(step))
			{
			historie.addTopReaStep(step);
			}
		// The listener is registered even for steps that canShow hides.
		step.addActionListener(this);
		if (newStep)
			{
			// New steps go to index 0, so activeData keeps the newest step first.
			activeData.addStep(0, new StepWrapper(step, step.getAttachments() != null));
			}
		}

	private void updateTicketHistory()
		{
		logger.log(Level.INFO, "update ticket history");

		boolean attachments = false;
		// Walking from the last index to the first and adding each missing step on top leaves the
		// newest step at the top. Steps are matched by reaId only.
		for (int i = activeData.getStepCount() - 1; i >= 0; i--)
			{
			ReaStep step = activeData.getStepAt(i).getStep();

			boolean foundInList = false;
			for (int n = 0; n < historie.getReaStepCount(); n++)
				{
				ReaStep historyStep = historie.getReaStepAt(n);
				if (historyStep.getReaId() == step.getReaId())
					{
					foundInList = true;
					break;
					}
				}
			if (!foundInList)
				{
				attachments = attachments || activeData.getStepAt(i).hasAttachments();
				initStepForHistory(step, false);
				}
			}

		// If any newly added step had attachments, attachments are cleared on every step and
		// listeners are notified.
		if (attachments)
			{
			for (int i = 0; i < activeData.getStepCount(); i++)
				{
				ReaStep step = activeData.getStepAt(i).getStep();
				step.setAttachments(null);
				}
			notifier.fireDataChangeEvent(activeData);
			}
		}

	private void configProcessingTab(ActionModel[] allAllowedActions)
		{
		// A fully editable new ticket also gets the initial tab state and the settings snapshot. A
		// limited-editable ticket gets a reduced action set.
		if (activeData.getTicketStateData().isFullEditable())
			{
			bearbeitenTab.setActions(allAllowedActions);
			if (!activeData.isUpdate())
				{
				bearbeitenTab.setInitialState();
				bearbeitenTab.setPropertiesForRestore(initialSettings);
				}
			}
		else if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable())
			{
			// limited editable
			bearbeitenTab.reduceActionsForSlave(allAllowedActions);
			}
		else
			bearbeitenTab.setActions(allAllowedActions);
		}

	public void finishSteps(ActionModel[] allAllowedActions)
		{
		// On the first load (not an update) the history is rebuilt from scratch, oldest step added
		// first, and the top row is selected.
		if (!activeData.isUpdate())
			{
			historie.clear();
			completeSteps();
			for (int i = activeData.getStepCount() - 1; i >= 0; i--)
				{
				initStepForHistory(activeData.getStepAt(i).getStep(), false);
				}

			JTable table = historie.getTable();
			table.requestFocus();
			table.getSelectionModel().setSelectionInterval(0, 0);
			}

		configProcessingTab(allAllowedActions);

		// The text-module button on this tab is switched off after every load.
		if (textBsteinBtn != null && textBsteinBtn.isEnabled())
			{
			auftragsTabTextbausteinEnabled = false;
			textBsteinBtn.setEnabled(auftragsTabTextbausteinEnabled);
			}

		TicketStateData ticketState = activeData.getTicketStateData();
		int ticketId = activeData.getTicketId();

		if (ticketState.isFullEditable())
			{
			// For a fully editable ticket in status 100 or 101, the status is set to 103 and the
			// returned server version is stored. A failure is only reported, and loading
			// continues.
			if (activeData.getCurrentStatus() == 100 || activeData.getCurrentStatus() == 101)
				{
				try
					{
					activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(ticketId, 103, 0, 0));
					}
				catch (Exception ex)
					{
					HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
					}
				}

			// Restore properties are applied once, then dropped.
			if (restoreProperties != null)
				{
				restoreSettings(restoreProperties);
				restoreProperties = null;
				}
			}
		setToolTip(getInternDataHandler().getField(TBLAUF_SUBJ).getStringValue());
		// The sub-ticket panel is shown only for master tickets with at least one sub-ticket. It
		// is not reloaded on internal updates.
		if (!ticketState.isMasterTicket() || activeData.getNumberOfSubTickets() < 1)
			bundleSlaves.setVisible(false);
		else
			{
			if (!activeData.isInternalUpdate())
				{
				new LoadSlaveTickets(getStartClass(), bundleSlaves, ticketId, ticketState);
				}
			}

		// Linked tickets are loaded only on the first load.
		if (!activeData.isUpdate())
			{
			new LoadLinkedTickets(getStartClass(), linkedTickets, ticketId, ticketState);
			}

		resetState();
		UserModelWithPermission sessionUser = getStartClass().getSessionOwner();
		// Field blocking and save button setup happen only for an authorized editor with write
		// access to the ticket's current resource.
		if (isEditableByAuthorizedUser(ticketState)
				&& (sessionUser.hasWriteAccessToTicketsInResource(activeData.getCurrentResourceId())))
			{
			blockOutVetoedFields(allAllowedActions);
			setSaveButtonConfig();
			}

		// Navigation is disabled when the dialog has its own window or the ticket is outside the
		// list's scope.
		if ((getWindowReferenz() != null) || (!listDlg.isInListScope(activeData)))
			navigationAndMainButtonPanel.setMoveOptions(0, null);
		navigationAndMainButtonPanel.showDefaultInfo();
		checkMessages();
		getStartClass().getMainTabPanel().noticeOpen(ticketId, this);
		addonLoad(true);
		}

	/**
	 * Applies the field editability of the given model to the dialog fields.
	 */
	public void updateWithTicketProcessingModel(TicketViewModel source)
		{
		Map<String, Boolean> editableInfo = source.getFieldEditabilityInfo();
		Set<String> keys = editableInfo.keySet();
		for (String key : keys)
			{
			DbFieldValues field = getFieldByCustomId(key);
			if (field != null)
				{
				boolean editable = editableInfo.get(key);
				field.setEditable(editable);
				if (editable)
					{
					field.setEnabled(true);
					}
				}
			}
		}

	/**
	 * Only takes rights away. A field or button whose action id is in the allowed list keeps its
	 * current state; it is never re-enabled here.
	 */
	private void blockOutVetoedFields(ActionModel[] allAllowedActions)
		{
		boolean isDeadlineAllowed = false;
		boolean isPrioAllowed = false;
		boolean isEmailAllowed = false;
		boolean isItilAllowed = false;
		boolean isFinishAllowed = false;
		boolean isEscalatable = false;

		for (int i = 0; i < allAllowedActions.length; i++)
			{
			if (allAllowedActions[i].getActionId() == -17)
				isDeadlineAllowed = true;
			else if (allAllowedActions[i].getActionId() == 3)
				isPrioAllowed = true;
			else if (allAllowedActions[i].getActionId() == -7)
				isEmailAllowed = true;
			else if (allAllowedActions[i].getActionId() == -15)
				isItilAllowed = true;
			else if (allAllowedActions[i].getActionId() == 2)
				isFinishAllowed = true;
			else if (allAllowedActions[i].getActionId() == 8)
				isEscalatable = true;
			}
		DbFieldValues resource = getField(TBLAUF_RES);
		if (resource != null && !isEscalatable)
			resource.setEditable(false);
		DbFieldValues deadline = getField(TBLAUF_DEADL);
		if (deadline != null && !isDeadlineAllowed)
			deadline.setEditable(isDeadlineAllowed);
		DbFieldValues prio = getField(TBLAUF_PRIO);
		if (prio != null && !isPrioAllowed)
			prio.setEditable(isPrioAllowed);
		if (emailAlleBtn != null && !isEmailAllowed)
			emailAlleBtn.setEnabled(isEmailAllowed);
		if (emailBtn != null && !isEmailAllowed)
			emailBtn.setEnabled(isEmailAllowed);
		if (itilMain != null && !isItilAllowed)
			itilMain.setEnabled(isItilAllowed);

		// keep the state of the show button while the field editability changes
		boolean itilLinksAvailable = itilShowBtn.isEnabled();
		itilField.setEditable(isItilAllowed);
		itilShowBtn.setEnabled(itilLinksAvailable);

		// The ticket is finishable only when action id 2 is among the allowed actions.
		activeData.getTicketStateData().setFinishable(isFinishAllowed);
		}
	}
