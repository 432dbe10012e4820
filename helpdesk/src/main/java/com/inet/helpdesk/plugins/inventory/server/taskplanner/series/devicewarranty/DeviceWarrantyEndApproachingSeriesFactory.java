/*
 * Defines a task planner series that picks assets by comparing one of their date fields with one
 * or two boundaries measured from the execution time. getInformation builds the form: a date field
 * choice, a before/after/between mode, two boundary groups (direction, amount, unit) and a device
 * type filter. validate and getSummary read each boundary through boundaryAmount, boundaryUnit and
 * boundaryDirection, which also map older amount-only values such as "2week" or "atexecution" onto
 * the three separate properties. formatBoundary and calculateBoundary parse the amount without
 * catching errors, so they expect a definition that validateBoundary has accepted.
 * createInstanceFrom passes the stored properties to the series unchanged.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.series.devicewarranty;

import static com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg.MSG;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link SeriesFactory} for {@link DeviceWarrantyEndApproachingSeries}
 *
 */
public class DeviceWarrantyEndApproachingSeriesFactory extends SeriesFactory<DeviceWarrantyEndApproachingSeries>
{
  /**
   * Property keys under which the form fields store their values in a SeriesDefinition; the same
   * keys are read back by validate, getSummary and createInstanceFrom.
   */
  public static final String PROPERTY_DEVICE_TYPE_FILTER = "deviceTypeFilter";
  public static final String PROPERTY_WHICH_FIELD = "whichField";
  public static final String PROPERTY_BEFORE_OR_AFTER = "beforeOrAfter";
  /**
   * Values of the mode property; comparisonMode turns any other value, including a missing one,
   * into PROPERTY_BEFORE.
   */
  public static final String PROPERTY_BEFORE = "before";
  public static final String PROPERTY_AFTER = "after";
  public static final String PROPERTY_BETWEEN = "between";
  /**
   * Keys for the two boundaries; boundary 1 is validated in every mode, while boundary 2 is only
   * validated and summarized when the mode is PROPERTY_BETWEEN.
   */
  public static final String PROPERTY_TIME_1 = "warrantytime";
  public static final String PROPERTY_TIME_2 = "warrantytime2";
  public static final String PROPERTY_TIME_1_UNIT = "warrantytimeUnit";
  public static final String PROPERTY_TIME_2_UNIT = "warrantytime2Unit";
  public static final String PROPERTY_TIME_1_DIRECTION = "warrantytimeDirection";
  public static final String PROPERTY_TIME_2_DIRECTION = "warrantytime2Direction";
  /**
   * Unit values accepted by isSupportedUnit; calculateBoundary adds weeks for any unit that is
   * neither day nor month.
   */
  public static final String PROPERTY_UNIT_DAY = "day";
  public static final String PROPERTY_UNIT_WEEK = "week";
  public static final String PROPERTY_UNIT_MONTH = "month";
  /**
   * Direction values accepted by isSupportedDirection; at execution makes the boundary equal to
   * the execution time, so its amount and unit are ignored.
   */
  public static final String PROPERTY_BEFORE_EXECUTION = "beforeExecution";
  public static final String PROPERTY_AFTER_EXECUTION = "afterExecution";
  public static final String PROPERTY_AT_EXECUTION = "atExecution";

  /**
   * Passed to the super constructor and read back through getExtensionName when building the
   * SeriesInfo.
   */
  public static final String EXTENSION_NAME = "series.helpdesk.devicewarrantyendapproaching";

  /**
   * Fixed keys that getKeys always reports, alongside the per-field "asset." keys.
   */
  public static final String KEY_DEVICE_NAME = "Device-Name";
  public static final String KEY_DEVICE_ID = "Device-ID";

  /**
   * Creates an instance of the factory.
   */
  public DeviceWarrantyEndApproachingSeriesFactory()
  {
    super(EXTENSION_NAME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SeriesInfo getInformation( @Nullable GUID seriesID )
  {
    // Fields are collected here and handed to SeriesInfo in this order.
    List<Field> fields = new ArrayList<>();

    // Field to select the date field to check
    List<AssetFieldDefinition> assetFieldDefinitions = DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class );
    // Only asset fields shown as date or date-time are offered, each keyed by its field key and
    // labeled with its field label.
    ArrayList<LocalizedKey> whichFieldChoices = assetFieldDefinitions.stream()
                                                                     .filter(d -> d.getDisplayType() == FieldSettingsType.TYPE_DATE || d.getDisplayType() == FieldSettingsType.TYPE_DATE_TIME)
                                                                     .map(d -> new LocalizedKey(d.getFieldKey(), d.getLabel()))
                                                                     .collect(Collectors.toCollection(ArrayList::new));
    SelectField whichField = new SelectField(PROPERTY_WHICH_FIELD, MSG.getMsg("whichfield"), whichFieldChoices);
    // Preselects the warranty field; getSummary falls back to the same key when the property is
    // absent.
    whichField.setValue(AssetFields.FIELD_WARRANTY.getFieldKey());
    fields.add(whichField);

    //Field to select before or after choice
    SelectField beforeOrAfter = new SelectField( PROPERTY_BEFORE_OR_AFTER, MSG.getMsg( "beforeorafter" ),
                                                new ArrayList<LocalizedKey>()
                                                {
                                                  {
                                                    add( new LocalizedKey( PROPERTY_BEFORE, MSG.getMsg( "beforeorafter.before" ) ) );
                                                    add( new LocalizedKey( PROPERTY_AFTER, MSG.getMsg( "beforeorafter.after" ) ) );
                                                    add( new LocalizedKey( PROPERTY_BETWEEN, MSG.getMsg( "beforeorafter.between" ) ) );
                                                  }
                                                } );
    // Before is the default mode, matching the fallback in comparisonMode.
    beforeOrAfter.setValue( PROPERTY_BEFORE );
    fields.add( beforeOrAfter );

    // The first boundary group has no mode condition; the second gets one inside addBoundaryFields
    // so it only shows for between.
    addBoundaryFields( fields, beforeOrAfter, false );
    addBoundaryFields( fields, beforeOrAfter, true );

    //Field to select the device type
    SelectInputField deviceTypeFilter = new SelectInputField( PROPERTY_DEVICE_TYPE_FILTER, MSG.getMsg( "DeviceTypeFilter" ), 14 );
    // An empty value means no type filter; getSummary only adds a type text when the stored value
    // is non-null and non-empty.
    deviceTypeFilter.setValue( "" );
    deviceTypeFilter.setDisplay( MSG.getMsg( "WorkflowFilter.any" ) );
    fields.add( deviceTypeFilter );

    // Class.getResource returns null when the image is not on the classpath.
    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/expwarranty_32.png" );
    return new SeriesInfo( getExtensionName(), MSG.getMsg( "DeviceWarrantyEndApproaching.name" ),
                           MSG.getMsg( "DeviceWarrantyEndApproaching.description" ), iconURL,
                           "taskplanner.series.warranty", fields );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nonnull SeriesDefinition definition, GUID seriesID ) throws ValidationException
  {
    // When hasTriggerPlaceholders reports placeholders, no property is checked and the definition
    // is accepted as is.
    if( hasTriggerPlaceholders( definition ) )
    {
      return;
    }

    // The first boundary is checked in every mode, including an unknown or missing mode, since
    // comparisonMode then yields before.
    validateBoundary( definition, false );
    if( PROPERTY_BETWEEN.equals( comparisonMode( definition ) ) )
    {
      // Both boundaries must pass validateBoundary before calculateBoundary runs, because
      // calculateBoundary parses the amount without catching errors.
      validateBoundary( definition, true );

      // Both boundaries are computed from the same instant, so the order test depends only on
      // their offsets.
      ZonedDateTime executionTime = ZonedDateTime.now();
      ZonedDateTime beginTime = calculateBoundary( definition, false, executionTime );
      ZonedDateTime endTime = calculateBoundary( definition, true, executionTime );
      // Example: 2 weeks after execution as begin and 3 months after as end passes; both at
      // execution gives equal times and fails, as does 1 day before as end with at execution as
      // begin.
      if (beginTime.compareTo( endTime ) >= 0)
      {
        throw new ValidationException(MSG.getMsg( "DeviceWarrantyEndApproaching.betweenError" ));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SummaryInfo getSummary(@Nonnull SeriesDefinition definition)
  {
    // Placeholder definitions get the summary built by getTriggerPlaceholderSummary instead of the
    // boundary text.
    if( hasTriggerPlaceholders( definition ) )
    {
      return getTriggerPlaceholderSummary( definition );
    }

    List<SummaryEntry> summary = new ArrayList<>();
    String deviceTypeFilter = definition.getProperty( PROPERTY_DEVICE_TYPE_FILTER );

    // get the field to check
    List<AssetFieldDefinition> assetFieldDefinitions = DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class );
    String whichfield = definition.getProperty( DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_WHICH_FIELD );
    if(whichfield == null)
    {
      whichfield = AssetFields.FIELD_WARRANTY.getFieldKey();
    }
    String whichFieldKey = whichfield;
    // Looks up the label by field key; if no asset field has that key any more, the warranty label
    // is shown even though the stored key differs.
    String whichfieldLabel = assetFieldDefinitions.stream()
                                                  .filter(d -> d.getFieldKey().equals(whichFieldKey))
                                                  .findFirst()
                                                  .map(f -> f.getLabel())
                                                  .orElse(AssetFields.FIELD_WARRANTY.getLabel());

    // create the key depending on if before or after is selected
    String beforeOrAfter = comparisonMode( definition );
    String baseKey;
    if ( DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_BEFORE.equals( beforeOrAfter ) )
    {
      baseKey = "DeviceWarrantyEndApproaching.beforeDeviceWarrantyExpires";
    }
    else if( DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_AFTER.equals( beforeOrAfter ) )
    {
      baseKey = "DeviceWarrantyEndApproaching.afterDeviceWarrantyExpires";
    }
    else
    {
      baseKey = "DeviceWarrantyEndApproaching.betweenDeviceWarrantyExpires";
    }

    // formatBoundary parses the amount with Integer.parseInt, so this relies on an amount that
    // validateBoundary would accept.
    String detailText = formatBoundary( definition, false );
    String entryValue;
    // Example: between with boundary 1 at execution and boundary 2 three months after fills the
    // between message with the field label, the boundaryAt text and the boundaryAfter text built
    // around the month text for 3.
    if( DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_BETWEEN.equals( beforeOrAfter ) )
    {
      entryValue = MSG.getMsg( baseKey, whichfieldLabel, detailText, formatBoundary( definition, true ) );
    }
    else
    {
      entryValue = MSG.getMsg( baseKey, whichfieldLabel, detailText );
    }

    // if a device type is selected, add them to the summary
    if( deviceTypeFilter != null && !"".equals( deviceTypeFilter ) )
    {
      // The filter must be a decimal integer string; Integer.valueOf throws NumberFormatException
      // otherwise.
      Integer filterType = Integer.valueOf( deviceTypeFilter );
      AssetTypeVO assetTypeVO = AssetTypeManager.getInstance().get( filterType );
      // A type id that AssetTypeManager no longer returns is shown with the "deleted" message
      // instead of a name.
      String typeDisplay = assetTypeVO == null ? MSG.getMsg( "deleted" ) : assetTypeVO.getDisplayValue();
      entryValue += " " + MSG.getMsg( "DeviceWarrantyEndApproaching.WithType", typeDisplay );
    }
    // The whole description goes into a single entry with an empty key.
    summary.add( new SummaryEntry("", entryValue) );
    return new SummaryInfo( summary );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected DeviceWarrantyEndApproachingSeries createInstanceFrom(@Nonnull SeriesDefinition definition, @Nullable GUID seriesID )
  {
    // Properties are passed as stored, without the legacy mapping of the boundary helpers or the
    // mode fallback of comparisonMode.
    return new DeviceWarrantyEndApproachingSeries( seriesID, definition.getUid(),
                                                   definition.getProperty( PROPERTY_WHICH_FIELD ),
                                                   definition.getProperty( PROPERTY_BEFORE_OR_AFTER ),
                                                   definition.getProperty( PROPERTY_TIME_1 ),
                                                   definition.getProperty( PROPERTY_TIME_1_UNIT ),
                                                   definition.getProperty( PROPERTY_TIME_1_DIRECTION ),
                                                   definition.getProperty( PROPERTY_TIME_2 ),
                                                   definition.getProperty( PROPERTY_TIME_2_UNIT ),
                                                   definition.getProperty( PROPERTY_TIME_2_DIRECTION ),
                                                   definition.getProperty( PROPERTY_DEVICE_TYPE_FILTER ) );
  }

  static boolean isSupportedUnit( String unit )
  {
    // A null unit yields false because equals is called on the constants.
    return PROPERTY_UNIT_DAY.equals( unit ) || PROPERTY_UNIT_WEEK.equals( unit ) || PROPERTY_UNIT_MONTH.equals( unit );
  }

  static boolean isSupportedDirection( String direction )
  {
    // A null direction yields false, so validateBoundary rejects a boundary whose direction is
    // missing and cannot be derived from its amount.
    return PROPERTY_BEFORE_EXECUTION.equals( direction )
           || PROPERTY_AFTER_EXECUTION.equals( direction )
           || PROPERTY_AT_EXECUTION.equals( direction );
  }

  /**
   * Adds direction, amount and unit fields for one boundary; secondBoundary picks the property
   * keys, the label and the defaults (2 weeks after execution for the first, 3 months after for
   * the second).
   */
  private static void addBoundaryFields(List<Field> fields, SelectField comparisonField, boolean secondBoundary)
  {
    String directionKey = secondBoundary ? DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_TIME_2_DIRECTION
                                         : DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_TIME_1_DIRECTION;
    String amountKey = secondBoundary ? DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_TIME_2
                                      : DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_TIME_1;
    String unitKey = secondBoundary ? DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_TIME_2_UNIT
                                    : DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_TIME_1_UNIT;

    // The second boundary uses the rangeThrough label, the first the boundary label.
    SelectField directionField = new SelectField( directionKey,
                                                  MSG.getMsg( secondBoundary ? "DeviceWarrantyEndApproaching.rangeThrough"
                                                                             : "DeviceWarrantyEndApproaching.boundary" ),
                                                  new ArrayList<LocalizedKey>()
                                                  {
                                                    {
                                                      add( new LocalizedKey( PROPERTY_BEFORE_EXECUTION,
                                                                             MSG.getMsg( "DeviceWarrantyEndApproaching." + PROPERTY_BEFORE_EXECUTION ) ) );
                                                      add( new LocalizedKey( PROPERTY_AT_EXECUTION,
                                                                             MSG.getMsg( "DeviceWarrantyEndApproaching." + PROPERTY_AT_EXECUTION ) ) );
                                                      add( new LocalizedKey( PROPERTY_AFTER_EXECUTION,
                                                                             MSG.getMsg( "DeviceWarrantyEndApproaching." + PROPERTY_AFTER_EXECUTION ) ) );
                                                    }
                                                  } );
    directionField.setValue( PROPERTY_AFTER_EXECUTION );
    if( secondBoundary )
    {
      // Only the second direction field depends on the mode; it is visible only while the mode
      // field holds PROPERTY_BETWEEN.
      directionField.setConditions( Arrays.<FieldCondition>asList( FieldCondition.visible( comparisonField,
                                                                                            FieldCondition.OP.equals,
                                                                                            DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_BETWEEN ) ) );
    }
    fields.add( directionField );

    NumberField amountField = new NumberField( amountKey, MSG.getMsg( "DeviceWarrantyEndApproaching.amount" ) );
    amountField.setValue( secondBoundary ? "3" : "2" );
    // Amount and unit hide when the direction is at execution, matching validateBoundary, which
    // returns before checking them in that case.
    amountField.setConditions( Arrays.<FieldCondition>asList( FieldCondition.visible( directionField,
                                                                                     FieldCondition.OP.notequal,
                                                                                     PROPERTY_AT_EXECUTION ) ) );
    fields.add( amountField );

    SelectField unitField = new SelectField( unitKey, MSG.getMsg( "DeviceWarrantyEndApproaching.unit" ),
                                             new ArrayList<LocalizedKey>()
                                             {
                                               {
                                                 add( new LocalizedKey( DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_UNIT_DAY,
                                                                        MSG.getMsg( "DeviceWarrantyEndApproaching.unit.days" ) ) );
                                                 add( new LocalizedKey( DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_UNIT_WEEK,
                                                                        MSG.getMsg( "DeviceWarrantyEndApproaching.unit.weeks" ) ) );
                                                 add( new LocalizedKey( DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_UNIT_MONTH,
                                                                        MSG.getMsg( "DeviceWarrantyEndApproaching.unit.months" ) ) );
                                               }
                                             } );
    unitField.setValue( secondBoundary ? DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_UNIT_MONTH
                                       : DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_UNIT_WEEK );
    // Same visibility rule as the amount field, tied to this boundary's own direction field.
    unitField.setConditions( Arrays.<FieldCondition>asList( FieldCondition.visible( directionField,
                                                                                   FieldCondition.OP.notequal,
                                                                                   PROPERTY_AT_EXECUTION ) ) );
    fields.add( unitField );
  }

  /**
   * Checks one boundary in a fixed order: direction first, then amount, then unit; at execution
   * ends the check early so stale amount and unit values are not checked.
   */
  private static void validateBoundary( SeriesDefinition definition, boolean secondBoundary ) throws ValidationException
  {
    String direction = boundaryDirection( definition, secondBoundary );
    if( !isSupportedDirection( direction ) )
    {
      throw new ValidationException( MSG.getMsg( "DeviceWarrantyEndApproaching.boundaryError" ) );
    }
    if( PROPERTY_AT_EXECUTION.equals( direction ) )
    {
      return;
    }

    // Legacy values are mapped first, so "3weekago" is checked as "3" and passes.
    String amount = boundaryAmount( definition, secondBoundary );
    try
    {
      // Zero and negative amounts are sent through NumberFormatException so they end in the same
      // error as unparsable ones.
      if( Integer.parseInt( amount ) <= 0 )
      {
        throw new NumberFormatException();
      }
    }
    catch( NumberFormatException | NullPointerException ex )
    {
      // A null, non-numeric, out-of-int-range, zero or negative amount all produce
      // positiveAmountError; for example "atexecution" maps to "0" and fails here whenever an
      // explicit direction other than at execution is stored.
      throw new ValidationException( MSG.getMsg( "DeviceWarrantyEndApproaching.positiveAmountError" ) );
    }

    // The unit is checked last, after boundaryUnit has possibly derived week from a legacy amount.
    if( !isSupportedUnit( boundaryUnit( definition, secondBoundary ) ) )
    {
      throw new ValidationException( MSG.getMsg( "DeviceWarrantyEndApproaching.boundaryError" ) );
    }
  }

  private static String comparisonMode( SeriesDefinition definition )
  {
    String mode = definition.getProperty( DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_BEFORE_OR_AFTER );
    // Returns the stored mode only if it is before, after or between; null or any other string
    // becomes before.
    return DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_BEFORE.equals( mode )
           || DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_AFTER.equals( mode )
           || DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_BETWEEN.equals( mode )
           ? mode
           : DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_BEFORE;
  }

  /**
   * Builds the summary text for one boundary; expects an amount that parses as an integer, as
   * validateBoundary ensures.
   */
  private static String formatBoundary( SeriesDefinition definition, boolean secondBoundary )
  {
    String direction = boundaryDirection( definition, secondBoundary );
    if( PROPERTY_AT_EXECUTION.equals( direction ) )
    {
      return MSG.getMsg( "DeviceWarrantyEndApproaching.boundaryAt" );
    }

    int amount = Integer.parseInt( boundaryAmount( definition, secondBoundary ) );
    // The unit value becomes part of the message key, for example
    // "DeviceWarrantyEndApproaching.week" filled with the amount 2.
    String unitKey = "DeviceWarrantyEndApproaching." + boundaryUnit( definition, secondBoundary );
    String amountWithUnit = MSG.getMsg( unitKey, Integer.valueOf( amount ) );
    // Any direction other than before execution uses the after text, so a stored value that is
    // neither is summarized as after.
    return MSG.getMsg( PROPERTY_BEFORE_EXECUTION.equals( direction )
                       ? "DeviceWarrantyEndApproaching.boundaryBefore" : "DeviceWarrantyEndApproaching.boundaryAfter",
                       amountWithUnit );
  }

  /**
   * Turns one boundary into a point in time relative to executionTime; expects a boundary that
   * validateBoundary has accepted.
   */
  private static ZonedDateTime calculateBoundary( SeriesDefinition definition, boolean secondBoundary, ZonedDateTime executionTime )
  {
    String direction = boundaryDirection( definition, secondBoundary );
    if( PROPERTY_AT_EXECUTION.equals( direction ) )
    {
      return executionTime;
    }

    int amount = Integer.parseInt( boundaryAmount( definition, secondBoundary ) );
    // Before execution negates the amount; example: amount 2, before, month gives
    // executionTime.plusMonths(-2).
    int signedAmount = PROPERTY_BEFORE_EXECUTION.equals( direction ) ? -amount : amount;
    switch( boundaryUnit( definition, secondBoundary ) )
    {
      case PROPERTY_UNIT_DAY:
        return executionTime.plusDays( signedAmount );
      case PROPERTY_UNIT_MONTH:
        return executionTime.plusMonths( signedAmount );
      // Week and any other unit fall through here and add weeks.
      default:
        return executionTime.plusWeeks( signedAmount );
    }
  }

  // Values like "atexecution", "2week" or "2weekago" in the amount property are mapped to amount, unit and direction
  static String boundaryAmount( SeriesDefinition definition, boolean secondBoundary )
  {
    String value = definition.getProperty( secondBoundary ? PROPERTY_TIME_2 : PROPERTY_TIME_1 );
    if( "atexecution".equals( value ) )
    {
      return "0";
    }
    if( value != null && value.matches( "[1-8]week(ago)?" ) )
    {
      return value.substring( 0, 1 );
    }
    return value;
  }

  /**
   * Returns the stored unit when it is non-blank; only a null or blank unit with a legacy amount
   * or a plain positive integer such as "5" is taken as week.
   */
  static String boundaryUnit( SeriesDefinition definition, boolean secondBoundary )
  {
    String value = definition.getProperty( secondBoundary ? PROPERTY_TIME_2_UNIT : PROPERTY_TIME_1_UNIT );
    String amount = definition.getProperty( secondBoundary ? PROPERTY_TIME_2 : PROPERTY_TIME_1 );
    if( (value == null || value.isBlank()) && amount != null )
    {
      // "[1-9][0-9]*" excludes "0" and numbers with leading zeros, which keep the blank unit and
      // later fail isSupportedUnit.
      if( "atexecution".equals( amount ) || amount.matches( "[1-8]week(ago)?" ) || amount.matches( "[1-9][0-9]*" ) )
      {
        return PROPERTY_UNIT_WEEK;
      }
    }
    return value;
  }

  /**
   * Derives the direction only when the stored one is null or blank: "atexecution" gives at
   * execution, "2weekago" before, "2week" or "7" after; otherwise the stored value is returned,
   * possibly null.
   */
  static String boundaryDirection( SeriesDefinition definition, boolean secondBoundary )
  {
    String value = definition.getProperty( secondBoundary ? PROPERTY_TIME_2_DIRECTION : PROPERTY_TIME_1_DIRECTION );
    String amount = definition.getProperty( secondBoundary ? PROPERTY_TIME_2 : PROPERTY_TIME_1 );
    if( (value == null || value.isBlank()) && "atexecution".equals( amount ) )
    {
      return PROPERTY_AT_EXECUTION;
    }
    if( (value == null || value.isBlank()) && amount != null && amount.matches( "[1-8]week(ago)?" ) )
    {
      // The "ago" suffix is the only sign of a past offset in the legacy form.
      return amount.endsWith( "ago" ) ? PROPERTY_BEFORE_EXECUTION : PROPERTY_AFTER_EXECUTION;
    }
    if( (value == null || value.isBlank()) && amount != null && amount.matches( "[1-9][0-9]*" ) )
    {
      return PROPERTY_AFTER_EXECUTION;
    }
    return value;
  }

  /**
   * {@inheritDoc}
   */
  public @Nonnull Set<String> getKeys( @Nonnull SeriesDefinition definition )
  {
    // Collects the two fixed device keys plus "asset." followed by the field key of every asset
    // field definition, not only the date fields; the set absorbs duplicate field keys.
    Set<String> result = new HashSet<>();
    result.add( KEY_DEVICE_ID );
    result.add( KEY_DEVICE_NAME );
    // The keys come from the registered field definitions, so they do not depend on the definition
    // passed in.
    List<AssetFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class );
    fieldDefinitions.stream()
                    .forEach( d -> {
                      String fieldKey = d.getFieldKey();
                      result.add( "asset." + fieldKey );
                    } );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isAvailable()
  {
    // Available only with a current user account that HDUsersAndGroups counts as a supporter; with
    // no current account the result is false.
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
  }

}
