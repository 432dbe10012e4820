package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Dialog which shows up each time the user tries changing the process of a ticket.
 */
public class ProcessChangeConfirmDialog {
	private final Msg msg;

	/**
	 * Constructor
	 * 
	 * @param msg the message construction facility for this process
	 */
	@Inject
	public ProcessChangeConfirmDialog(Msg msg) {
		this.msg = msg;
	}

	/**
	 * A null or empty name asks about removal, and ticketHasChanged adds the unsaved-data warning.
	 * Any answer but Yes, including closing the dialog, throws TicketVetoException so the caller
	 * aborts.
	 */
	protected void showProcessChangeDialogIfNeeded(Window window, String prozessName, boolean ticketHasChanged) throws TicketVetoException {
		int result=-1;
		if(prozessName!=null && prozessName.length()>0)
		{
			result = JOptionPane.showConfirmDialog(
				window,
				msg.getMsg("ProzessAnwenden", prozessName) + (ticketHasChanged?"\n"+msg.getMsg("UngespeichertWarn"):""),
				msg.getMsg("ProzessAnwenden_Title"),
				JOptionPane.YES_NO_OPTION);
		}
		else
		{
			result = JOptionPane.showConfirmDialog(
				window,
				msg.getMsg("ProzessEntfernen") + (ticketHasChanged?"\n"+msg.getMsg("UngespeichertWarn"):""),
				msg.getMsg("ProzessEntfernen_Title"),
				JOptionPane.YES_NO_OPTION);
		}
		if(result!=JOptionPane.YES_OPTION)
			throw new TicketVetoException();
	}	
}
