/*
 * Answers the suggestion call for the inventory search box. It looks up the calling tree client by
 * the request's client id and takes that client's tree filter, or the all filter when no client is
 * registered. It then asks the asset search for suggestions matching the search term under that
 * filter and wraps each result as a suggested entry in the response.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.client.data.LoadSuggestionsRequest;
import com.inet.helpdesk.plugins.inventory.client.data.LoadSuggestionsResponse;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchAssets;
import com.inet.helpdesk.plugins.inventory.server.internal.tree.TreeClientHandling;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SuggestedValue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Load the search suggestions for the current search text.
 */
public class LoadSuggestions extends ServiceMethod<LoadSuggestionsRequest, LoadSuggestionsResponse> {

  @Override
  public LoadSuggestionsResponse invoke(HttpServletRequest req, HttpServletResponse resp, LoadSuggestionsRequest payload) throws IOException {
    ClientTreeSettings.TreeFilter treeFilter;
    // A null client id is replaced by the empty string before the lookup. When nothing is
    // registered under the key, handling is null and the next branch falls back to the all filter.
    TreeClientHandling handling = (TreeClientHandling)AssetManager.getInstance().view().getTreeClients().get(payload.getClientId() == null ? "" : payload.getClientId());
    if (handling != null) {
      treeFilter = handling.getSettings().getTreeFilter();
    } else {
      treeFilter = ClientTreeSettings.TreeFilter.all;
    }
    List<SuggestedValue> suggestedValues = SearchAssets.loadSuggestions(payload.getSearchTerm(), treeFilter);
    ArrayList<SuggestedEntry> values = new ArrayList<>();
    // Each suggested value becomes exactly one entry, in the order the search returned them.
    for (SuggestedValue value : suggestedValues) {
      values.add(new SuggestedEntry(value));
    }
    return new LoadSuggestionsResponse(values);
  }

  @Override
  public String getMethodName() {
    return "inventory.loadsuggestions";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}
