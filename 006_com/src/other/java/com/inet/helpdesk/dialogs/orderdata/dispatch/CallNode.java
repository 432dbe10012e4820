/*
 * Represents one ticket entry in the calls tree: ticket id, its user, a version, the lock session
 * and name, attachment and unsaved flags and the inquiry date. CallsTreeCellRenderer reads the
 * attachment flag and lock session to pick an icon, and toString builds the node's label from the
 * user's display name and the inquiry date formatted by the renderer passed in.
 */
package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import java.sql.Timestamp;

public class CallNode {

  private final int ticket;

  private final FormatTableCellRenderer dateRenderer;
  
  private int version;
  
  private UserModel user;
  
  /**
   * Stays -1 until setLocker stores another session; CallsTreeCellRenderer picks its OPEN_ icon
   * variants for any value other than -1.
   */
  private int lockerSession = -1;
  
  private String locker = null;
  
  private boolean newUnsavedCall;
  
  private boolean attachments = false;
  
  /**
   * Null until setInquiryDate; toString passes it to the date renderer as it is.
   */
  private Timestamp inquiryDate;
  

  /**
   * STANDARD CONSTRUCTOR
   *
   * @param dateRenderer The date formating to use
   */
  public CallNode(int ticket, UserModel user, boolean newUnsafedCall, FormatTableCellRenderer dateRenderer) {
    this.ticket = ticket;
    this.dateRenderer = dateRenderer;
    this.user = user;
    this.newUnsavedCall = newUnsafedCall;
  }

  public void setUser(UserModel user) {
    this.user = user;
  }

  public UserModel getUser() {
    return user;
  }

  public int getTicketId() {
    return ticket;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }
  
  public String getLockerName() {
    return locker;
  }
  
  public int getLockerSession() {
    return lockerSession;
  }

  public void setLocker(int lockerSession, String locker) {
    this.lockerSession = lockerSession;
    this.locker = locker;
  }

  public boolean isNewUnsavedCall() {
    return newUnsavedCall;
  }

  public void setNewUnsavedCall(boolean newUnsavedCall) {
    this.newUnsavedCall = newUnsavedCall;
  }

  public boolean hasAttachments() {
    return attachments;
  }

  public void setAttachments(boolean attachments) {
    this.attachments = attachments;
  }
  
  @Override
  public String toString() {
    // a display name starting with <html> gets its special signs converted
    String displayName = (user == null ? "" : UtilityFunctions.getDisplayNameFor(user.getUsername(), user.getSurname(), user.getFirstname()));
    // The prefix test ignores case, but the whole name, prefix included, is passed to
    // convertNonHtmlSigns and a lower-case <html> is then put in front of the result.
    if (displayName.toLowerCase().startsWith("<html>")) {
      StringBuilder buf = new StringBuilder();
      UtilFunctions.convertNonHtmlSigns(displayName, buf);
      displayName = "<html>" + buf.toString();
    }
    // The label reads "<name>  (<date>)" with two spaces; a null user leaves only the bracketed
    // date.
    return displayName + "  (" + dateRenderer.getFormatedValue(inquiryDate) + ')';
  }

  public Timestamp getInquiryDate() {
    return inquiryDate;
  }

  public void setInquiryDate(Timestamp inquiryDate) {
    this.inquiryDate = inquiryDate;
  }
}
