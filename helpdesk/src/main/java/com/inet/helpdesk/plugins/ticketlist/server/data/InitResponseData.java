package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Startup data for the ticket list client. Every list and map stays null until its setter runs.
 * Only viewConfig has a default.
 */
@JsonData
public class InitResponseData
{

  private UserPermissions userPermissions;

  private FieldInformation fieldInformation;

  /**
   * These lists stay null, not empty, until set. Their getters document null as "not set".
   */
  private ArrayList<Entry> priorities;

  private ArrayList<Entry> states;

  private ArrayList<Entry> itils;

  private ArrayList<Entry> classifications;

  private HashMap<Integer, String> supervisorGroups;

  /**
   * Defaults to an empty JSON object so the client gets parseable config when none is stored.
   * setViewConfig(null) removes that default.
   */
  private String viewConfig = "{}";

  /**
   * Stays null until setContextType runs.
   */
  private ContextType contextType;

  /**
   * Defaults to false until setHtmlContent runs. Its getter is named getHtmlContent, not
   * isHtmlContent.
   */
  private boolean htmlContent;

  /**
   * Set the userPermissions
   * 
   * @param userPermissions the user permissions to set
   */
  public void setUserPermissions( UserPermissions userPermissions )
  {
    this.userPermissions = userPermissions;
  }

  /**
   * Set the fieldInformation
   * 
   * @param fieldInformation the fieldInformation to set
   */
  public void setFieldInformation( FieldInformation fieldInformation )
  {
    this.fieldInformation = fieldInformation;
  }

  /**
   * @return the field information for the fields in the ticket (e.g. types, ranges)
   */
  public FieldInformation getFieldInformation()
  {
    return fieldInformation;
  }

  /**
   * @return the user permissions of the logged in user
   */
  public UserPermissions getUserPermissions()
  {
    return userPermissions;
  }

  /**
   * @param priorities the priorities to set
   */
  public void setPriorities( ArrayList<Entry> priorities )
  {
    this.priorities = priorities;
  }

  /**
   * @return the list of priorities for the current user, null if not set
   */
  public ArrayList<Entry> getPriorities()
  {
    return priorities;
  }

  /**
   * @param states the states to set
   */
  public void setStates( ArrayList<Entry> states )
  {
    this.states = states;
  }

  /**
   * @return the list of states for the current user, null if not set
   */
  public ArrayList<Entry> getStates()
  {
    return states;
  }

  /**
   * @param itils {@link #itils}
   */
  public void setItils( ArrayList<Entry> itils )
  {
    this.itils = itils;
  }

  /**
   * @return the list of itils for the current user, null if not set
   */
  public ArrayList<Entry> getItils()
  {
    return itils;
  }

  /**
   * @param classifications {@link #classifications}
   */
  public void setClassifications( ArrayList<Entry> classifications )
  {
    this.classifications = classifications;
  }

  /**
   * @return the list of classifications for the current user, null if not set
   */
  public ArrayList<Entry> getClassifications()
  {
    return classifications;
  }

  /**
   * get the views config for the current user
   * 
   * @return Return the Json string of view configs for the user
   */
  public String getViewConfig()
  {
    return viewConfig;
  }

  /**
   * Set the views config for the current user
   * 
   * @param viewConfig The Json string of view configs for the user
   */
  public void setViewConfig( String viewConfig )
  {
    this.viewConfig = viewConfig;
  }

  /**
   * Returns the Context that will be used
   * 
   * @return the Context that will be used
   */
  public ContextType getContextType()
  {
    return contextType;
  }

  /**
   * Set the Context that will be used
   * 
   * @param contextType The Context that will be used
   */
  public void setContextType( ContextType contextType )
  {
    this.contextType = contextType;
  }

  /**
   * Set the supervisorGroups that were accessible from the current user
   * 
   * @param supervisorGroups the supervisorGroups
   */
  public void setSupervisorGroups( HashMap<Integer, String> supervisorGroups )
  {
    // The map is stored as given, not copied.
    this.supervisorGroups = supervisorGroups;
  }

  /**
   * @return the supervisorGroups that were accessible from the current user
   */
  public HashMap<Integer, String> getSupervisorGroups()
  {
    return supervisorGroups;
  }

  /**
   * Set the htmlContent
   * 
   * @param htmlContent the htmlContent to set
   */
  public void setHtmlContent( boolean htmlContent )
  {
    this.htmlContent = htmlContent;
  }

  /**
   * @return return true if htmlContent is set
   */
  public boolean getHtmlContent()
  {
    return htmlContent;
  }

}
