package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.AutoText;

import java.util.ArrayList;

@JsonData
public class AutoTextResponseData
{

  private ArrayList<AutoText> autoTexts;

  /**
   * Constructor
   * 
   * @param autoTexts the auto texts for an action type
   */
  public AutoTextResponseData( ArrayList<AutoText> autoTexts )
  {
    // The list is stored as given, not copied. Later changes to it show up in the response.
    setAutoTexts( autoTexts );
  }

  /**
   * @return {@link #autoTexts}
   */
  public ArrayList<AutoText> getAutoTexts()
  {
    return autoTexts;
  }

  /**
   * @param autoTexts {@link #autoTexts}
   */
  public void setAutoTexts( ArrayList<AutoText> autoTexts )
  {
    this.autoTexts = autoTexts;
  }

}
