package com.inet.helpdesk.dialogs;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ItilLinkIncidentToProblem;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderTreeUpdater;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.plugins.process.client.NextTaskCommand;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;
import java.awt.Component;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.swing.AbstractButton;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;

/**
 * Tabellarische Auftragsübersicht
 */
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, 
												ListSelectionListener, 
												DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {

	/** my current list selection */
	private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();

	private final OrderOverviewDialogCoordinator settings;
	private OrderTreeUpdater treeupdater;
	private JSplitPane verticalSplit;
	private JSplitPane horizontalSplit;

	private JTableImplementierung tabelle;
	private OrderDataTableModel ticketDataModel;

	/** my table selection model */
	private DefaultListSelectionModel tabelleSelMod;

	private WorkFlowProcessing workFlowPanel;

	/** List of all view buttons */
	private JToggleButton[] viewButtons;

	/** Own resource data handler */
	private DataHandler resourcenDH;
	
	private AuftragsPreView previewPane;
	private String[] highlightList;
	
	private AbstractButton itilBtn = null;
	private AbstractButton buendelnBtn, entbuendelnBtn, reaktivierenBtn, workflowBtn;
	private MenuButton quickTicketBtn;
	private JMenuItem itilAdd, itilShow, copyListSelection;
	private ArrayList<TicketProcessingModelImpl> selectedOrders;
	
	private List<PluginStepEditing> stepChangesHandler;

	/**
	 * Finishes a ticket
	 * @param tickets tickets to finish
	 * @param finishAction finish action
	 * @param editor editor
	 * @param minutes minutes
	 * @param changedMailOption changed mail option
	 */
	public void finish( final TicketProcessingModelImpl[] tickets,
						final ActionModel finishAction,
						final BaseEditor editor,
						final int minutes,
						final boolean changedMailOption) {
		try {
			LockPane.callInPool(this, new DefaultAsyncWorker<Void, Void>( HelpDeskClient.getTranslation("AuftragEnde")+"...", false, this) {

				private List<TicketProcessingModelImpl> removed = new ArrayList<TicketProcessingModelImpl>();

				@Override
				public Void call() throws Exception {
					// Read once before the loop. It decides whether each ticket goes through
					// doChange or doWfChange, and whether the workflow confirmation is asked.
					boolean normalOrder = tabelle.isShowing();

					Timestamp von, bis;
					if (minutes>0) {
						// minutes is an int multiplied by a long literal, so the product is
						// computed in long and cannot overflow int. For example, 30 minutes gives
						// a start 1,800,000 ms before now. With zero or negative minutes, both von
						// and bis stay null and no time is booked.
						von = new Timestamp( System.currentTimeMillis()-minutes*60000l );
						bis = new Timestamp( System.currentTimeMillis() );
					} else
						bis = von = null;

					if (editor!=null) {
						// notify the plugins about the current editor
						for (PluginStepEditing handler:stepChangesHandler) {
							handler.stepCreation(editor, false);
						}
					}
					
					// Stops at the next ticket once cancelled. Tickets already finished are in
					// removed, so onCancel still takes them off the list.
					for (int i=0;i<tickets.length && !isCancelled();i++) {
						TicketProcessingModelImpl ticket = tickets[i];
						if (ticket==null)
							continue;

						Auftragsbearbeitung auftragsDlg = getStartClass().getMainTabPanel().getOrderDialog( ticket.getTicketId() );
						if (auftragsDlg!=null)
							auftragsDlg.closeSubWindow(false, getStartClass().getMainTabPanel().getTicketReferences( ticket.getTicketId() ) );

						// Only a ticket whose own id equals its workflow id gets this question.
						// Any answer other than YES, including closing the dialog, skips the
						// ticket.
						if (normalOrder && ticket.getTicketId().equals( ticket.getData().getWorkFlowId() )) {
							if (0!=JOptionPane.showConfirmDialog( AuftragsListe.this, HelpDeskClient.getTranslation("msgWfFinish"), "#"+ticket.getTicketId()+"  "+HelpDeskClient.getTranslation("AuftragEnde"), JOptionPane.YES_NO_OPTION))
								continue;
						}

						// Holds the lock on the handler list while the step is built and applied,
						// so this block does not interleave with other code that synchronizes on
						// the same list.
						synchronized( stepChangesHandler ) {
							String text = editor==null ? "" : editor.getText();
							boolean html = editor==null ? false : editor.isHtml();

							// The resource is only looked up when time is booked. Its key goes
							// into the step, otherwise 0 is passed.
							DataObject resourceDao = minutes>0 ? resourcenDH.getDao( ticket.getResource().getResourceId() ) : null;

							ReaStep step = new ReaStep( getStartClass(), null, -1, null, text, html, false, false, finishAction, resourceDao, von, bis, null, null, null, null, null, resourceDao!=null ? resourceDao.key : 0, null );

							// Without a ticket owner the lump sum is null. Otherwise it is taken
							// from the second entry of the owner's lump sum for the step's action.
							Object[] pausch = ticket.getTicketOwner()==null ?
									new Object[] { UtilFunctions.WAHR, null } :
									getStartClass().getAktionsPauschale( step.getAktion(), ticket.getTicketOwner().getUsrId(), null );

							step.setLumpSum( pausch[1] );
							
							if (normalOrder) {
								// 16 when the mail option was changed, otherwise 4. It becomes 0
								// below for tickets that belong to a different ticket's workflow.
								int autoMailTyp = changedMailOption ? 16 : 4;

								// no mail for tickets that are part of another ticket's workflow
								if (ticket.getData().getWorkFlowId().intValue()!=0) {
									if (!Objects.equals( ticket.getTicketId(), ticket.getData().getWorkFlowId() ))
										autoMailTyp = 0;
								}

								doChange( step, ticket, ticket.getTicketId(), finishAction.getResultingStatus().getStatusId(), 0, autoMailTyp, this, stepChangesHandler );
							}
							else
								doWfChange( step, ticket, this );

							// Only tickets that reached doChange or doWfChange are recorded.
							// Skipped or null entries stay in the list.
							removed.add(ticket);
						}
					}

					return null;
				}

				@Override
				public void onSuccess(Void t) {
					// Runs after the worker, removes each finished ticket with its resulting
					// status, then refreshes the tree once.
					for (int i=0;i<removed.size();i++) {
						TicketProcessingModelImpl ticket = removed.get( i );
						removeTicketFromList( ticket, ticket.getTicketId(), finishAction.getResultingStatus().getStatusId() );
					}
					refreshTree();
				}

				@Override
				public void onFailure(Throwable caught) {
					HelpDeskClient.stacktraceOut( caught, "Auftragsbearbeitung", getStartClass() );
				}

				@Override
				public void onCancel() {
					// Same cleanup as on success, so tickets finished before the cancel do not
					// remain listed.
					for (int i=0;i<removed.size();i++) {
						TicketProcessingModelImpl ticket = removed.get( i );
						removeTicketFromList( ticket, ticket.getTicketId(), finishAction.getResultingStatus().getStatusId() );
					}
					refreshTree();
				}

			} );
		} catch( Exception ex ) {
			HelpDeskClient.stacktraceOut(ex, "Loading Ticket infos", getStartClass());
		}
	}


	/**
	 * Finishes the selected tickets
	 * @param supressEndBox if true, no end box is opened
	 */
	private void finishOrders(boolean supressEndBox) {
		ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
		// Nothing is finished when there is no selection or the mandatory field check returns -1.
		if (aufs != null && ensureMandatoryFieldsSet(aufs)!=-1)
			executeFinish(aufs, supressEndBox);
	}


	/**
	 * Deletes the selected tickets
	 * @param normalOrders true, if normal tickets should be deleted
	 */
	private void deleteOrders(boolean normalOrders) {
		ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
		if (aufs==null)
			return;

		executeDeleteWithTicketOwnerCheck( aufs, normalOrders );
	}


	/**
	 * Shows ITIL tickets for given master
	 * @param masterID the master ID
	 */
	protected void showItilOrders(int masterID) {
		// view 2 is the ITIL view
		if (settings.getTreeStructure()!=2)
			viewButtons[2].setSelected(true);
		// The condition is "YYY", then true or false, then a space. It is true with privilege 4096
		// or read access for everything. The text parameter has the form sessionId;masterId.
		settings.setSearchWhereCondition("YYY"+(getStartClass().hasPrivilege(4096)||settings.readAccessForEverything())+' ');
		settings.setTextSearchParameter(getStartClass().getSessionID()+";"+masterID);
		settings.setTreeStructure(2);
		showView(false);
	}


	/**
	 * Opens ITIL tickets list for selected tickets
	 */
	private void showItil() {
		// Only the first selected ticket is used. A master shows its own ITIL list; otherwise its
		// master is looked up and -1 means no accessible master.
		TicketProcessingModelImpl auf = getSelectedTickets().get( 0 );
		ItilModel itil = auf.getItilData().getItilType();
		if (itil.isMasterType()) {
			showItilOrders( auf.getTicketId() );
		} else
		{
			int id = getStartClass().checkMasterAccess( auf.getTicketId(), settings.readAccessForEverything() );

			if (id!=-1)
				showItilOrders( id );
			else
				JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgNoData"), "Access - Problem", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Adds selected tickets to a master (which might be existing)
	 */
	private void addSelectedTicketsToMaster() {
		ArrayList<TicketProcessingModelImpl> auftraege = getSelectedTickets();

		// The current master is only looked up for a single selection. Otherwise it stays -1, so
		// any chosen master counts as a change.
		int itilMasterID = -1;
		if (auftraege.size()==1)
			itilMasterID = getStartClass().checkMasterAccess( auftraege.get( 0 ).getTicketId(), true );

		ItilLinkIncidentToProblem ilitp = new ItilLinkIncidentToProblem( getStartClass(), this, itilMasterID );
		if (ilitp.okOption()) {
			int newValue = ilitp.selectionValue();
			// Links are only written when the chosen master differs. A failure on one ticket is
			// reported and the loop goes on with the rest.
			if (itilMasterID!=newValue) {
				for (int i=0;i<auftraege.size();i++) {
					try {
						getStartClass().linkIncidentToProblem( newValue, auftraege.get( i ).getTicketId() );
					} catch( Exception er ) {
						HelpDeskClient.stacktraceOut( er, "AuftragsListe", getStartClass() );
					}
				}
				// The reload that follows only replaces ticket data instead of rebuilding the
				// list.
				settings.setSilentTicketReplace( true ); // braucht nur zu updaten
				prepareLoadList();
			}
		}
	}
	
	
	/**
	 * Returns a string containing all ticket IDs of the given list
	 * @param aufs the list of tickets
	 * @param formatiert if true, format with the number formatter of this class
	 * @return all ticket IDs, separated by comma
	 */
	public String getOrdersString( ArrayList<TicketProcessingModelImpl> aufs, boolean formatiert ) {
		if (aufs==null)
			return null;

		// An empty list gives "" while null gives null. Ids 12 and 345 give "12, 345".
		if (aufs.size()==0)
			return "";

		NumberFormat formatter = settings.getTableFormattingInfos().getNumberFormatter();
		Integer ticketID = aufs.get( 0 ).getTicketId();
		StringBuffer buf = new StringBuffer( formatiert ? formatter.format( ticketID ) : ticketID.toString() );
		for (int i=1;i<aufs.size();i++) {
			ticketID = aufs.get( i ).getTicketId();
			buf.append( ", ").append( formatiert ? formatter.format( ticketID ) : ticketID.toString() );
		}

		return buf.toString();
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Ignores intermediate events while the selection is still being dragged.
		if (e.getValueIsAdjusting()) return;
		
		TicketProcessingModelImpl selectedCall = null;
		DefaultListSelectionModel selmod = (DefaultListSelectionModel)e.getSource();
		if(!selmod.isSelectionEmpty()) {
			
			if(settings.isTableShowing()) {
				fetchSelectedOrders();
			
				//Nur bei einer selektierte Aufgabe, sonst leer lassen
				if(listSelection.size()==1) selectedCall = (TicketProcessingModelImpl)listSelection.get(0);
				selectedOrders = getSelectedTickets();
				TicketProcessingModelImpl[] newSelection = (TicketProcessingModelImpl[])listSelection.toArray(new TicketProcessingModelImpl[listSelection.size()]);
				settings.setCurrentTicket(newSelection);
				
			} else {
				workFlowPanel.fetchSelectedWFOrders();
				if(workFlowPanel.getSelectedTickets().size()==1)
					selectedCall = (TicketProcessingModelImpl)workFlowPanel.getSelectedTickets().get(0);
				TicketProcessingModelImpl[] newSelection = (TicketProcessingModelImpl[])workFlowPanel.getSelectedTickets().toArray(new TicketProcessingModelImpl[workFlowPanel.getSelectedTickets().size()]);
				settings.setCurrentTicket(newSelection);
			}
		
			addonLoad(true);
		} else {
			settings.setCurrentTicket(new TicketProcessingModelImpl[0]);
			
			//Selection aufraeumen
			if(settings.isTableShowing()) {
				listSelection.clear();
			} else {
				workFlowPanel.getSelectedTickets().clear();
			}
			
			addonLoad(false);
		}
			
		
		previewPane.setCall(selectedCall, false);
	}


	/**
	 * Finds all selected orders
	 */
	private void fetchSelectedOrders() {
		listSelection.clear();

		if(!tabelleSelMod.isSelectionEmpty()) {
			final int min = tabelleSelMod.getMinSelectionIndex();
			final int max = tabelleSelMod.getMaxSelectionIndex();

			// Every index from min to max is tested because the selection can have gaps. Tickets
			// are collected in row order.
			for(int i=min;i<=max;i++) {
				if(tabelleSelMod.isSelectedIndex(i)) {
					listSelection.add(ticketDataModel.getTicketAtRow(i));
				}
			}
		}
	}

	
	/**
	 * @return the list of selected tickets.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<TicketProcessingModelImpl> getSelectedTickets() {
		// Returns a shallow copy, so callers may remove entries without changing the stored
		// selection.
		if (settings.isTableShowing())
			return (ArrayList)listSelection.clone();
		
		return (ArrayList)workFlowPanel.getSelectedTickets().clone();
	}

	
	/**
	 * Shows the ticket view with the current parameters
	 * @param update if true, only an update
	 */
	private synchronized void showView(boolean update) {
		try
		{
			// switch from view 4 back to view 0
			if (settings.getTreeStructure()==4) {
				settings.setTreeStructure( 0 );
				settings.setExecutionType(0);
				viewButtons[0].setSelected( true );
			}
			
			treeupdater.loadTree();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Errors during an update are only printed; a message box appears only for a full
			// load.
			if (!update)
				JOptionPane.showMessageDialog(this, UtilFunctions.asHtmlForMessageBox( HelpDeskClient.getTranslation("msgNoDataSearchError")+ex.getMessage()), HelpDeskClient.getTranslation("msgNoDataSearchTit"), JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	
	/**
	 * shows an error on unsuccessful search
	 */
	public void unsuccessfulSearch() {
		JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgNoDataSearch"), HelpDeskClient.getTranslation("msgNoDataSearchTit"), JOptionPane.INFORMATION_MESSAGE);
		// The tree structure value is used as the button index, so it must lie within viewButtons.
		// Clicking it reloads the current view.
		viewButtons[settings.getTreeStructure()].doClick();
	}

	
	@Override
	public String[] getHighlightList() {
		return highlightList;
	}
	
	
	/**
	 * @param searchedActionId searched action it
	 * @param allowedActions array of allowed actions
	 * @return true falls die Aktion unter den zulaessigen in actions enthalten ist
	 */
	private static boolean isActionAvailable(int searchedActionId, ActionModel[] allowedActions) {
		for (ActionModel allowedAction:allowedActions) {
			if (allowedAction.getActionId()==searchedActionId)
				return true;
		}

		return false;
	}


	/**
	 * Resets the dialog with the selected tickets
	 * @param tickets the selected tickets
	 */
	@Override
	public void resetDialog(TicketViewModel[] tickets) {
		ActionModel[] allAllowedActions = settings.getStateController().getAvailableActions();

		// 1136 is 0x470, so bits 16, 32, 64 and 1024 are always set. The loop and checks below add
		// 4, 0x200, 1 and 8.
		int buttonFlags = 1136;

		boolean itilAllowed = false;

		for (ActionModel action:allAllowedActions) {
			int status = action.getResultingStatus().getStatusId();

			// The chain is exclusive. An action with a deleted status, or with status 300 or above
			// that is not a NextTaskCommand, never enables ITIL even with id -15.
			if (Status.isDeletedStatus(status))
				buttonFlags |= 4;
			else
				if (status>=300 && !(action instanceof NextTaskCommand))
					buttonFlags |= 0x200;
				else
					if (action.getActionId()==-15)
						itilAllowed = true;
		}

		if (getStartClass().checkAktionAccess( 4 ))
			buttonFlags |= 1;
		
		if(settings.getSelectedOrderCount() > 0) {
			buttonFlags |= 8;
		}

		setPossibleActions( buttonFlags );

		// The main tab buttons are only updated while this dialog is the one displayed.
		if (getStartClass().getMainTabPanel().getDisplayedDialog()==this)
			getStartClass().getMainTabPanel().setButtonState( getPossibleActions() );

		copyListSelection.setEnabled( settings.getSelectedOrderCount()>0 );
		
		// ITIL controls keep their state during a silent ticket replace.
		if (itilBtn!=null && !settings.isSilentTicketReplace()) {
			itilBtn.setEnabled( itilAllowed && (settings.getStateController().getItilLinkCount()>0|| settings.getStateController().slavesSelected()) );
			itilAdd.setEnabled( itilAllowed && settings.getStateController().slavesSelected() );
			itilShow.setEnabled( itilAllowed && settings.getStateController().getItilLinkCount()>0 );
		}

		workflowBtn.setEnabled( settings.getStateController().workflowsPossible() );
		quickTicketBtn.setEnabled( settings.getStateController().quickticketsPossible() && settings.isTableShowing() );

		// The row check comes before selectedTicketsAsSlaveAreNotInWF, which reads the first
		// selected row. Short-circuiting keeps it from running with no selection.
		buendelnBtn.setEnabled( settings.isTableShowing() && isActionAvailable( -1, allAllowedActions ) && tabelle.getFirstSelectedRow()>-1 && selectedTicketsAsSlaveAreNotInWF() );
		entbuendelnBtn.setEnabled( settings.isTableShowing() && isActionAvailable( -13, allAllowedActions ) );

		reaktivierenBtn.setEnabled( isActionAvailable( -2, allAllowedActions ) );
	}
	
	private boolean selectedTicketsAsSlaveAreNotInWF() {
		// The first selected row is treated as the master. Any other selected ticket with a
		// workflow id above 0 blocks bundling.
		TicketProcessingModelImpl master = ticketDataModel.getTicketAtRow( tabelle.getFirstSelectedRow() );
		ArrayList<TicketProcessingModelImpl> slaves = getSelectedTickets();
		slaves.remove( master );
		
		for (TicketProcessingModelImpl slave:slaves)
			if (slave.getData().getWorkFlowId()!=null && slave.getData().getWorkFlowId().intValue()>0)
				return false;
		
		return true;
	}


	/**
	 * Updates the dialog
	 * @param tickets all selected tickets
	 */
	@Override
	public void finalDialogUpdate(TicketViewModel[] tickets) {

	}


	private class CustomPanelAdder implements CustomizableTab {

		@Override
		public Component getCurrentComponent() {
			// Also works in the default state, since verticalSplit is a JSplitPane itself; its
			// bottom is returned then.
			return ((JSplitPane)horizontalSplit.getRightComponent()).getBottomComponent();
		}

		@Override
		public void displayDefaultComponent() {
			horizontalSplit.setRightComponent( verticalSplit );
		}

		@Override
		public void displayCustomComponent(Component component, boolean fillComplete) {
			// On the first custom panel, verticalSplit is wrapped as the top of a new vertical
			// split. Later calls only replace the bottom, and displayDefaultComponent drops the
			// wrapper again.
			Component right = horizontalSplit.getRightComponent();
			if (right==verticalSplit) {
				JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
				split.setTopComponent( verticalSplit );
				right = split;
				horizontalSplit.setRightComponent( right );
			}

			((JSplitPane)right).setBottomComponent( component );
		}

	}


	@Override
	public TicketViewModel getCurrentTicketViewModel() {
		ArrayList<TicketProcessingModelImpl> tickets = getSelectedTickets();
		// Only a single selection yields a model. The preview's editor text is copied into the
		// ticket's inquiry fields before it is returned.
		if (tickets!=null && tickets.size()==1) {
			TicketProcessingModelImpl ticket = tickets.get( 0 );
			EditorText text = previewPane.getEditorContentForCall( ticket, new EditorText("", false) );
			ticket.getData().setInquiryHtmlText( text.getHtml() );
			ticket.getData().setInquiryText( text.getText() );
			return ticket;
		}

		return null;
	}


	@Override
	public boolean commit(boolean fireEvent) {
		return false;
	}


	@Override
	public boolean isChanged() {
		return false;
	}


	@Override
	public void resetToSaved() {
	}

}
