package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.auftrag.ReaStep;

/**
 * Immutable pair of a step and a flag for whether it has attachments; both are set once in the
 * constructor and only read back.
 */
public class StepWrapper {
  private final ReaStep reaStep;
  private final boolean attachments;

  public StepWrapper(ReaStep reaStep, boolean attachments) {
    this.reaStep = reaStep;
    this.attachments = attachments;
  }
  
  public ReaStep getStep(){
    return reaStep;
  }
  
  public boolean hasAttachments(){
    return attachments;
  }
}
