package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Overview of a process for the process selection view.
 *
 */
@JsonData
public class ProcessDescription
{

  private GUID id;

  private String name;

  private String description;

  /**
   * Only id and name have getters. The remaining fields reach the client solely through JSON
   * serialization.
   */
  private boolean hasErrors;

  private boolean hasParallelTickets;

  private String autoResourceAccess;

  private boolean canBeChangedWhenActive;

  /**
   * Create a new {@link ProcessDescription}.
   * 
   * @param id
   * @param name
   * @param description
   * @param hasErrors
   * @param hasParallelTickets
   * @param canBeChangedWhenActive
   * @param autoResourceAccess
   */
  public ProcessDescription( GUID id, String name, String description, boolean hasErrors, boolean hasParallelTickets,
                             boolean canBeChangedWhenActive, String autoResourceAccess )
  {
    // The constructor takes canBeChangedWhenActive before autoResourceAccess, which is the reverse
    // of the field order. Callers must keep the two apart.
    this.id = id;
    this.name = name;
    this.description = description;
    this.hasErrors = hasErrors;
    this.hasParallelTickets = hasParallelTickets;
    this.canBeChangedWhenActive = canBeChangedWhenActive;
    this.autoResourceAccess = autoResourceAccess;
  }

  /**
   * @return id
   */
  public GUID getId()
  {
    return id;
  }

  /**
   * @return name
   */
  public String getName()
  {
    return name;
  }
}
