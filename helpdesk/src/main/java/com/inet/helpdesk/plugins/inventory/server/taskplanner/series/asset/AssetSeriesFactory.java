/*
 * Registers the asset series with the task planner. It describes a single filter text field and
 * records the locale of the user who saves the series. It builds AssetSeries instances from stored
 * definitions, using the definition uid as the series id. The summary previews the current match
 * count by running the same search the series would run. Locale resolution prefers the stored
 * property, then the current user's language, then the JVM default. The series is offered only to
 * supporters.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.series.asset;

import static com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg.MSG;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.InventoryPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link AssetSeries}
 */
public class AssetSeriesFactory extends SeriesFactory<AssetSeries>
{

  /**
   * The series key
   */
  public static final String EXTENSION_NAME = "series.helpdesk.assets";

  /**
   * The query to filter the assets
   */
  public static final String PROPERTY_QUERY = "query";

  /**
   * The locale of the user while saving the series
   */
  public static final String PROPERTY_LOCALE = "locale";

  /**
   * Create a new instance
   */
  public AssetSeriesFactory()
  {
    // The extension name identifies this factory and is reported again in getInformation.
    super(EXTENSION_NAME);
  }

  @Override
  public SeriesInfo getInformation(@Nullable GUID taskID)
  {
    ArrayList<Field> fields = new ArrayList<>();

    // The value is stored under PROPERTY_QUERY and read back by createInstanceFrom and getSummary.
    TextField queryField = new TextField( PROPERTY_QUERY, MSG.getMsg( "AssetSeries.filter" ) );
    fields.add( queryField );

    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_32.svg" );
    return new SeriesInfo( getExtensionName(), MSG.getMsg( "AssetSeries.name" ), MSG.getMsg( "AssetSeries.description" ),
                           iconURL, "taskplanner.series.assets", fields );
  }

  @Override
  public void validate(@Nonnull SeriesDefinition definition, GUID taskID) throws ValidationException
  {
    if (hasTriggerPlaceholders(definition))
      {
        return;
      }
  }

  @Override
  public Map<String, String> updateValues(@Nonnull SeriesDefinition definition, GUID taskID)
  {
    Map<String, String> values = new HashMap<String, String>();
    // Passing null skips any stored locale, so each save records the saving user's language, or
    // the JVM default when no user is logged in.
    values.put( PROPERTY_LOCALE, getLocale( null ) );
    return values;
  }

  @Override
  public SummaryInfo getSummary(@Nonnull SeriesDefinition definition)
  {
    // When the definition uses trigger placeholders, the query depends on values that only exist
    // when a trigger fires, so the generic placeholder summary is shown instead of a count.
    if( hasTriggerPlaceholders( definition ) )
      {
        return getTriggerPlaceholderSummary( definition );
      }

    List<SummaryEntry> summary = new ArrayList<>();

    String query = definition.getProperty(PROPERTY_QUERY);
    String locale = getLocale( definition );
    // A temporary series without a task id and without trigger properties runs the same search the
    // task would; e.g. 12 matches yield a "current results" entry showing 12.
    Collection<GUID> ids = new AssetSeries(null, GUID.generateNew(), query, locale).runSearch(getAssetManager());
    int size = ids.size();

    // Uses the same blank rule as runSearch, so a blank query is described as "all assets".
    if(query != null && !query.isBlank())
      {
        summary.add(new SummaryEntry("", MSG.getMsg("AssetSeries.summary.filtered", query)));
      }
    else
      {
        summary.add(new SummaryEntry("", MSG.getMsg("AssetSeries.summary.all")));
      }
    summary.add(new SummaryEntry(MSG.getMsg("trigger.inventory.currentResults", size), ""));

    return new SummaryInfo(summary);
  }

  @Override
  protected AssetSeries createInstanceFrom(@Nonnull SeriesDefinition definition, @Nullable GUID taskID)
  {
    String property = definition.getProperty(PROPERTY_QUERY);
    String l = getLocale( definition );
    return new AssetSeries(taskID, definition.getUid(), property, l);
  }
  
  /**
   * Resolves the series language: the stored locale property first, then the current user's
   * language field, then the JVM default locale when no user account is available.
   */
  private static @Nonnull String getLocale(@Nullable SeriesDefinition definition)
  {
    String l = null;
    if(definition != null)
      {
        l = definition.getProperty( PROPERTY_LOCALE );
      }
    if(l == null)
      {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        l = currentUserAccount == null ? Locale.getDefault().toLanguageTag() : currentUserAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
      }
    return l;
  }

  @Override
  public @Nonnull Set<String> getKeys(@Nonnull SeriesDefinition definition)
  {
    // Returns a fresh set on each call, so callers may modify it.
    return new HashSet<>( InventoryPlaceholders.getInventoryPlaceholderKeys() );
  }

  @Override
  public boolean isAvailable()
  {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // Without a current user, for example outside a request, the series is reported as
    // unavailable.
    return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
  }

  /**
   * @return the asset manager
   */
  protected AssetManager getAssetManager()
  {
    // Protected so a subclass can supply a different manager for the summary search.
    return AssetManager.getInstance();
  }

}
