package com.inet.helpdesk.core;

import com.inet.helpdesk.DataChangeEvent;

/**
 * Listener for data change events. 
 */
public interface DataChangeListener
{

  /**
   * Method that is called on data changes.
   **/
  public void dataChanged( DataChangeEvent event );

}
