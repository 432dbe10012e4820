package com.inet.helpdesk.plugins.quickticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * JSON-serialized description of one action: its id, fields, optional step text and extension
 * arguments. Getters return defaults when the deserialized data lacks a value.
 */
@JsonData
public class ApplicableActionDataPersistenceUnit
{

  /**
   * hidden constructor for serialization
   */
  private ApplicableActionDataPersistenceUnit()
  {
    super();
    //only serialization
  }

  /**
   * @param uniqueID
   * @param fields
   * @param stepText
   * @param extArgs
   */
  public ApplicableActionDataPersistenceUnit( String uniqueID,
                                              HashMap<String, String> fields,
                                              @Nullable ReaStepTextVO stepText,
                                              HashMap<String, String> extArgs )
  {
    super();
    this.uniqueID = uniqueID;
    this.fields = fields;
    this.stepText = stepText;
    this.extArgs = extArgs;
  }

  /**
   * The unique id of the action
   */
  private String uniqueID;

  /**
   * The fields that are to be executed with the action
   */
  private HashMap<String, String> fields;

  /**
   * The reastep text that is to be added with the action
   */
  private ReaStepTextVO stepText;

  /**
   * The extension arguments that are to be used with the action
   */
  private HashMap<String, String> extArgs;

  /**
   * @return the uniqueID
   */
  public String getUniqueID()
  {
    // A missing id reads as an empty string, never as null.
    return uniqueID == null ? "" : uniqueID;
  }

  /**
   * @return the fields
   */
  public HashMap<String, String> getFields()
  {
    // When fields are missing, a new empty map is returned on each call, so changes to it are not
    // kept in this unit.
    return fields == null ? new HashMap<>() : fields;
  }

  /**
   * @return the reaStepText
   */
  public @Nullable ReaStepTextVO getReaStepText()
  {
    // Unlike the other getters, this can return null when the action adds no step text.
    return stepText;
  }

  /**
   * @return the extArgs
   */
  public HashMap<String, String> getExtArgs()
  {
    return extArgs == null ? new HashMap<>() : extArgs;
  }

}
