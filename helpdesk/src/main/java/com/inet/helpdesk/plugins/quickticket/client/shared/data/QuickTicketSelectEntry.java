package com.inet.helpdesk.plugins.quickticket.client.shared.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The information to show a selectable QuickTicket in the IconSelectionField with both
 * a display name and a tool tip.
 *
 */
@JsonData
public class QuickTicketSelectEntry extends LocalizedKey
{
  /**
   * Children and details start empty and are never null. The user and group member lists stay null
   * until they are set.
   */
  private List<QuickTicketSelectEntry> children = new ArrayList<>();
  private String folderId;
  private boolean folder;
  private List<QuickTicketSelectEntryDetail> details = new ArrayList<>();

  /**
   * The sort ID is fixed at construction and has no setter.
   */
  private int sortId;

  /**
   * This is false unless setReferencedInTasks(true) is called.
   */
  private boolean referencedInTasks;

  private List<LocalizedKey> userMembers;
  private List<LocalizedKey> groupMembers;

  /**
   * Constructor
   * <p>
   * Set key, display name, folder ID and sort ID
   * 
   * @param key The ID of the QuickTicket
   * @param displayName The display name of the QuickTicket
   * @param folderId The ID of the parent folder
   * @param sortId The entry that determine the order of the entry in the selection field
   */
  public QuickTicketSelectEntry( String key, String displayName, String folderId, int sortId )
  {
    super( key, displayName );
    this.folderId = folderId;
    // An entry counts as a folder exactly when it has no parent folder ID. Any entry created
    // without a folder ID is therefore treated as a folder.
    this.folder = folderId == null;
    this.sortId = sortId;
  }

  /**
   * Get the children of this entry if it is a folder
   * 
   * @return The List of children
   */
  public List<QuickTicketSelectEntry> getChildren()
  {
    // The live list is returned. Callers add children through it, since there is no setter.
    return children;
  }

  /**
   * Determine if this element is a folder
   * 
   * @return true, If this entry is a folder
   */
  public boolean isFolder()
  {
    return folder;
  }
  
  /**
   * Add details to the tooltip 
   * @param detail The information that should be added
   */
  public void addDetail( QuickTicketSelectEntryDetail detail )
  {
    // Details are kept in the order they are added.
    details.add( detail );
  }
  
  /**
   * Get the sort ID as a determent for the order in the list
   * 
   * @return The sort ID of this entry which defines its position in the list
   */
  public int getSortId()
  {
    return sortId;
  }
  
  /**
   * Get the ID of the parent folder
   * 
   * @return The ID of the parent folder
   */
  public String getFolderId()
  {
    return folderId;
  }

  /**
   * Set that the QuickTicket is referenced in a QuickTicketTasks
   * 
   * @param referencedInTasks If true the QuickTicket is referenced in a QuickTicketTasks
   */
  public void setReferencedInTasks( boolean referencedInTasks )
  {
    this.referencedInTasks = referencedInTasks;
  }

  /**
   * Set the users which have access to this QuickTicket
   * 
   * @param userMembers A list with the users and their name which can access the QuickTicket
   */
  public void setUserMembers( List<LocalizedKey> userMembers )
  {
    this.userMembers = userMembers;
  }

  /**
   * Set the groups which have access to this QuickTicket
   * 
   * @param groupMembers A list with the members of the groups and their assigned group name which
   *          can access the QuickTicket
   */
  public void setGroupMembers( List<LocalizedKey> groupMembers )
  {
    this.groupMembers = groupMembers;
  }
}
