/*
 * Opens an e-mail window in the main tab panel for the current ticket. The FinalOperation handed
 * to openWindow then fills that window from the referenced step, according to the send type chosen
 * at construction.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.Email;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to send a step via mail.
  */
public class SendAction extends AbstractAction {

	/**
	 * The type is passed unchanged to setEmailValues, which decides how the step's content goes
	 * into the mail.
	 */
	public enum TYPE {STANDARD, FORWARD,SEND_AGAIN, ANSWER};

	private static final long serialVersionUID = 1L;
	private ReaStep referencedStep;
	private Auftragsbearbeitung sourceDlg;
	private TYPE type;
	public SendAction(ReaStep value, Auftragsbearbeitung sourceDlg, TYPE type) {
		this.referencedStep = value;
		this.sourceDlg = sourceDlg;
		this.type = type;
	}

	public void actionPerformed(ActionEvent e) {
		HelpDeskClient instance = sourceDlg.getStartClass();
		final Email email = new Email(instance, "105", sourceDlg, sourceDlg.getCurrentOrderID(), referencedStep.isHtml());
		// Filling is wrapped in a FinalOperation handed to openWindow, not done directly, so it
		// happens as part of opening the window.
		final FinalOperation after = new FinalOperation() {
			public void everythingDone() {
				sourceDlg.setEmailValues(email,false,referencedStep,type);
			}
		};
		// The tab title is "#" plus the current ticket id plus "  E-Mail", and the window key is
		// null.
		instance.getMainTabPanel().openWindow(sourceDlg.getWindowReferenz(), null, "#" + sourceDlg.getCurrentOrderID() + "  E-Mail", email, after);
	}
}
