package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.TicketReadStatusManager;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.UtilityFunctions;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

/**
 * Action to put a ticket dialog into a new window.
  */
public class OpenTicketsInNewWindow extends AbstractAction {
	private final AuftragsListe ticketListDialog;
	private final HelpDeskClient client;
	public OpenTicketsInNewWindow(AuftragsListe d,HelpDeskClient client) {
		super(HelpDeskClient.getTranslation("neuFenster"));
		this.ticketListDialog = d;
		this.client = client;
		// Enabled state is decided once, from the selection at construction time, and is not
		// updated here.
		setEnabled(d.getSelectedTickets().size() > 0);
	}

	public void actionPerformed(ActionEvent e) {
		ArrayList<TicketProcessingModelImpl> auftraege = ticketListDialog.getSelectedTickets();
		// A null selection does nothing.
		if(auftraege == null)
			return;
		for(int i=0;i<auftraege.size();i++){
			TicketProcessingModelImpl auftrag = auftraege.get(i);
			// This key must be the same in showWindow and openWindow, or a ticket already open
			// would get a second window.
			final String orderKey = "101_" + auftrag.getTicketId();
			if(client.getMainTabPanel().showWindow(orderKey))//wenn bereits vorhanden, nur anzeigen
				continue;
			//... sonst erstelle Auftrag und rufe Load auf
			final Auftragsbearbeitung auftragsPanel = new Auftragsbearbeitung(null, client, "101");
			auftragsPanel.setListDlg(ticketListDialog);
			final UserModel ticketOwner = auftrag.getTicketOwner();
			final int ticketToLoad = auftrag.getTicketId();

			//Operation to execute after ticketprocessing gets Visible...
			final FinalOperation after = new FinalOperation() {
				public void everythingDone() {
					//load the ticket into the dialog
					auftragsPanel.loadTicket(ticketToLoad, true);
					auftragsPanel.dialogActionImpl(0);
				}
			};

			//todoAfter executed after User has clicked yes/no about reading mails if there were some unanswered
			final FinalOperation todoAfter = new FinalOperation() {
				public void everythingDone() {
					client.getMainTabPanel().openWindow(ticketListDialog.getWindowReferenz(),
						orderKey, "#" + auftrag.getTicketId() + ' '
						+ UtilityFunctions.getDisplayNameFor(ticketOwner.getUsername(), ticketOwner.getSurname(), ticketOwner.getFirstname()),
						auftragsPanel, after);
				}
			};

			//execution of this constructor returns immediately.
			new TicketReadStatusManager(ticketListDialog, client, auftrag,todoAfter);
		}
	}
}
