package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries mail settings to the client and only has setters. Set, format and order start as
 * "default", "html" and "topdown". Both lists and the self-send flag stay null or false until they
 * are set.
 */
@JsonData
public class MailSettingsDescription
{

  private String                  activeset                  = "default";

  private String                  activeformat               = "html";

  private String                  activeorder                = "topdown";

  private List<LocalizedKey>      availablesets;

  private List<LocalizedKey>      availablelangs;

  private boolean                 selfsendmail               = false;


  /**
   * @param activeset the activeSetName to set
   */
  public void setActiveSetName( String activeset )
  {
    this.activeset = activeset;
  }

  /**
   * @param activeformat the activeformat to set
   */
  public void setActiveFormat( String activeformat )
  {
    this.activeformat = activeformat;
  }

  /**
   * @param activeorder the activeorder to set
   */
  public void setActiveOrder( String activeorder )
  {
    this.activeorder = activeorder;
  }

  /**
   * @param listSets the availableSets to set
   */
  public void setAvailableSets( ArrayList<LocalizedKey> listSets )
  {
    // The passed list is stored by reference, so later changes to it show up here. This setter
    // requires an ArrayList, while the language setter accepts any List.
    this.availablesets = listSets;
  }

  /**
   * @param selfsendmail the selfSendMail to set
   */
  public void setSelfSendMail( boolean selfsendmail )
  {
    this.selfsendmail = selfsendmail;
  }

  /**
   * @param availablelangs the availableLangs to set
   */
  public void setAvailableLangs( List<LocalizedKey> availablelangs )
  {
    this.availablelangs = availablelangs;
  }

}
