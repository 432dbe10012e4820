package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Asks the user to confirm applying or removing a process on a ticket, and vetoes the ticket
 * change unless the user answers Yes.
 */
public class ProcessChangeConfirmDialog
{

  /* Used to localize the gui strings */
  private final Msg msg;

  /**
   * @param msg the Msg object used for localization
   */
  @Inject
  public ProcessChangeConfirmDialog(Msg msg)
  {
    this.msg = msg;
  }


  /**
   * Show a confirm dialog box to ask the user if he really wants to perform
   * the change in the process, if a process is selected. If the user does no confirm the dialog
   * a TicketVetoException is thrown.
   * @param window the owing window of the dialog
   * @param prozessName the name of the process that is set to the resource field, if one is selected
   * @param ticketHasChanged a flag if the ticket data was changed
   * @throws TicketVetoException if the user did not confirm the change of the selected process
   */
  protected void showProcessChangeDialogIfNeeded(Window window, String prozessName, boolean ticketHasChanged)
      throws TicketVetoException
  {
    int result = -1;
    // A null or empty name means the process is being removed, so the removal text and title are
    // shown instead of the apply text.
    if ( prozessName != null && prozessName.length() > 0 ) {
      result = JOptionPane.showConfirmDialog( window,
                                              msg.getMsg("ProzessAnwenden", new Object[]{ prozessName }) + (ticketHasChanged?"\n"+msg.getMsg("UngespeichertWarn"):""),
                                              msg.getMsg("ProzessAnwenden_Title"),
                                              JOptionPane.YES_NO_OPTION
                                             );
    } else {
      result = JOptionPane.showConfirmDialog( window,
                                              msg.getMsg("ProzessEntfernen") + (ticketHasChanged?"\n"+msg.getMsg("UngespeichertWarn"):""),
                                              msg.getMsg("ProzessEntfernen_Title"),
                                              JOptionPane.YES_NO_OPTION
                                             );
    }
    // Closing the dialog returns CLOSED_OPTION rather than YES_OPTION, so it vetoes the change
    // just like answering No.
    if ( result != JOptionPane.YES_OPTION ) {
      throw new TicketVetoException();
    }
  }

}
