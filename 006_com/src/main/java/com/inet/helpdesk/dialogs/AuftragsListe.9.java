package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderTreeUpdater;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;
import java.awt.Component;
import java.text.NumberFormat;
import java.util.ArrayList;
import javax.swing.AbstractButton;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;

public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {

	private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<>();
	private final OrderOverviewDialogCoordinator settings;
	private OrderTreeUpdater treeupdater;
	private JSplitPane verticalSplit;
	private JSplitPane horizontalSplit;
	private JTableImplementierung tabelle;
	private OrderDataTableModel ticketDataModel;
	private WorkFlowProcessing workFlowPanel;
	private JToggleButton[] viewButtons;
	private AuftragsPreView previewPane;
	private String[] highlightList;
	private AbstractButton itilBtn = null;
	private AbstractButton buendelnBtn, entbuendelnBtn, reaktivierenBtn, workflowBtn;
	private MenuButton quickTicketBtn;
	private JMenuItem itilAdd, itilShow, copyListSelection;
	private ArrayList<TicketProcessingModelImpl> selectedOrders;

	/**
	 * Returns null for a null list and "" for an empty one; otherwise the ticket IDs are joined
	 * with ", ", e.g. IDs 12 and 34 give "12, 34" when unformatted.
	 */
	public String getOrdersString(ArrayList<TicketProcessingModelImpl> aufs, boolean formatiert) {
		if (aufs == null) {
			return null;
		}
		if (aufs.size() == 0) {
			return "";
		}
		// With formatiert set, every ID goes through the table's number formatter, so the result
		// follows its grouping and locale.
		NumberFormat formatter = settings.getTableFormattingInfos().getNumberFormatter();
		Integer ticketID = aufs.get(0).getTicketId();
		StringBuffer buf = new StringBuffer(formatiert ? formatter.format(ticketID) : ticketID.toString());
		for (int i = 1; i < aufs.size(); i++) {
			ticketID = aufs.get(i).getTicketId();
			buf.append(", ").append(formatiert ? formatter.format(ticketID) : ticketID.toString());
		}
		return buf.toString();
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips intermediate events while the user is still dragging, so the selection is read
		// only once it settles.
		if (e.getValueIsAdjusting()) {
			return;
		}
		TicketProcessingModelImpl selectedCall = null;
		// The cast assumes the listener is only registered on DefaultListSelectionModel instances.
		DefaultListSelectionModel selmod = (DefaultListSelectionModel) e.getSource();
		if (selmod.isSelectionEmpty()) {
			settings.setCurrentTicket(new TicketProcessingModelImpl[0]);
			// Only the list of the visible view is cleared; the other view keeps its selection.
			if (settings.isTableShowing()) {
				listSelection.clear();
			}
			else {
				workFlowPanel.getSelectedTickets().clear();
			}
			addonLoad(false);
		}
		else {
			if (settings.isTableShowing()) {
				fetchSelectedOrders();
				// The preview gets a single ticket only when exactly one is selected; with several
				// it is passed null.
				if (listSelection.size() == 1) {
					selectedCall = listSelection.get(0);
				}
				selectedOrders = getSelectedTickets();
				TicketProcessingModelImpl[] newSelection = listSelection.toArray(new TicketProcessingModelImpl[listSelection.size()]);
				settings.setCurrentTicket(newSelection);
			}
			else {
				workFlowPanel.fetchSelectedWFOrders();
				if (workFlowPanel.getSelectedTickets().size() == 1) {
					selectedCall = (TicketProcessingModelImpl) workFlowPanel.getSelectedTickets().get(0);
				}
				TicketProcessingModelImpl[] newSelection = workFlowPanel.getSelectedTickets().toArray(new TicketProcessingModelImpl[workFlowPanel.getSelectedTickets().size()]);
				settings.setCurrentTicket(newSelection);
			}
			addonLoad(true);
		}
		previewPane.setCall(selectedCall, false);
	}

	private DefaultListSelectionModel tabelleSelMod;

	private void fetchSelectedOrders() {
		listSelection.clear();
		if (!tabelleSelMod.isSelectionEmpty()) {
			int min = tabelleSelMod.getMinSelectionIndex();
			int max = tabelleSelMod.getMaxSelectionIndex();
			// Walks from the lowest to the highest selected index and checks each one, because the
			// selection may have gaps.
			for (int i = min; i <= max; i++) {
				if (tabelleSelMod.isSelectedIndex(i)) {
					listSelection.add(ticketDataModel.getTicketAtRow(i));
				}
			}
		}
	}

	public ArrayList<TicketProcessingModelImpl> getSelectedTickets() {
		// Returns a shallow copy, so callers can change the list without touching the dialog's own
		// selection.
		return settings.isTableShowing() ? (ArrayList) listSelection.clone() : (ArrayList) workFlowPanel.getSelectedTickets().clone();
	}

	private synchronized void showView(boolean update) {
		try {
			// Tree structure 4 is not kept across reloads; it falls back to 0 and the first view
			// button is selected to match.
			if (settings.getTreeStructure() == 4) {
				settings.setTreeStructure(0);
				settings.setExecutionType(0);
				viewButtons[0].setSelected(true);
			}
			treeupdater.loadTree();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// The error box appears only for a user-triggered load, not for a background update.
			if (!update) JOptionPane.showMessageDialog(AuftragsListe.this, UtilFunctions.asHtmlForMessageBox(HelpDeskClient.getTranslation("msgNoDataSearchError") + ex.getMessage()), HelpDeskClient.getTranslation("msgNoDataSearchTit"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void unsuccessfulSearch() {
		JOptionPane.showMessageDialog(AuftragsListe.this, HelpDeskClient.getTranslation("msgNoDataSearch"), HelpDeskClient.getTranslation("msgNoDataSearchTit"), JOptionPane.INFORMATION_MESSAGE);
		// Requires the current tree structure to be a valid index into viewButtons.
		viewButtons[settings.getTreeStructure()].doClick();
	}

	@Override
	public String[] getHighlightList() {
		return highlightList;
	}

	/**
	 * Returns false for an empty action array.
	 */
	private static boolean isActionAvailable(int searchedActionId, ActionModel[] allowedActions) {
		boolean actionAvailable = false;
		for (ActionModel allowedAction: allowedActions) {
			if (allowedAction.getActionId() == searchedActionId) {
				actionAvailable = true;
				break;
			}
		}
		return actionAvailable;
	}

	@Override
	public void resetDialog(TicketViewModel[] selectedTickets) {
		ActionModel[] allAllowedActions = settings.getStateController().getAvailableActions();
		int buttonFlags = 1137;
		boolean itilAllowed = false;
		for (ActionModel action: allAllowedActions) {
			int status = action.getResultingStatus().getStatusId();
			// Status 400 must be checked before the ">= 300" branch, or it would set 0x200 instead
			// of 4.
			if (status == 400) {
				buttonFlags |= 4;
			} else if (status >= 300) {
				buttonFlags |= 0x200;
			} else if (action.getActionId() == -15) {
				itilAllowed = true;
			}
		}
		if (settings.getSelectedOrderCount() > 0) {
			buttonFlags |= 8;
		}
		setPossibleActions(buttonFlags);
		// The main tab's buttons are refreshed only while this dialog is the one displayed.
		if (getStartClass().getMainTabPanel().getDisplayedDialog() == this) {
			getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
		}
		
		copyListSelection.setEnabled(settings.getSelectedOrderCount() > 0);
		//if itil object could be found
		if(itilBtn != null) {
			// When tickets are replaced silently, the ITIL controls keep their previous enabled
			// state.
			if (!settings.isSilentTicketReplace()) {
				itilBtn.setEnabled(itilAllowed && (settings.getStateController().getItilLinkCount() > 0 || settings.getStateController().slavesSelected()));
				itilAdd.setEnabled(itilAllowed && settings.getStateController().slavesSelected());
				itilShow.setEnabled(itilAllowed && settings.getStateController().getItilLinkCount() > 0);
			}
		}
		workflowBtn.setEnabled(settings.getStateController().workflowsPossible());
		quickTicketBtn.setEnabled(settings.getStateController().quickticketsPossible());
		// Bundling needs the table view, action -1 and at least one selected row.
		buendelnBtn.setEnabled(settings.isTableShowing() && isActionAvailable(-1, allAllowedActions) && tabelle.getFirstSelectedRow() > -1);
		entbuendelnBtn.setEnabled(settings.isTableShowing() && isActionAvailable(-13, allAllowedActions));
		reaktivierenBtn.setEnabled(isActionAvailable(-2, allAllowedActions));
	}

	@Override
	public void finalDialogUpdate(TicketViewModel[] selectedTickets) {
	}

	private class CustomPanelAdder implements CustomizableTab {

		@Override
		public Component getCurrentComponent() {
			// Works both before and after a custom panel is shown, since verticalSplit is itself a
			// JSplitPane.
			return ((JSplitPane)horizontalSplit.getRightComponent()).getBottomComponent();
		}

		@Override
		public void displayDefaultComponent() {
			horizontalSplit.setRightComponent(verticalSplit);
		}

		@Override
		public void displayCustomComponent(Component component, boolean fillComplete) {
			Component right = horizontalSplit.getRightComponent();
			// The wrapping split is created only once; later calls just replace its bottom
			// component.
			if (right == verticalSplit) {
				JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
				split.setTopComponent(verticalSplit);
				right = split;
				horizontalSplit.setRightComponent(right);
			}
			((JSplitPane)right).setBottomComponent(component);
		}
	}

	@Override
	public TicketViewModel getCurrentTicketViewModel() {
		ArrayList<TicketProcessingModelImpl> tickets = getSelectedTickets();
		if (tickets != null && tickets.size() == 1) {
			TicketProcessingModelImpl ticket = tickets.get(0);
			// The preview's current editor text is copied into the ticket before it is returned,
			// so the caller sees unsaved edits.
			EditorText text = previewPane.getEditorContentForCall(ticket, new EditorText("", false));
			ticket.getData().setInquiryHtmlText(text.getHtml());
			ticket.getData().setInquiryText(text.getText());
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
