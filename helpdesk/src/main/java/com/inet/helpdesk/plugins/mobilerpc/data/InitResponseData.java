/*
 * Carries the data sent to the client on first load: the current user, permissions, server
 * version, field display names, and lists of priorities, states, classifications and entries for
 * customers, itils, resources and categories. Each value is filled by its own setter and read back
 * by its getter, with no checks. Field information is the one value not stored as passed. Its
 * setter wraps it in FieldInformationWrapper, which reads the language and display-name map once,
 * at that moment.
 */
package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Classification;
import com.inet.helpdesk.core.model.ticket.Priority;
import com.inet.helpdesk.core.model.ticket.State;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.model.user.UserPermissionsInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data with login and other configuration information sent to the client on first load.
 */
@JsonData
public class InitResponseData
{
  /**
   * Holds the language and display-name map taken from a FieldInformation at construction, and
   * resolves display names for single fields. A later change to the source object's language is
   * not seen here.
   */
  @JsonData
  public static class FieldInformationWrapper {
    /**
     * The empty map created here is replaced in the constructor, so the field holds whatever map
     * getDisplayNames returned.
     */
    private HashMap<String,String> displayNames = new HashMap<>();
    private final String language;

    /**
     * fieldInformation must not be null, because its getters are called on it directly.
     */
    public FieldInformationWrapper( FieldInformation fieldInformation )
    {
      this.language = fieldInformation.getLanguage();
      this.displayNames = fieldInformation.getDisplayNames();
    }
    
    public String getLanguage()
    {
      return language;
    }
    
    /**
     * Returns the display name of the field, falling back to the field key or the given name itself.
     */
    public String getFieldDisplayName(String field) {
      // Lookup order is the display-name map, then the key of the Field constant with exactly that
      // name, then the input itself. For example, a name absent from the map that matches no
      // constant makes valueOf throw IllegalArgumentException, and the name is returned unchanged.
      var dName = displayNames.get( field );
      if (dName != null)
      {
        return dName;
      }
      try
      {
        Field f = Field.valueOf( field );
        return f.getKey();
      }
      catch( IllegalArgumentException e )
      {
        return field;
      }
    }
    
    /**
     * Returns the held map itself, so changes made through it alter later getFieldDisplayName
     * results.
     */
    public HashMap<String, String> getDisplayNames(){
      return displayNames;
    }
  }
  
  private User currentUser;
  private UserPermissionsInfo userPermissionsInfo;
  /**
   * Stays 0 until setServerVersion is called.
   */
  private int serverVersion;
  /**
   * the field information
   */
  private FieldInformationWrapper fieldInformation;
  private ArrayList<Priority> priorities;
  private ArrayList<State> standardStates;
  private ArrayList<Classification> classifications;

  private ArrayList<Entry> customers;
  private ArrayList<Entry> itils;
  private ArrayList<Entry> resources;
  private ArrayList<Entry> categories;

  /**
   * Builds a new wrapper on each call, replacing the previous one. A null argument causes a
   * NullPointerException inside the wrapper constructor.
   */
  public void setFieldInformation( FieldInformation fieldInformation )
  {
    this.fieldInformation = new FieldInformationWrapper(fieldInformation);
  }
  
  public FieldInformationWrapper getFieldInformation(){
    return fieldInformation;
  }

  public void setPriorities(ArrayList<Priority> priorities) {
    this.priorities = priorities;
  }

  public ArrayList<Priority> getPriorities() {
    return priorities;
  }

  public void setClassifications(ArrayList<Classification> classifications) {
    this.classifications = classifications;
  }

  public ArrayList<Classification> getClassifications() {
    return classifications;
  }

  public void setCurrentUser(User currentUser) {
    this.currentUser = currentUser;
  }

  public User getCurrentUser() {
    return currentUser;
  }

  public void setUserPermissionsInfo(UserPermissionsInfo userPermissionsInfo) {
    this.userPermissionsInfo = userPermissionsInfo;
  }

  public UserPermissionsInfo getUserPermissionsInfo() {
    return userPermissionsInfo;
  }
  
  public void setServerVersion( int serverVersion) {
    this.serverVersion = serverVersion;
  }
  
  public int getServerVersion()
  {
    return serverVersion;
  }

  public void setStateList(ArrayList<State> standardStates) {
    this.standardStates = standardStates;
  }
  
  public ArrayList<State> getStateList()
  {
    return standardStates;
  }

  public ArrayList<Entry> getCustomers()
  {
    return customers;
  }

  public void setCustomers( ArrayList<Entry> customers )
  {
    this.customers = customers;
  }

  public ArrayList<Entry> getItils()
  {
    return itils;
  }

  public void setItils( ArrayList<Entry> itils )
  {
    this.itils = itils;
  }

  public ArrayList<Entry> getResources()
  {
    return resources;
  }

  public void setResources( ArrayList<Entry> resources )
  {
    this.resources = resources;
  }

  public ArrayList<Entry> getCategories()
  {
    return categories;
  }

  public void setCategories( ArrayList<Entry> categories )
  {
    this.categories = categories;
  }
}
