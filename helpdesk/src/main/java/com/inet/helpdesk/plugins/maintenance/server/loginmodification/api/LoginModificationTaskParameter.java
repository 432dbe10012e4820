package com.inet.helpdesk.plugins.maintenance.server.loginmodification.api;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;

/**
 * Parameter for the {@link LoginModificationTask}
 */
@JsonData
public class LoginModificationTaskParameter
{

  /**
   * Parameter shared by every task. The init handler uses the key existingDomain.
   */
  private LocalizedKey key;

  /**
   * One choice per domain, keyed by the upper-cased domain name.
   */
  private ArrayList<LocalizedKey> values;

  /**
   * for jsonutils
   */
  private LoginModificationTaskParameter()
  {

  }

  /**
   * Creates a new instance of {@link LoginModificationTaskParameter}
   * 
   * @param key
   * @param values
   */
  public LoginModificationTaskParameter( LocalizedKey key, ArrayList<LocalizedKey> values )
  {
    this.key = key;
    this.values = values;
  }

}
