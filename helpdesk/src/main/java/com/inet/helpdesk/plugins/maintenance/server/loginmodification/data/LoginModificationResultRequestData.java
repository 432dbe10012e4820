package com.inet.helpdesk.plugins.maintenance.server.loginmodification.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Request data for the {@link LoginModificationTask}
 */
@JsonData
public class LoginModificationResultRequestData
{

  /**
   * key of the {@link LoginModificationTask}
   */
  private String key;

  /**
   * Passed unchanged to calcLoginModificationResult. The handler neither checks it for null nor
   * validates it.
   */
  private HashMap<String, String> params;

  /**
   * for jsonutils
   */
  private LoginModificationResultRequestData()
  {
  }

  /**
   * gets the {@link LoginModificationTask}
   * @return key
   */
  public String getKey()
  {
    return key;
  }

  /**
   * gets the parameter
   * @return parameter
   */
  public HashMap<String, String> getParams()
  {
    return params;
  }

}
