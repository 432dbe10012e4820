/*
 * Turns a task planner series into one string map per asset. Placeholders in the stored query are
 * first filled from the trigger properties. The query then runs as a locale-scoped text search on
 * the asset search engine, or matches every asset when it is blank. The matching assets are
 * loaded, sorted by name and flattened into "asset."-prefixed keys. Trigger values only reach the
 * query if setTriggerProperties is called before iterator or runSearch.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.series.asset;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AbstractAsset;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.Scope;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.series.Series;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A series producing the assets matching the filter
 */
public class AssetSeries implements Series
{
  @Nullable
  private final GUID taskId;
  @Nullable
  private final GUID seriesId;
  /**
   * May be null or blank, in which case runSearch returns every asset instead of filtering.
   */
  @Nullable
  private final String query;
  /**
   * Language tag passed to Locale.forLanguageTag; it only matters when a text query is run.
   */
  @Nonnull
  private final String lang;
  /**
   * Starts empty so runSearch can resolve placeholders even if no trigger properties were ever
   * set.
   */
  @Nonnull
  private Map<String, String> triggerProperties = Collections.emptyMap();

  /**
   * Create a new instance
   * 
   * @param taskId the task guid
   * @param seriesId the series guid
   * @param query the search query to filter the assets
   * @param lang the language used for the search query (if the query is a text based search)
   */
  public AssetSeries(@Nullable GUID taskId, @Nullable GUID seriesId, @Nullable String query, @Nonnull String lang)
  {
    this.taskId = taskId;
    this.seriesId = seriesId;
    this.query = query;
    this.lang = lang;
  }
  
  @Override
  public void cleanUp(boolean previewRun) throws Exception
  {
    //nothing to clear
  }
  
  @Override
  public void setTriggerProperties(@Nonnull Map<String, String> properties)
  {
    // The map is copied, so later changes to the caller's map do not alter the resolved query;
    // each call replaces the previous properties rather than merging with them.
    triggerProperties = new HashMap<>(properties);
  }


  @Override
  public Iterator<Map<String, String>> iterator()
  {
    List<Map<String, String>> assets = new ArrayList<>();
    Collection<GUID> ids = runSearch(getAssetManager());
    // Copied into a mutable list so entries can be removed and the list sorted in place.
    List<AssetView> views = new ArrayList<>(getAssetManager().getAssets(ids, true));
    // Drops ids for which no view was returned, so the sort below never sees a null view.
    views.removeIf(Objects::isNull);
    // Names are compared case-insensitively and null names go last, e.g. "beta", null, "Alpha"
    // becomes "Alpha", "beta", null.
    views.sort(Comparator.comparing(AbstractAsset::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
    // Fetched once and reused for every asset in the loop.
    List<AssetFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get(AssetFieldDefinition.class);
    for( AssetView view : views )
      {
        if( view == null )
          {
            HDLogger.debug( "Asset View was null" );
            continue;
          }
        Map<String, String> map = new HashMap<>();
        map.put("asset.id", view.getId().toString());
        map.put("asset.name", view.getName());
        fieldDefinitions.forEach(def -> {
          String fieldKey = def.getFieldKey();
          // Definitions for "name" and "id" are skipped so they cannot overwrite the asset.name
          // and asset.id entries set just above.
          if ("name".equals(fieldKey)||"id".equals(fieldKey))
          {
            return;
          }
          String displayValue = def.getDisplayValue(view);
          // Null display values become "" so every row has the same set of keys.
          map.put("asset."+fieldKey, displayValue == null ? "" : displayValue);
        });
        assets.add(map);
      }
    // All rows are built eagerly, so the iterator walks a fully built list.
    return assets.iterator();
  }

  /**
   * Run the search query.
   * 
   * @param assetManager the manager to run the search on
   * @return the asset ids matching the search query or all asset ids if no query is set
   */
  protected @Nonnull Collection<GUID> runSearch(@Nonnull AssetManager assetManager)
  {
    // Replaces {key} placeholders in the query with values from the trigger properties, e.g.
    // "{ticket}" becomes the trigger's "ticket" value.
    String q = new PlaceholderResolver(query)
                    .withPlaceHolderCharacters("{", "}") 
                    .addMetaData(triggerProperties)
                    .resolve();
    IndexSearchEngine<GUID> searchEngine = assetManager.getSearchEngine();
    Collection<GUID> ids;
    if(q != null && !q.isBlank())
      {
        Locale locale = Locale.forLanguageTag(lang);
        // The client locale is set for the duration of the try block only, so both building and
        // running the text search use the series language.
        try( Scope scope = ClientLocale.scope(locale))
          {
            SearchCommand c = new TextSearchCommandBuilder( searchEngine, q).build(locale);
            ids = searchEngine.simpleSearch(c);
          }
      }
    else //get all assets
      {
        // Every asset has an int id of at least 0, so this condition matches all assets.
        ids = searchEngine.simpleSearch(new SearchCommand(AssetFields.FIELD_INT_ID.getKey(), SearchCondition.SearchTermOperator.GE, 0));
      }
    return ids;
  }

  /**
   * @return the asset manager
   */
  protected @Nonnull AssetManager getAssetManager()
  {
    // Protected so a subclass can supply a different manager.
    return AssetManager.getInstance();
  }
}
