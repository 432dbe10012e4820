package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * A class to hold all the data of a attached link or info.
 *
 */
@JsonData
public class AdditionalReaStepFieldDescription
{

  /**
   * The info description has a group marker that a client should render beside other data to create the visual grouping
   */
  public static final String TYPE_GROUPMARKER = "groupmarker";

  /**
   * The info description represents an external link in the ticket
   */
  public static final String TYPE_EXTERNAL_LINK = "externallink";

  /**
   * Either one of the TYPE_ constants or any other string the caller passes.
   */
  private String type;

  private Map<String, String> values;

  /**
   * Create a new instance of type {@link AdditionalReaStepFieldDescription}.
   *
   * @param type of the description
   * @param values of the description
   */
  public AdditionalReaStepFieldDescription( String type, Map<String, String> values )
  {
    this.type = type;
    // The map is stored as given, without being copied.
    this.values = values;
  }

}
