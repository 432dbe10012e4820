package com.inet.helpdesk.plugins.maintenance.server.datacare.api;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;

/**
 * Model class that declares Parameter for more information of data cares.
 */
@JsonData
public class DataCareTaskParameter
{

  private LocalizedKey key;

  private ArrayList<LocalizedKey> values;


  private DataCareTaskParameter()
  {
    // used with @JsonData
  }

  /**
   * Creates a new DataCareTaskParameter object
   * 
   * @param key The key of the parameter. It is use as label to display in the ui
   * @param values The list of keys. If these parameters represent a UI Component then all keys and values in the list
   *          and their translations should also be present in the json file
   */
  public DataCareTaskParameter( LocalizedKey key, ArrayList<LocalizedKey> values )
  {
    // The list is stored by reference, so later changes the caller makes to it show up in the
    // serialized parameter.
    this.key = key;
    this.values = values;
  }
}
