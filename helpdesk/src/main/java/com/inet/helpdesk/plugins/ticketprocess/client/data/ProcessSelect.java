package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Overview about a process and other additional information needed by the client.
 *
 */
@JsonData
public class ProcessSelect
{

  private GUID id;

  private ProcessDetailsDescription process;

  /**
   * Passed separately from the process, so it can differ from the flag inside process. Nothing
   * here keeps the two in sync.
   */
  private boolean canBeChangedWhenActive;

  /**
   * Used only by JSON deserialization.
   */
  private ProcessSelect()
  {
    // json constructor
  }

  /**
   * Create a new {@link ProcessSelect}.
   * 
   * @param id of the selected process.
   * @param process the actual process that was selected.
   * @param canBeChangedWhenActive
   */
  public ProcessSelect( GUID id, ProcessDetailsDescription process, boolean canBeChangedWhenActive )
  {
    this.id = id;
    this.process = process;
    this.canBeChangedWhenActive = canBeChangedWhenActive;
  }

  /**
   * @return id
   */
  public GUID getId()
  {
    return id;
  }

  /**
   * @return process
   */
  public ProcessDetailsDescription getProcess()
  {
    return process;
  }
}
