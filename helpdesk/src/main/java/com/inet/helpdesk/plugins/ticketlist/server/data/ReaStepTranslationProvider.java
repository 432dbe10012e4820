package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * The data object for a ReaStepTranslationProvider.
 */
@JsonData
public class ReaStepTranslationProvider
{

  private String id;

  private String displayName;

  /**
   * The new instance.
   *
   * @param id the id
   * @param displayName the display name
   */
  public ReaStepTranslationProvider( String id, String displayName )
  {
    // Both values are set only here; the class has no getters or setters.
    this.id = id;
    this.displayName = displayName;
  }

}
