/*
 * Holds the attachments to add to a ticket: one map for the quick ticket itself and one map per
 * action. The factory methods replace null inputs with empty containers, so the getters and
 * isEmpty never meet null. The object is empty only when both containers are empty; a list of
 * empty maps does not count as empty.
 */
package com.inet.helpdesk.plugins.quickticket;

import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Class to store attachments that we want to add to a ticket.
 */
public class AttachmentsToAdd {
  
  private Map<String, LargeContent> qtAttachments;
  
  /**
   * One map per action; the getters return the stored containers themselves, not copies.
   */
  private List<Map<String, LargeContent>> actionAttachments;
  
  private AttachmentsToAdd(@Nonnull Map<String, LargeContent> qtAttachments, @Nonnull List<Map<String, LargeContent>> actionAttachments )
  {
    this.qtAttachments = qtAttachments;
    this.actionAttachments = actionAttachments;
  }
  
  public static AttachmentsToAdd createEmpty()
  {
    return new AttachmentsToAdd( new HashMap<>(), new ArrayList<>() );
  }
  
  public static AttachmentsToAdd create(Map<String, LargeContent> qtAttachments, List<Map<String, LargeContent>> actionAttachments )
  {
    if(qtAttachments == null)
      qtAttachments = new HashMap<>();
    if(actionAttachments == null)
      actionAttachments = new ArrayList<>();
    return new AttachmentsToAdd( qtAttachments, actionAttachments );
  }
  
  public Map<String, LargeContent> getQtAttachments()
  {
    return qtAttachments;
  }

  public List<Map<String, LargeContent>> getActionAttachments()
  {
    return actionAttachments;
  }
  
  public boolean isEmpty()
  {
    return qtAttachments.isEmpty() && actionAttachments.isEmpty();
  }
  
}
