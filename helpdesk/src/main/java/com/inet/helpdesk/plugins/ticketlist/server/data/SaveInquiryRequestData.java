package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.remote.gui.angular.AttachmentDescription;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data class for Inquiry creation
 */
@JsonData
public class SaveInquiryRequestData
{

  /**
   * String keys map to string values. The map stays null when the client sends none.
   */
  private HashMap<String, String> values;

  /**
   * Stays null when omitted. Nothing here checks it against the keys of values.
   */
  private ArrayList<String> htmlFields;

  private AttachmentDescription[] attachments;

  /**
   * Defaults to false when omitted, so the ticket is not committed directly unless the client
   * asks.
   */
  private boolean dispatch;

  /**
   * action and context stay null when omitted. Nothing here supplies a default.
   */
  private ActionType action;

  private ContextType context;

  /**
   * @return {@link #values}
   */
  public HashMap<String, String> getValues()
  {
    return values;
  }

  /**
   * @param values {@link #values}
   */
  public void setValues( HashMap<String, String> values )
  {
    this.values = values;
  }

  /**
   * @return {@link #attachments}
   */
  public AttachmentDescription[] getAttachments()
  {
    return attachments;
  }

  /**
   * @param attachments {@link #attachments}
   */
  public void setAttachments( AttachmentDescription[] attachments )
  {
    this.attachments = attachments;
  }

  /**
   * @return {@link #htmlFields}
   */
  public ArrayList<String> getHtmlFields()
  {
    return htmlFields;
  }

  /**
   * @param htmlFields {@link #htmlFields}
   */
  public void setHtmlFields( ArrayList<String> htmlFields )
  {
    this.htmlFields = htmlFields;
  }

  /**
   * Returns whether the ticket should be directly commited
   * 
   * @return whether the ticket should be directly commited
   */
  public boolean shouldDispatch()
  {
    // Named shouldDispatch rather than isDispatch, so bean-style tools do not see it as the getter
    // for dispatch.
    return dispatch;
  }

  /**
   * Set whether the ticket should be directly commited
   * 
   * @param dispatch whether the ticket should be directly commited
   */
  public void setDispatch( boolean dispatch )
  {
    this.dispatch = dispatch;
  }

  /**
   * Set the ActionType of the Inquiry
   * 
   * @param action the Type of the Inquiry
   */
  public void setAction( ActionType action )
  {
    this.action = action;
  }

  /**
   * Returns the ActionType of the Inquiry
   * 
   * @return the ActionType of the Inquiry
   */
  public ActionType getAction()
  {
    return action;
  }

  /**
   * Returns the {@link ContextType}
   * 
   * @return the {@link ContextType}
   */
  public ContextType getContext()
  {
    return context;
  }

  /**
   * Set the {@link ContextType}
   * 
   * @param context the {@link ContextType}
   */
  public void setContext( ContextType context )
  {
    this.context = context;
  }

}
