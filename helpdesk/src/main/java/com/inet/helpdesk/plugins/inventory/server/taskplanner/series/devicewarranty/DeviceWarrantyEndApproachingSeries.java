package com.inet.helpdesk.plugins.inventory.server.taskplanner.series.devicewarranty;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.series.Series;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Series of assets whose date field (the warranty date by default) falls in a window around the
 * execution time. Assets already reported with the same date are skipped on later runs, using
 * persistence entries kept per task and series.
 */
public class DeviceWarrantyEndApproachingSeries implements Series
{

  /**
   * A placeholder that the time period starts now.
   */
  public static final String LAST_EXECUTION = "lastexecutiontime";

  /**
   * A placeholder for how many weeks will be added on next execution time
   */
  public static final String ASSETDATE_TIME_1_WEEK = "1week";

  /**
   * A placeholder for how many weeks will be added on next execution time
   */
  public static final String ASSETDATE_TIME_2_WEEK = "2week";

  /**
   * A placeholder for how many weeks will be added on next execution time
   */
  public static final String ASSETDATE_TIME_3_WEEK = "3week";

  /**
   * A placeholder for how many weeks will be added on next execution time
   */
  public static final String ASSETDATE_TIME_4_WEEK = "4week";

  /**
   * A placeholder for how many weeks will be added on next execution time
   */
  public static final String ASSETDATE_TIME_5_WEEK = "5week";

  /**
   * A placeholder for how many weeks will be added on next execution time
   */
  public static final String ASSETDATE_TIME_6_WEEK = "6week";

  /**
   * A placeholder for how many weeks will be added on next execution time
   */
  public static final String ASSETDATE_TIME_7_WEEK = "7week";

  /**
   * A placeholder for how many weeks will be added on next execution time
   */
  public static final String ASSETDATE_TIME_8_WEEK = "8week";

  /**
   * A placeholder for how many weeks will be subtracted on next execution time
   */
  public static final String ASSETDATE_TIME_1_WEEK_AGO = "1weekago";

  /**
   * A placeholder that the time period is exactly now.
   */
  public static final String ASSETDATE_TIME_NOW = "atexecution";

  /**
   * A placeholder for how many weeks will be subtracted on next execution time
   */
  public static final String ASSETDATE_TIME_2_WEEK_AGO = "2weekago";

  /**
   * A placeholder for how many weeks will be subtracted on next execution time
   */
  public static final String ASSETDATE_TIME_3_WEEK_AGO = "3weekago";

  /**
   * A placeholder for how many weeks will be subtracted on next execution time
   */
  public static final String ASSETDATE_TIME_4_WEEK_AGO = "4weekago";

  /**
   * A placeholder for how many weeks will be subtracted on next execution time
   */
  public static final String ASSETDATE_TIME_5_WEEK_AGO = "5weekago";

  /**
   * A placeholder for how many weeks will be subtracted on next execution time
   */
  public static final String ASSETDATE_TIME_6_WEEK_AGO = "6weekago";

  /**
   * A placeholder for how many weeks will be subtracted on next execution time
   */
  public static final String ASSETDATE_TIME_7_WEEK_AGO = "7weekago";

  /**
   * A placeholder for how many weeks will be subtracted on next execution time
   */
  public static final String ASSETDATE_TIME_8_WEEK_AGO = "8weekago";

  /**
   * A placeholder for how many days back the record might be
   */
  public static final String ASSETDATE_TIME_ANY_PAST = "anypast";

  /**
   * A placeholder for how many weeks in the future of the last execution date will be added on the expiration check
   */
  public static final String ASSETDATE_TIME_ANY_FUTURE = "anypast";

  @Nonnull
  private String beforeOrAfter;

  private String whichField;

  private final GUID guid;

  private final GUID seriesGuid;

  private final Integer deviceType;

  private final DateBoundary dateBoundary;

  private final DateBoundary dateBoundary2;

  private List<Map<String, String>> devices = new ArrayList<>();

  /**
   * Checks for warranty date only 
   * @param taskId
   * @param seriesId
   * @param warrantytime
   * @param deviceType
   */
  public DeviceWarrantyEndApproachingSeries( GUID taskId, GUID seriesId, String warrantytime, String deviceType )
  {
    // Warranty field, "before", and the same value for both boundaries. For example, "2week"
    // selects every asset whose warranty ends no later than two weeks after execution, including
    // warranties already past.
    this(taskId, seriesId, AssetFields.FIELD_WARRANTY.getFieldKey(), "before", warrantytime, warrantytime, deviceType );
  }

  public DeviceWarrantyEndApproachingSeries( GUID taskId, GUID seriesId, String whichField, String beforeOrAfter,
                                             String warrantytime, String warrantytime2, String deviceType )
  {
    // Legacy amounts such as "3weekago" hold the unit and direction themselves, so both are passed
    // as null here.
    this(taskId, seriesId, whichField, beforeOrAfter, warrantytime, null, null, warrantytime2, null, null, deviceType);
  }

  public DeviceWarrantyEndApproachingSeries( GUID taskId, GUID seriesId, String whichField, String beforeOrAfter,
                                             String amount, String unit, String direction,
                                             String amount2, String unit2, String direction2, String deviceType )
  {
    if( whichField == null || whichField.isBlank() )
      {
        whichField = AssetFields.FIELD_WARRANTY.getFieldKey();
      }
    this.beforeOrAfter = beforeOrAfter == null ? "before" : beforeOrAfter;
    this.whichField = whichField;
    this.guid = taskId;
    this.seriesGuid = seriesId;
    // A null or empty device type means no type filter. Any other value must be an integer.
    this.deviceType = deviceType == null || deviceType.equals( "" ) ? null : Integer.valueOf( deviceType );
    this.dateBoundary = DateBoundary.parse(amount, unit, direction);
    this.dateBoundary2 = DateBoundary.parse(amount2, unit2, direction2);
  }

  private record DateBoundary(int amount, String unit, String direction)
  {
    private static DateBoundary parse(String amount, String unit, String direction) {
      if (ASSETDATE_TIME_NOW.equals(amount) || "atExecution".equals(direction))
        {
          return new DateBoundary(0, "day", "atExecution");
        }
      // Legacy form: "3weekago" gives 3 weeks before execution, and "5week" gives 5 weeks after.
      // Only digits 1 to 8 match, so the first character is the whole amount.
      if (amount != null && amount.matches("[1-8]week(ago)?"))
        {
          int legacyAmount = Character.digit(amount.charAt(0), 10);
          String legacyDirection = amount.endsWith("ago") ? "beforeExecution" : "afterExecution";
          return new DateBoundary(legacyAmount, "week", legacyDirection);
        }

      int parsedAmount;
      try
        {
          parsedAmount = Integer.parseInt(amount);
        }
      catch( NumberFormatException | NullPointerException ex )
        {
          // A missing or non-numeric amount counts as 0, which puts the boundary at the execution
          // time.
          parsedAmount = 0;
        }

      // An unsupported unit falls back to week, and an unsupported direction falls back to
      // afterExecution.
      String parsedUnit = DeviceWarrantyEndApproachingSeriesFactory.isSupportedUnit(unit) ? unit : "week";
      String parsedDirection;
      if (DeviceWarrantyEndApproachingSeriesFactory.isSupportedDirection(direction))
        {
          parsedDirection = direction;
        }
      else
        {
          parsedDirection = "afterExecution";
        }
      return new DateBoundary(parsedAmount, parsedUnit, parsedDirection);
    }

    private ZonedDateTime calculateFrom(ZonedDateTime executionTime) {
      if ("atExecution".equals(direction))
        {
          return executionTime;
        }
      // Example: amount 10, unit day, beforeExecution gives the execution time minus 10 days.
      int signedAmount = "beforeExecution".equals(direction) ? -amount : amount;
      switch (unit)
        {
          case "day":
            return executionTime.plusDays(signedAmount);
          case "month":
            // plusMonths clamps to the end of the month, so January 31 plus one month lands on the
            // last day of February.
            return executionTime.plusMonths(signedAmount);
          case "week":
          default:
            return executionTime.plusWeeks(signedAmount);
        }
    }
  }

  @Override
  public void cleanUp( boolean taskPreviewMode )
    throws Exception
  {
    devices = new ArrayList<>();
    // Only a real run moves the assets recorded during iterator() into the committed map that
    // later runs filter against.
    if( !taskPreviewMode )
      {
        PersistenceEntry persistenceTmp = Persistence.getInstance().resolve( "taskplanner" ).resolve( "deviceseries" )
                                                     .resolve( "task" + guid.toString() ).resolve( "deviceseriestmp" + seriesGuid.toString() );
        HashMap<String, String> tmpEntries = getEntries( persistenceTmp );
        if( tmpEntries == null )
          {
            tmpEntries = new HashMap<>();
          }
        PersistenceEntry persistenceReal = Persistence.getInstance().resolve( "taskplanner" ).resolve( "deviceseries" )
                                                      .resolve( "task" + guid.toString() ).resolve( "deviceseries" + seriesGuid.toString() );
        HashMap<String, String> realEntries = getEntries( persistenceReal );
        if( realEntries == null )
          {
            realEntries = new HashMap<>();
          }
        // The temp entry is cleared and merged into the committed map. For the same asset the temp
        // value wins, so a changed date replaces the stored one.
        persistenceTmp.deleteValue();
        realEntries.putAll( tmpEntries );
        persistenceReal.setString( new Json().toJson( realEntries ) );
      }
  }

  /**
   * Stores an AssetId with an AssetDate to prevent including devices twice in the same series. (Like expiry date has
   * not changed) For this, temporary hashmap is stored including all extracted assets for the next call of
   * {@link #iterator()}
   * @param assetId
   * @param assetDate
   */
  private void storeIncludedAssetInSeries( String assetId, String assetDate )
  {
    // Written once per included asset, so each asset costs one read and one write of the whole
    // map.
    PersistenceEntry persistenceTmp = Persistence.getInstance().resolve( "taskplanner" ).resolve( "deviceseries" )
                                                 .resolve( "task" + guid.toString() ).resolve( "deviceseriestmp" + seriesGuid.toString() );
    HashMap<String, String> entries = getEntries( persistenceTmp );
    if( entries == null )
      {
        entries = new HashMap<>();
      }
    entries.put( assetId, assetDate );
    persistenceTmp.setString( new Json().toJson( entries ) );
  }

  /**
   * Checks if there already has been a map entry for the given assetId in the other map in this iterator (different
   * persistence entry) If so, return the persisted value.
   * @param seriesId
   * @param assetId
   * @return null, if no entry, persisted asset expiry date else
   */
  private String alreadyHadAssetInSeries( String seriesId, String assetId )
  {
    // Reads the committed map only. Assets recorded in the current run count as known only after
    // cleanUp.
    PersistenceEntry persistence = Persistence.getInstance().resolve( "taskplanner" ).resolve( "deviceseries" )
                                                      .resolve( "task" + guid.toString() ).resolve( "deviceseries" + seriesId );
    HashMap<String, String> entries = getEntries( persistence );
    if( entries == null )
      {
        return null;
      }
    return entries.get( assetId );
  }

  /**
   * Loads the expected map format from a persistence entry
   * @param persistence
   * @return the loaded map
   */
  private static HashMap<String, String> getEntries( PersistenceEntry persistence )
  {
    // A missing entry or empty content returns null, and callers treat that as "no known assets".
    if( !persistence.exists() )
      {
        return null;
      }
    String json = persistence.getString();
    if( json == null )
      {
        return null;
      }
    // The JSON was written from a String-to-String map, so its values come back as strings.
    var entries = (HashMap<String, String>)new Json().fromJson( json, HashMap.class );
    return entries;
  }

  /**
   * @return the TaskPlanner
   */
  protected TaskPlanner getTaskPlanner()
  {
    return TaskPlanner.getInstance();
  }

  @Override
  public Iterator<Map<String, String>> iterator()
  {
    // Only the reset check below is synchronized; the search and the persistence writes that
    // follow are not.
    synchronized( this )
      {
        TaskExecution taskExecution = getTaskPlanner().getTaskExecution( guid );
        if( taskExecution != null )
          {
            PersistenceEntry taskEntry = Persistence.getInstance().resolve( "taskplanner" ).resolve( "deviceseries" )
                                                    .resolve( "task" + guid.toString() );
            long lastActualModified = taskExecution.getLastModified();
            PersistenceEntry lmEntry = taskEntry.resolve( "lastmodifiedKnownToSeries" );
            // Same path as the committed map used by alreadyHadAssetInSeries and cleanUp, so
            // deleting it forgets every reported asset.
            PersistenceEntry seriesFolder = taskEntry.resolve( "deviceseries" + seriesGuid.toString() );
            if( lmEntry.exists() )
              {
                String lastKnownModified = lmEntry.getString();
                // When the task's last-modified value differs from the one stored, the known
                // assets are dropped so every match is reported again. The value is stored as a
                // decimal string.
                if( lastKnownModified == null || !lastKnownModified.equals( "" + lastActualModified ) )
                  {
                    if( seriesFolder.exists() )
                      {
                        seriesFolder.deleteTree();
                      }
                    lmEntry.setString( "" + lastActualModified );
                  }
              }
            else
              {
                if( seriesFolder.exists() )
                  {
                    seriesFolder.deleteTree();
                  }
                lmEntry.setString( "" + lastActualModified );
              }
          }
      }
    List<Map<String, String>> devices = new ArrayList<>();
    try
      {
        boolean isBetween = "between".equals( beforeOrAfter );

        // One timestamp for both boundaries, so they share the same "now".
        ZonedDateTime executionTime = getCurrentDateTime();
        long boundaryMillis = dateBoundary.calculateFrom(executionTime).toInstant().toEpochMilli();
        // The second boundary is used only for "between"; otherwise both boundaries are the same
        // value.
        long boundaryMillis2 = (isBetween ? dateBoundary2 : dateBoundary).calculateFrom(executionTime).toInstant().toEpochMilli();
        // Order-independent. For example, 2 weeks before and 4 weeks after gives a window from
        // execution minus 2 weeks to execution plus 4 weeks.
        long fromDateMillis = Math.min(boundaryMillis, boundaryMillis2);
        long toDateMillis = Math.max(boundaryMillis, boundaryMillis2);
        // "before" covers every date up to the boundary, and "after" covers every date from it
        // onward. Any other value keeps the span computed above.
        switch( beforeOrAfter )
          {
            case "before":
              fromDateMillis = 0;
              toDateMillis = boundaryMillis;
              break;
            case "after":
              fromDateMillis = boundaryMillis;
              toDateMillis = Long.MAX_VALUE;
              break;
          }
        IndexSearchEngine<GUID> searchEngine = getAssetManager().getSearchEngine();
        AndSearchExpression expr = new AndSearchExpression();
        // Date fields are compared as epoch milliseconds, inclusive at both ends.
        expr.add( new SearchCondition( whichField, SearchCondition.SearchTermOperator.BETWEEN, new Long[]{ Long.valueOf( fromDateMillis ), Long.valueOf( toDateMillis ) } ) );
        if( deviceType != null )
          {
            expr.add( new SearchCondition( AssetFields.FIELD_TYPE.getFieldKey(), SearchCondition.SearchTermOperator.Equals, deviceType ) );
          }
        SearchCommand c = new SearchCommand( new SearchExpression[]{ expr } );
        Collection<GUID> guids = searchEngine.simpleSearch( c );
        List<AssetFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class );
        for( GUID guid : guids )
          {
            AssetView assetView = getAssetManager().getAsset( guid );
            if( assetView == null )
              {
                continue;
              }
            String dateWeKnow = alreadyHadAssetInSeries( seriesGuid.toString(), guid.toString() );
            @SuppressWarnings("unchecked")
            AssetField<Long> field = AssetFields.getFieldFor( whichField );
            // An unknown field key skips every asset, so the series returns no rows.
            if( field == null )
              {
                continue;
              }
            Long fieldDate = assetView.getValue( field );
            // An asset whose date has changed since it was last reported, for example an extended
            // warranty, is reported again.
            if( dateWeKnow != null && dateWeKnow.equals( "" + fieldDate ) )
              {
                // asset was already included with the same date
                continue;
              }
            Map<String, String> map = new HashMap<>();
            // Device-ID holds the integer id rather than the GUID. Unlike AssetSeries, every field
            // definition is added, including id and name.
            map.put( "Device-ID", "" + assetView.getIntID() );
            map.put( "Device-Name", assetView.getName() );
            fieldDefinitions.stream().forEach( d -> {
              String fieldKey = d.getFieldKey();
              String value = d.getDisplayValue( assetView );
              String displayValue = value != null ? value : "";
              map.put( "asset." + fieldKey, displayValue );
            } );
            devices.add( map );
            // Stored in the temporary entry; it becomes a known date only in cleanUp of a
            // non-preview run.
            storeIncludedAssetInSeries( guid.toString(), "" + fieldDate );
          }
      }
    catch( Exception e )
      {
        // Any failure is logged, and the devices collected up to that point are still returned.
        HDLogger.error( e );
      }
    return devices.iterator();
  }

  /**
   * @return the asset manager
   */
  protected AssetManager getAssetManager()
  {
    return AssetManager.getInstance();
  }

  /**
   * Source of the execution time; all boundaries are computed from this one value.
   */
  protected ZonedDateTime getCurrentDateTime()
  {
    return ZonedDateTime.now();
  }

}
