package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;

import java.util.Map;

/**
 * Data that fully describes a View.
 */
@JsonData
public class TicketViewDescription
{

  private String id;

  private TicketViewGroupDescription grouping;

  private String displayName;

  /**
   * rawDisplayName and rawDescription hold the text before substitution. Their setters are
   * independent of setDisplayName and setDescription, so changing one pair does not update the
   * other.
   */
  private String rawDisplayName;

  private String description;

  private String rawDescription;

  private boolean customView;

  /**
   * searchCommand is stored as given. It is not parsed or validated in this class.
   */
  private String searchCommand;

  /**
   * parentId only names another view by id. Nothing here resolves or verifies it.
   */
  private String parentId;

  private boolean editable;

  private String subGrouping;

  /**
   * tokenizeGroupingValues and hideSubnodeTickets have getters but no setters. Only the
   * parameterized constructors assign them, and the empty constructor leaves both false.
   */
  private boolean tokenizeGroupingValues;

  private boolean hideSubnodeTickets;

  /**
   * The creator is kept as a String rather than a GUID. The setter and constructor convert it with
   * toString, and the getter parses it back.
   */
  private String originalCreator;

  private String viewSubtype;

  private Map<String, String> subtypeProperties;

  /**
   * The empty constructor keeps this empty TicketViewGroups. Both parameterized constructors
   * overwrite it with their argument, which may be null.
   */
  private TicketViewGroups groups = new TicketViewGroups();

  /**
   * Empty constructor.
   */
  public TicketViewDescription()
  {
  }

  /**
   * Creates a new ViewDescription.
   *
   * @param id id of the View (unique!)
   * @param grouping contains the field by which a view groups
   * @param displayName the name of the view which is shown to the users
   * @param rawDisplayName the name of the view without substitutions
   * @param description a short description of the View
   * @param rawDescription the description of the view without substitutions
   * @param customView true if the view was created by a user
   * @param searchCommand contains the query to evaluate the tickets contained by the view
   * @param parentId the id of the parent view if another view is used as the base of the search
   * @param editable true if the view may be edited by the current user
   * @param groups a combination of groups that are contained, empty combination means all groups
   *          allowed
   * @param subGrouping contains additional grouping information
   * @param originalCreator the original creator of a view
   * @param tokenizeGroupingValues true if grouping values are mathematical expressions. value
   *          ranges are considered that way (with dashes)
   * @param hideSubnodeTickets true if the tickets in the sub-nodes should be hidden if groups or
   *          grouping is active
   */
  public TicketViewDescription( String id, TicketViewGroupDescription grouping, String displayName,
                                String rawDisplayName, String description, String rawDescription,
                                boolean customView, String searchCommand, String parentId,
                                boolean editable, TicketViewGroups groups, String subGrouping,
                                GUID originalCreator, boolean tokenizeGroupingValues, boolean hideSubnodeTickets )
  {
    // This constructor delegates with viewSubtype and subtypeProperties set to null, which marks
    // the view as not being a custom node.
    this( id, grouping, displayName, rawDisplayName, description, rawDescription,
          customView, searchCommand, parentId, editable, groups, subGrouping,
          originalCreator, tokenizeGroupingValues, hideSubnodeTickets, null, null );
  }

  /**
   * Constructor.
   *
   * @param id id of the View (unique!)
   * @param grouping contains the field by which a view groups
   * @param displayName the name of the view which is shown to the users
   * @param rawDisplayName the name of the view without substitutions
   * @param description a short description of the View
   * @param rawDescription the description of the view without substitutions
   * @param customView true if the view was created by a user
   * @param searchCommand contains the query to evaluate the tickets contained by the view
   * @param parentId the id of the parent view if another view is used as the base of the search
   * @param editable true if the view may be edited by the current user
   * @param groups a combination of groups that are contained, empty combination means all groups
   *          allowed
   * @param subGrouping contains additional grouping information
   * @param originalCreator the original creator of a view
   * @param tokenizeGroupingValues true if grouping values are mathematical expressions. value
   *          ranges are considered that way (with dashes)
   * @param hideSubnodeTickets true if the tickets in the sub-nodes should be hidden if groups or
   *          grouping is active
   * @param viewSubtype the type of the tree nodes (all views of one subtype are stored in one tree)
   * @param subtypeProperties the properties to this subtype
   */
  public TicketViewDescription( String id, TicketViewGroupDescription grouping, String displayName,
                                String rawDisplayName, String description, String rawDescription,
                                boolean customView, String searchCommand, String parentId,
                                boolean editable, TicketViewGroups groups, String subGrouping,
                                GUID originalCreator, boolean tokenizeGroupingValues,
                                boolean hideSubnodeTickets, String viewSubtype,
                                Map<String, String> subtypeProperties )
  {
    // Values are stored as given. There are no null checks and no check that id is unique.
    this.id = id;
    this.grouping = grouping;
    this.displayName = displayName;
    this.rawDisplayName = rawDisplayName;
    this.description = description;
    this.rawDescription = rawDescription;
    this.customView = customView;
    this.searchCommand = searchCommand;
    this.parentId = parentId;
    this.editable = editable;
    // A null groups argument replaces the default set at the field declaration.
    this.groups = groups;
    this.subGrouping = subGrouping;
    this.tokenizeGroupingValues = tokenizeGroupingValues;
    this.hideSubnodeTickets = hideSubnodeTickets;
    // A null creator stays null. Otherwise only its string form is kept.
    this.originalCreator = originalCreator != null ? originalCreator.toString() : null;
    this.viewSubtype = viewSubtype;
    // The map is kept by reference, so later changes by the caller are visible here.
    this.subtypeProperties = subtypeProperties;
  }

  /**
   * Get the grouping of this View.
   *
   * @return the groups
   */
  public TicketViewGroupDescription getGrouping()
  {
    return grouping;
  }

  /**
   * Set the grouping of this View.
   *
   * @param grouping the grouping to set
   */
  public void setGrouping( TicketViewGroupDescription grouping )
  {
    this.grouping = grouping;
  }

  /**
   * The name of the view that is shown to the user.
   *
   * @return the name of the view
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * Set the name of the view.
   *
   * @param name the new name
   */
  public void setDisplayName( String name )
  {
    this.displayName = name;
  }

  /**
   * Get the short description of this view.
   *
   * @return the description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Set the description of this View.
   *
   * @param description the description to set
   */
  public void setDescription( String description )
  {
    this.description = description;
  }

  /**
   * Get the id of the View (unique!).
   *
   * @return the id
   */
  public String getId()
  {
    return id;
  }

  /**
   * Set the id of the View.
   *
   * @param id the id to set
   */
  public void setId( String id )
  {
    // No uniqueness check is done when the id is changed.
    this.id = id;
  }

  /**
   * Get if the View was created by a user.
   *
   * @return true for custom views
   */
  public boolean isCustomView()
  {
    return customView;
  }

  /**
   * Set if the View is a custom View.
   *
   * @param customView true for custom views
   */
  public void setCustomView( boolean customView )
  {
    this.customView = customView;
  }

  /**
   * Get the search query that produced the tickets in this View.
   *
   * @return the search query
   */
  public String getSearchCommand()
  {
    return searchCommand;
  }

  /**
   * Set the search query that produced this View.
   *
   * @param searchCommand the searchCommand to set
   */
  public void setSearchCommand( String searchCommand )
  {
    this.searchCommand = searchCommand;
  }

  /**
   * The parent View id of this View for hierarchical searches.
   *
   * @return the parent id
   */
  public String getParentId()
  {
    return parentId;
  }

  /**
   * Set the parent View id of this View.
   *
   * @param parentId the parentId to set
   */
  public void setParentId( String parentId )
  {
    this.parentId = parentId;
  }

  /**
   * Get the combination of groups.
   *
   * @return the groups
   */
  public TicketViewGroups getGroups()
  {
    return groups;
  }

  /**
   * Set the combination of groups.
   *
   * @param groups the groups to set
   */
  public void setGroups( TicketViewGroups groups )
  {
    // Passing null replaces the empty default, and getGroups then returns null.
    this.groups = groups;
  }

  /**
   * Get the grouping of this view if there is one.
   *
   * @return the subGrouping
   */
  public String getSubGrouping()
  {
    return subGrouping;
  }

  /**
   * Set the subgrouping of a view.
   *
   * @param subGrouping the subGrouping to set
   */
  public void setSubGrouping( String subGrouping )
  {
    this.subGrouping = subGrouping;
  }

  /**
   * Get whether grouping values are tokenized.
   *
   * @return true if grouping values are mathematical expressions. value ranges are considered that
   *         way (with dashes)
   */
  public boolean isTokenizeGroupingValues()
  {
    return tokenizeGroupingValues;
  }

  /**
   * Get whether to hide tickets in subnodes.
   *
   * @return true if the tickets in the sub-nodes should be hidden if groups or grouping is active
   */
  public boolean isHideSubnodeTickets()
  {
    return hideSubnodeTickets;
  }

  /**
   * Get the raw description for editing.
   *
   * @return the description with substitution-tags
   */
  public String getRawDescription()
  {
    return rawDescription;
  }

  /**
   * Set the description with templated values.
   *
   * @param rawDescription the custom description to set
   */
  public void setRawDescription( String rawDescription )
  {
    this.rawDescription = rawDescription;
  }

  /**
   * Get the name without substitutions.
   *
   * @return the name as stored in the model
   */
  public String getRawDisplayName()
  {
    return rawDisplayName;
  }

  /**
   * Set the name of the view for editing.
   *
   * @param rawDisplayName the name of the view with templated values.
   */
  public void setRawDisplayName( String rawDisplayName )
  {
    this.rawDisplayName = rawDisplayName;
  }

  /**
   * Get the original creator ID of the view.
   *
   * @return the id of the user who originally created the view, or null if not set
   */
  public GUID getOriginalCreator()
  {
    // An empty stored value yields null instead of being passed to the GUID constructor.
    if( StringFunctions.isEmpty( originalCreator ) )
      return null;
    // A new GUID is built on every call, so two calls return distinct objects built from the same
    // string.
    return new GUID( originalCreator );  // NOSONAR
  }

  /**
   * Set the original creator ID of the view.
   *
   * @param originalCreator the id of the original creator, may be null
   */
  public void setOriginalCreator( GUID originalCreator )
  {
    // This uses the same conversion as the constructor. null clears the creator; otherwise only
    // the string form is stored.
    this.originalCreator = originalCreator != null ? originalCreator.toString() : null;
  }

  /**
   * Gets the subtype of this view, if it is a custom node.
   * 
   * @return the viewSubtype, or null if the node itself is not a custom node (subnodes might still
   *         be)
   */
  public String getViewSubtype()
  {
    return viewSubtype;
  }

  /**
   * Sets the type of this view if it is a custom node.
   * 
   * @param viewSubtype the viewSubtype to set
   */
  public void setViewSubtype( String viewSubtype )
  {
    this.viewSubtype = viewSubtype;
  }

  /**
   * Gets the additional properties to the subtype (if this view is the root-node of a custom
   * subtree).
   * 
   * @return the subtypeProperties, may be null for non-custom nodes and custom node without
   *         additional properties
   */
  public Map<String, String> getSubtypeProperties()
  {
    return subtypeProperties;
  }

  /**
   * Sets properties to this node that apply in this subtype of the tree.
   * 
   * @param subtypeProperties the subtypeProperties to set
   */
  public void setSubtypeProperties( Map<String, String> subtypeProperties )
  {
    // The map is stored by reference; no copy is made.
    this.subtypeProperties = subtypeProperties;
  }

}
