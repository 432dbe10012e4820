/*
 * Wraps a list of SuggestedEntry values, set by the only constructor and exposed by no getter.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;

@JsonData
public class LoadSuggestionsResponse {

  private ArrayList<SuggestedEntry> values;

  /**
   * @param values the values to return
   */
  public LoadSuggestionsResponse(ArrayList<SuggestedEntry> values) {
    this.values = values;
  }

}
