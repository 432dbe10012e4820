/*
 * Forwards a reload request to the wrapped ProcessComp by calling updateResources; built with the
 * no-argument constructor, fireReloadEvent does nothing.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.plugins.process.client.gui.ProcessComp;

public class ProcessReloadListener
{

  private ProcessComp processComp;


  public ProcessReloadListener()
  {
    this(null);
  }


  public ProcessReloadListener(ProcessComp processComp)
  {
    this.processComp = processComp;
  }


  public void fireReloadEvent()
  {
    if ( processComp != null ) {
      processComp.updateResources();
    }
  }
}
