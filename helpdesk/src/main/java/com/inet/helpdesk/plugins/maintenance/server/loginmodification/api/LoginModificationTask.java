package com.inet.helpdesk.plugins.maintenance.server.loginmodification.api;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationResultResponseData;

import java.util.HashMap;

/**
 * Extension point read from the ServerPluginManager. Handlers pick the first task whose getKey()
 * equals the requested key, so keys must be unique. The init handler lists tasks by ascending
 * priority, with ties ordered by title ignoring case.
 */
public interface LoginModificationTask
{
  /**
   * Returns an identifier for the task
   * 
   * @return identifier, never <code>null</code>
   */
  String getKey();

  /**
   * Returns a title for the task. Used e.g. to display an option to the user
   * 
   * @return Title of the task
   */
  String getTitle();

  /**
   * Returns a description for the task
   * 
   * @return Description of the task
   */
  String getDescription();

  /**
   * Return a priority for the task. It is used to sort the task if several are provided
   * 
   * @return priority
   */
  int getPriority();

  /**
   * Executes the login modification task. You get the parameters selected by the user.
   * 
   * @param params
   * @return Result for the client
   */
  LoginModificationResultResponseData executeLoginModification( HashMap<String, String> params ) throws ServerDataException;

  /**
   * This method does the same as {@link #executeLoginModification(HashMap)} but should not execute the modification but
   * provides only an prediction what will be changed
   * 
   * @param params contains the param
   * @return Result for the client (what will be changed)
   */
  LoginModificationResultResponseData calcLoginModificationResult( HashMap<String, String> params ) throws ServerDataException;
}
