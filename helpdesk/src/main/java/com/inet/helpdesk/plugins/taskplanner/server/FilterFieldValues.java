package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketcreated.TicketCreatedSeries;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Class responsible for caching the list of fields available to be filtered on, i.e. the fields displayed in the first
 * dropdown selector in the condition settings dialogs for current filterable fields.
 */
public class FilterFieldValues
{

  /**
   * One counter shared by every instance: invalidateCache bumps it once, and each instance notices
   * the change on its next getFilterFieldChooser call and rebuilds its own lists.
   */
  private static final AtomicLong cacheVersion = new AtomicLong( 0 );

  /**
   * Matches cacheVersion only right after a rebuild. The constructor rebuilds straight away, so -1
   * is overwritten before any comparison; the counter starts at 0 and only counts up.
   */
  private long cachedVersion = -1;

  private ArrayList<Field> filterFieldsWithNone = new ArrayList<>();

  private ArrayList<Field> filterFieldsWithoutNone = new ArrayList<>();

  private List<DataEntry> categoryKeys = new ArrayList<>();

  private List<DataEntry> itilKeys = new ArrayList<>();

  private List<DataEntry> classificationKeys = new ArrayList<>();

  private List<DataEntry> priorityKeys = new ArrayList<>();

  private List<DataEntry> resourceKeys = new ArrayList<>();

  private List<DataEntry> resourceKeysNoCustom = new ArrayList<>();

  private List<DataEntry> customerLocationKeys = new ArrayList<>();

  private List<DataEntry> actionKeys = new ArrayList<>();

  private List<LocalizedKey> ownerFieldKeys = new ArrayList<>();

  private FilterableFieldListGenerator fieldListGenerator;

  /**
   * Create a new FilterFieldValues using the given FilterableFieldListGenerator.
   *
   * @param fieldListGenerator the field list generator to use for caching the filter fields.
   */
  public FilterFieldValues( FilterableFieldListGenerator fieldListGenerator )
  {
    this.fieldListGenerator = fieldListGenerator;
    regenerateCache();
  }

  private void regenerateCache()
  {
    long version = cacheVersion.get();
    FilterableFieldListGenerator generator = fieldListGenerator;
    this.categoryKeys = generator.getCategoryKeys();
    this.itilKeys = generator.getItilKeys();
    this.classificationKeys =  generator.getClassificationKeys();
    this.priorityKeys =  generator.getPriorityKeys();
    this.resourceKeys =  generator.getResourceKeys( true, true );
    this.resourceKeysNoCustom =  generator.getResourceKeys( false, false );
    this.customerLocationKeys =  generator.getCustomerLocationKeys();
    this.ownerFieldKeys =  generator.getOwnerFieldKeys();
    this.actionKeys =  generator.getActionKeys();

    this.filterFieldsWithNone = getFilterFieldChooserInternal( true );
    this.filterFieldsWithoutNone = getFilterFieldChooserInternal( false );
    this.cachedVersion = version;
  }

  /**
   * Get a cached list of Fields to be used as the value of the first dropdown menu selector in a condition settings
   * dialog, including the "none"-resource.
   * <p>
   * The list contains one entry per field used to filter on, with an identifier in {@link Field#getValue()} to be
   * returned to the server to identify the specific filter field selected by the user.
   *
   * @return the list of filterable fields.
   */
  public ArrayList<Field> getFilterFieldChooser()
  {
    return getFilterFieldChooser( true );
  }

  /**
   * Get a cached list of Fields to be used as the value of the first dropdown menu selector in a condition settings
   * dialog. Whether the "none"-resource is included is decided by the parameter.
   * <p>
   * The list contains one entry per field used to filter on, with an identifier in
   * {@link Field#getValue()} to be returned to the server to identify the specific filter field selected by the user.
   *
   * @param includeNoneResource set to true to include an entry for a resource value of "none", false to not include
   *          this option.
   * @return the list of filterable fields.
   */
  public ArrayList<Field> getFilterFieldChooser( boolean includeNoneResource )
  {
    // A stale instance rebuilds every cached list here, not just the one asked for. That keeps the
    // "with none" and "without none" lists at the same version.
    if( cachedVersion != cacheVersion.get() )
    {
      regenerateCache();
    }

    // The cached list itself is returned, not a copy, so callers share it and must not modify it.
    // An empty cached list is not trusted: the generator is asked again on every call, and that
    // result is not stored.
    if( includeNoneResource && !filterFieldsWithNone.isEmpty() )
    {
      return filterFieldsWithNone;
    }

    if( !includeNoneResource && !filterFieldsWithoutNone.isEmpty() )
    {
      return filterFieldsWithoutNone;
    }

    return getFilterFieldChooserInternal( includeNoneResource );
  }

  /**
   * Get a list of Fields to be used as the value of the first dropdown menu selector in a condition settings
   * dialog. Whether the "none"-resource is included is decided by the parameter. This method also decides which
   * filter fields will be included, depending on the parameter additionalFilterTypes.
   * <p>
   * The list contains one Field per field used to filter on, with a value identifying the specific field selected by
   * the user.
   *
   * @param includeNoneResource set to true to include an entry for a resource value of "none", false to not include
   *          this option.
   * @param additionalFilterTypes set which fields shall be included in the return list.
   * @return the list of filterable fields.
   */
  public ArrayList<Field> getFilterFieldChooser( boolean includeNoneResource, Set<String> additionalFilterTypes )
  {
    // The variant with filter types is never cached. Only the key lists and field lists used
    // elsewhere are brought up to date here, and the result is always built fresh.
    if( cachedVersion != cacheVersion.get() )
    {
      regenerateCache();
    }

    return getFilterFieldChooserInternal( includeNoneResource, additionalFilterTypes );
  }

  /**
   * Method for calculating the list of filterable fields.
   *
   * @param includeNoneResource set to true to include an entry for resource = "none", false to avoid including this
   *          option.
   * @return the list of filterable fields.
   */
  private ArrayList<Field> getFilterFieldChooserInternal( boolean includeNoneResource )
  {
    ArrayList<Field> fields = new ArrayList<>();

    FilterableFieldListGenerator generator = fieldListGenerator;
    List<Field> filterableFields = generator.generateFilterableFieldList( includeNoneResource );

    // A null from the generator becomes an empty list. The result is a new ArrayList, so later
    // changes to it never reach the generator's list.
    if( filterableFields != null )
    {
      fields.addAll( filterableFields );
    }
    return fields;
  }

  /**
   * Method for calculating the list of filterable fields, used by
   * <code>getFilterFieldChooser( boolean, Set<String> )</code>.
   *
   * @param includeNoneResource set to true to include an entry for resource = "none", false to avoid including this
   *          option.
   * @param additionalFilterTypes a set of filter types, i.e. discriminators such as FilterTypeCategory, passed on to
   *          the field list generator.
   * @return the list of filterable fields.
   */
  private ArrayList<Field> getFilterFieldChooserInternal( boolean includeNoneResource, Set<String> additionalFilterTypes )
  {
    ArrayList<Field> fields = new ArrayList<>();

    FilterableFieldListGenerator generator = fieldListGenerator;
    List<Field> filterableFields = generator.generateFilterableFieldList( includeNoneResource, additionalFilterTypes );

    // Same null handling as the single-argument variant. The result is a new list that is not
    // stored in the cache.
    if( filterableFields != null )
    {
      fields.addAll( filterableFields );
    }
    return fields;
  }

  /**
   * Invalidates the cache and triggers regeneration of the cache when necessary.
   */
  public static void invalidateCache()
  {
    // Instances rebuild lazily, only on their next getFilterFieldChooser call. Nothing is
    // recomputed in this call.
    cacheVersion.incrementAndGet();
  }

  /**
   * Get a modifiable Set of the default filter types.
   *
   * @return Set with filter types of 1) FilterTypeResource, 2) FilterTypeCategory, 3) FilterTypeInquiryText, 4)
   *         FilterTypeReadStatus, 5) FilterTypeOwnerField, 6) FilterTypeCustomerLocation, 7) FilterTypeProcessFilter, 8)
   *         FilterTypeTicketChannel, 9) FilterTypeLastModified, and 10) FilterTypeCreated.
   */
  public static Set<String> getDefaultFilterList()
  {
    // A new HashSet is built on every call, so callers may add or remove types without affecting
    // other callers.
    Set<String> list = new HashSet<>(
        Arrays.asList( "FilterTypeResource", "FilterTypeCategory", "FilterTypeInquiryText", "FilterTypeReadStatus",
            "FilterTypeOwnerField", "FilterTypeCustomerLocation", "FilterTypeProcessFilter", "FilterTypeTicketChannel",
            "FilterTypeLastModified", "FilterTypeCreated" ) );
    return list;
  }

  /**
   * Calculate a set of "SummaryInfo" entries to give a user feedback on which filter options have been chosen.
   * <p>
   * Same as the variant with a label parameter, using an empty label parameter.
   *
   * @param definition contains the properties that have been defined by the user to configure the filter.
   * @param language is the string identifying a suitable language for rendering field names for configuration fields
   *          and for the corresponding values.
   * @param prefixLabel is the label to use for describing the <i>prefix</i> property.
   * @param label is the message key of the label to use for describing the field of interest, or an empty string.
   * @param desc is the key value that describes the SummaryEntry summary field to render.
   * @return the SummaryInfo to give the user feedback in some dialog.
   */
  public SummaryInfo getSummary( AbstractDefinition definition, String language, String prefixLabel, String label,
      String desc )
  {
    return getSummary( definition, language, prefixLabel, label, "", desc );
  }

  /**
   * Calculate a set of "SummaryInfo" entries to give a user feedback on which filter options have been chosen.
   * <p>
   * The method supports existance of a second filter type that is combined by AND or OR with the first filter type,
   * providing more than one actionable filter in those definitions that support it.
   *
   * @param definition contains the properties that have been defined by the user to configure the filter.
   * @param language is the string identifying a suitable language for rendering field names for configuration fields
   *          and for the corresponding values.
   * @param prefixLabel is the label to use for describing the <i>prefix</i> property.
   * @param label is the message key of the label to use for describing the field of interest, or an empty string.
   * @param labelParam a parameter for the label message, or an empty string for none.
   * @param desc is the key value that describes the SummaryEntry summary field to render.
   * @return the SummaryInfo to give the user feedback in some dialog.
   */
  public SummaryInfo getSummary( AbstractDefinition definition, String language, String prefixLabel, String label,
      String labelParam, String desc )
  {
    String andLabel = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SecondFilter.AndLabel" );
    String orLabel = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SecondFilter.OrLabel" );

    // Only runs when the generator holds no display names yet. The returned list is ignored. The
    // call comes before getStringToAdd, which looks up type names in that map and shows an empty
    // name where none is found.
    if( fieldListGenerator.getFilterTypeValuesMap().size() == 0 )
    {
      this.getFilterFieldChooser();
    }
    List<SummaryEntry> summary = new ArrayList<>();
    String typeKey = definition.getProperty( "FilterType" );
    // A missing FilterType is handled like FilterTypeNone. Either one gives a single entry with an
    // empty label and only "prefixLabel...".
    if( ( !"FilterTypeNone".equals( typeKey ) && typeKey != null ) )
    {
      // An empty label is kept as an empty string and is not looked up as a message key.
      if( !"".equals( label ) )
      {
        if( "".equals( labelParam ) )
        {
          label = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( label );
        }
        else
        {
          label = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( label, labelParam );
        }
      }
      String toAdd = getStringToAdd( definition, language, desc, typeKey, "");

      String property = definition.getProperty( "SecondFilterAndOrNone" );
      String secondSuffix = "";
      // Only SecondFilterAnd and SecondFilterOr add a second part. SecondFilterNone, any other
      // value, or a missing property leave the summary with the first filter only.
      if( property != null )
      {
        if( property.equals( "SecondFilterAnd" ) )
        {
          secondSuffix = " " + andLabel + " ";
        }
        else if( property.equals( "SecondFilterOr" ) )
        {
          secondSuffix = " " + orLabel + " ";
        }
      }
      // The padding spaces alone count as blank, so the second filter is also dropped when the
      // localized and/or label comes out empty.
      if( !secondSuffix.isBlank() )
      {
        String secondTypeKey = definition.getProperty( "Second.FilterType" );
        if( secondTypeKey == null )
        {
          // a missing second filter type is treated as no filter
          secondTypeKey = "FilterTypeNone";
        }
        secondSuffix += getStringToAdd( definition, language, desc, secondTypeKey, "Second.");
      }

      // Example: prefixLabel "Tickets" with an AND second filter gives "Tickets, <first part> <and
      // label> <second part>".
      summary.add( new SummaryEntry( label, prefixLabel + ", " + toAdd + secondSuffix ) );
    }
    else
    {
      summary.add( new SummaryEntry( "", prefixLabel + "..." ) );
    }

    return new SummaryInfo( summary );
  }

  /**
   * Render parts of the summary line for the given first or second filter.
   * @param definition  is the representation of the filter
   * @param language is the language we are operating in
   * @param desc is the key to format the summary string for this field
   * @param typeKey is the key for which field this line is used.
   * @param propPrefix is the prefix needed to get a specific property from the filter. An empty string indicates that this is the first filter, the property key starts with Second. for the second filter.
   * @return the summary string for this filter.
   */
  private String getStringToAdd( AbstractDefinition definition, String language, String desc, String typeKey, String propPrefix )
  {
    String _typeKey = typeKey;
    // Missing language or an unknown type key gives an empty type name rather than an error.
    String typeString = fieldListGenerator.getFilterTypeValuesMap().
        getOrDefault( language, new ArrayList<>() ).stream().
        filter( k -> k.getKey().equals( _typeKey ) ).
        findFirst().
        map( LocalizedKey::getDisplayName ).
        orElse( "" );

    String subString = "";

    String filterValueString;
    switch( typeKey )
    {
      case "FilterTypeCategory":
        String catId = definition.getProperty( propPrefix + TicketCreatedSeries.PROPERTY_CATEGORY );
        filterValueString = this.categoryKeys.stream().
            filter( k -> k.getValue().equals( catId ) ).
            findFirst().
            map( DataEntry::getLabel ).
            orElse( "" );
        break;
      case "FilterTypeInquiryText":
        // desc is extended to pick a message variant, e.g. "summary.key" becomes
        // "summary.key.contains". The final message always gets typeString, value and subString as
        // its three arguments.
        desc += ".contains";
        filterValueString = definition.getProperty( propPrefix + "InquiryText" );

        if ( filterValueString == null ) filterValueString = "";
        break;
      case "FilterTypeActionStepText":
        desc += ".contains";
        filterValueString = definition.getProperty( propPrefix + "ActionStepText" );

        if ( filterValueString == null ) filterValueString = "";
        break;
      case "FilterTypeResource":
        List<DataEntry> keys = this.resourceKeys;
        // Lookup order is noNoneEntry, then Resource, then noCustomEntry. Only the last fallback
        // switches to the key list without the extra entries, so its value is matched against that
        // list.
        String resIfCustomEntry = definition.getProperty( propPrefix + "Resource.noNoneEntry" );
        if( resIfCustomEntry == null )
        {
          resIfCustomEntry = definition.getProperty( propPrefix + "Resource" );
        }
        if( resIfCustomEntry == null )
        {
          // fall back to the resource property without the custom entry
          resIfCustomEntry = definition.getProperty( propPrefix + "Resource.noCustomEntry" );
          keys = this.resourceKeysNoCustom;
        }
        final String resource = resIfCustomEntry;
        filterValueString = keys.stream().
            filter( k -> k.getValue().equals( resource ) ).
            findFirst().
            map( DataEntry::getLabel ).
            orElse( "" );
        break;
      case "FilterTypeCustomerLocation":
        String customerLocation = definition.getProperty( propPrefix + TicketCreatedSeries.PROPERTY_CUSTOMER_LOCATION );
        filterValueString = this.customerLocationKeys.stream().filter( k -> k.getValue().equals( customerLocation ) ).
            findFirst().
            map( DataEntry::getLabel ).
            orElse( "" );
        break;
      case "FilterTypeOwnerField":
        String ownerField = definition.getProperty( propPrefix + "OwnerField" );

        // A field key that is no longer among the owner fields is shown with the CategoryNoLonger
        // text in the parentheses.
        String chosenFieldKey = this.ownerFieldKeys.stream().
            filter( k -> k.getKey().equals( ownerField ) ).
            findFirst().
            map( LocalizedKey::getDisplayName ).
            orElse( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "CategoryNoLonger" ) );
        typeString = typeString + " (" + chosenFieldKey + ")";

        boolean isDateField = false;
        List<FieldDefinition> userFields = this.fieldListGenerator.getEligibleUserFieldDefinitions();
        for( FieldDefinition userField : userFields )
        {
          if( ownerField.equals( userField.getFieldKey() ) && ( "fieldtype_date".equals( userField.getDisplayType() ) || "fieldtype_date_time".equals( userField.getDisplayType() ) ) )
          {
            isDateField = true;
          }
        }
        // Date and date-time owner fields read OwnerFieldDateValue and the ".within" message. All
        // other owner fields read OwnerFieldValue and the ".contains" message.
        desc += isDateField ? ".within" : ".contains";
        if( isDateField )
        {
          filterValueString = definition.getProperty( propPrefix + "OwnerFieldDateValue" );
          filterValueString = getDatePeriodLabel( filterValueString );
        }
        else
        {
          filterValueString = definition.getProperty( propPrefix + "OwnerFieldValue" );
        }
        if( filterValueString == null )
        {
          filterValueString = "";
        }
        break;
      case "FilterTypeProcessFilter":
        // Without the ticketprocess plugin only a fixed notice is shown, and no process properties
        // are read.
        if( !ServerPluginManager.getInstance().isPluginLoaded( "ticketprocess" ) )
        {
          return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter.noplugin" );
        }

        desc += ".process";
        String typeOfProcessFilter = definition.getProperty( propPrefix + "FilterTypeProcessFilter" );
        // Any value other than anyprocess, none or specific throws IllegalArgumentException, and
        // that includes a missing property.
        if( "ProcessFilter.anyprocess".equals( typeOfProcessFilter ) )
        {
          filterValueString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter.anyprocess.summary" );
        }
        else if( "ProcessFilter.none".equals( typeOfProcessFilter ) )
        {
          filterValueString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter.none.summary" );
        }
        else if( "ProcessFilter.specific".equals( typeOfProcessFilter ) )
        {
          filterValueString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter.specific.summary" );
          String specificProcess = definition.getProperty( propPrefix + "PropProcess" );
          // A process that no longer exists is shown as deleted, and no activity is looked up for
          // it.
          TicketProcess process = getTPMInstance().getProcess( GUID.valueOf( specificProcess ) );
          subString = " (" + ( process == null ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcess.DeletedProcess" ) : process.getName() ) + ")";
          // now find any specific activity.
          String specificActivity = definition.getProperty( propPrefix + "." + specificProcess + ".PropActivity" );
          if( process != null && specificActivity != null && !specificActivity.isBlank() )
          {
            Activity activity = process.getActivity( GUID.valueOf( specificActivity ) );
            if( activity != null )
            {
              subString += HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter.specificactivity.summary", activity.getName() );
            }
          }
        }
        else
        {
          throw new IllegalArgumentException( "unknown filter value " + typeOfProcessFilter );
        }
        // Returns early with a two-argument message and no type name. The subcategory and
        // subresource suffix below is never added to process filters.
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( desc, filterValueString, subString );
      case "FilterTypeLastModified":
        // desc is not extended for these types; the date wording comes from getDateFilterSummary.
        filterValueString = getDateFilterSummary( definition, propPrefix, "LastModified" );
        break;
      case "FilterTypeCreated":
        filterValueString = getDateFilterSummary( definition, propPrefix, "Created" );
        break;
      case "FilterTypeReadStatus":
        String v = definition.getProperty( propPrefix + "ReadStatusValue" );
        if( "unread".equals( v ) )
        {
          filterValueString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ReadStatus.unread" );
        }
        else if( "read".equals( v ) )
        {
          filterValueString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ReadStatus.read" );
        }
        else
        {
          // Any read status other than "unread" or "read" shows an empty value.
          filterValueString = "";
        }
        break;
      case "FilterTypeTicketChannel":
        String ticketChannel = definition.getProperty( propPrefix + "TicketChannel" );
        filterValueString = TicketChannelFilterSupport.getDisplayName( ticketChannel );
        break;
      default:
        // check if it can be a TicketFieldDefinition
        List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        // Sorting by priority decides which definition wins when several share a field key. The
        // first match is used and the loop breaks.
        Collections.sort( fieldDefs, Comparator.comparingInt( TicketFieldDefinition::getPriority ) );

        // If no definition matches the type key, the value stays empty and desc keeps its base
        // key.
        filterValueString = "";

        for( TicketFieldDefinition d : fieldDefs )
        {
          if( typeKey.equals( d.getFieldKey() ) )
          {
            // Ticket field properties put the prefix after "fflg.", e.g. "fflg.Second.<fieldKey>".
            filterValueString = definition.getProperty( "fflg." + propPrefix + d.getFieldKey() );

            String displayType = d.getEditDefinition().getDisplayType();
            // The stored value is milliseconds since 1970 and is converted back to a time for
            // display. Null or empty shows an empty value.
            if( displayType.equals( "timeonlyvalue" ) )
            {
              if( filterValueString != null && !filterValueString.equals( "" ) )
              {
                filterValueString = FieldTypeTime.fromMillisSince1970( Long.valueOf( filterValueString ) );
              }
              else
              {
                filterValueString = "";
              }
            }
            else if( displayType.equals( "dateonlyvalue" ) || displayType.equals( "datevalue" ) )
            {
              // Only a non-null value switches to the ".within" message. A missing value keeps the
              // base message with an empty value.
              if( filterValueString != null )
              {
                filterValueString = getDatePeriodLabel( filterValueString );
                desc += ".within";
              }
              else
              {
                filterValueString = "";
              }
            }
            else if( displayType.equals( "textinput" ) || displayType.equals( "textarea" ) )
            {
              desc += ".contains";
            }
            else if( displayType.equals( "currency" ) || displayType.equals( "integer" ) ||
                     displayType.equals( "double" ) )
            {
              // extend the property key to the preBox key
              String op = definition.getProperty( "fflg." + propPrefix + d.getFieldKey() + ".prebox" );
              if( op != null )
              {
                // The saved operator picks the message variant, e.g. op "numberprebox.greater"
                // turns desc into "<desc>.numberprebox.greater".
                desc += "." + op;
              }
            }
            else if( displayType.equals( "rating" ) )
            {
              // extend the property key to the preBox key
              String op = definition.getProperty( "fflg." + propPrefix + d.getFieldKey() + ".prebox" );
              if( op != null )
              {
                desc += "." + op;
              }
              filterValueString = RatingField.getDisplayValue( filterValueString, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "novalue" ) );
            }
            else if( displayType.equals( "ticketowner" ) )
            {
              String ownerGUID = filterValueString;
              // A blank owner shows the no-owner text. A malformed GUID and an unknown account
              // both show the CategoryNoLonger text.
              if( ownerGUID == null || ownerGUID.isBlank() )
              {
                filterValueString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketCreatedSeries.noowner" );
              }
              else
              {
                UserAccount userAccount = null;
                try
                {
                  GUID accountID = GUID.valueOf( ownerGUID );
                  userAccount = UserManager.getInstance().getUserAccount( accountID );
                }
                catch( IllegalArgumentException iae )
                {
                  // invalid GUID, handled as an unknown user below
                }
                if( userAccount == null )
                {
                  filterValueString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "CategoryNoLonger" );
                }
                else
                {
                  filterValueString = userAccount.getDisplayName();
                }
              }
            }
            else
            {
              // dropdown filter fields
              FieldEditDefinition edit = d.getEditDefinition();
              if( edit instanceof SelectEditDefinition )
              {
                // Up to 10,000 options from offset 0 are fetched with no search text. A saved
                // value not among them shows as empty.
                SelectOptionResult selectOptions = ( ( SelectEditDefinition )edit ).getSelectOptions( new ArrayList<>(), "", 10_000, 0 );
                List<SelectOption> options = selectOptions.getOptions();

                final String savedValue = filterValueString;
                filterValueString = options.stream().
                    filter( o -> Objects.equals( savedValue, o.getValue() ) ).
                    findFirst().
                    map( o -> o.getLabel() ).
                    orElse( "" );
              }
            }

            break;
          }
        }
        break;
    }

    // note if subcategories or subresources are included as well
    String includeSub = definition.getProperty( propPrefix + "IncludeSubcategories" );
    String includeSubRes = definition.getProperty( propPrefix + "IncludeSubresources" );

    // Only the string "true" (any case) enables the suffix, and a value of "0" suppresses it. The
    // suffix replaces subString, which is still empty for these two types.
    if( "FilterTypeCategory".equals( typeKey ) && includeSub != null && Boolean.valueOf( includeSub ) && !"0".equals( definition.getProperty( propPrefix + "Category" ) ) )
    {
      subString = " " + HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketCreatedSeriesSummaryInfoLabelOrSub" );
    }
    else if( "FilterTypeResource".equals( typeKey ) && includeSubRes != null && Boolean.valueOf( includeSubRes ) && !"0".equals( definition.getProperty( propPrefix + "Resource" ) ) )
    {
      subString = " " + HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketCreatedSeriesSummaryInfoLabelOrSubRes" );
    }

    String toAdd = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( desc, typeString, filterValueString, subString );

    return toAdd;
  }

  static TicketProcessManager tpmInstance;

  private static TicketProcessManager getTPMInstance()
  {
    // A preset tpmInstance takes precedence over the plugin manager lookup.
    if( tpmInstance != null )
    {
      return tpmInstance;
    }
    return ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
  }

  /**
   * Check that the configuration is valid, in particular that the condition is not configured with an empty second
   * part.
   *
   * @param definition contains the properties that have been defined by the user to configure the filter.
   * @param guid the GUID, not used by the validation
   * @throws ValidationException if the filter definition is invalid.
   */
  public void validate( @Nonnull AbstractDefinition definition, GUID guid ) throws ValidationException
  {

    final String prefixProp = "";

    String typeKey = definition.getProperty( "FilterType" );
    // The first filter is always checked. A first type of FilterTypeNone reaches no branch in
    // validateNotEmpty and passes.
    validateNotEmpty( definition, typeKey, prefixProp );

    String andOrNone = definition.getProperty( "SecondFilterAndOrNone" );
    String secondTypeKey = definition.getProperty( "Second.FilterType" );
    // A missing SecondFilterAndOrNone property counts as having a second filter here, while
    // getSummary treats it as none. Only the explicit FilterTypeNone is rejected. A missing second
    // type matches no branch and passes.
    if( !"SecondFilterNone".equals( andOrNone ) )
    {
      if( "FilterTypeNone".equals( secondTypeKey ) )
      {
        throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "value.mustHaveCondition" ) );
      }
      validateNotEmpty( definition, secondTypeKey, "Second." );
    }
  }

  /**
   * Validate that part (first or second condition) specified by the <code>prefixProp</code> type specified by the <code>typeKey</code>
   * has all mandatory parts entered.
   *
   * @param definition contains the properties that have been defined by the user to configure the filter.
   * @param typeKey the type of filter used, first or second filter.
   * @param prefixProp prefix of the property to check if it has content or not. Use the empty string for the first filter
   *                   type, and "Second." for the second filter type.
   * @throws ValidationException when a mandatory field is not specified
   */
  private void validateNotEmpty( AbstractDefinition definition, String typeKey, String prefixProp  )
      throws ValidationException
  {
    // Every branch below either sets value or returns early, so the starting value is never what
    // gets checked.
    String value = "";
    if( "FilterTypeInquiryText".equals( typeKey ) )
    {
      value = definition.getProperty( prefixProp + "InquiryText" );
    }
    else if( "FilterTypeActionStepText".equals( typeKey ) )
    {
      value = definition.getProperty( prefixProp + "ActionStepText" );
    }
    else if( "FilterTypeLastModified".equals( typeKey ) )
    {
      value = definition.getProperty( prefixProp + "LastModifiedDateValue" );
    }
    else if( "FilterTypeCreated".equals( typeKey ) )
    {
      value = definition.getProperty( prefixProp + "CreatedDateValue" );
    }
    else if( "FilterTypeReadStatus".equals( typeKey ) )
    {
      value = definition.getProperty( prefixProp + "ReadStatusValue" );
    }
    else if( "FilterTypeTicketChannel".equals( typeKey ) )
    {
      value = definition.getProperty( prefixProp + "TicketChannel" );
    }
    else if( Tickets.FIELD_IDENTIFIER.getKey().equals( typeKey ) )
    {
      value = definition.getProperty( "fflg." + prefixProp + Tickets.FIELD_IDENTIFIER.getKey() );
    }
    else if( "FilterTypeOwnerField".equals( typeKey ) )
    {
      value = definition.getProperty( prefixProp + "OwnerFieldValue" );

      // For date and date-time owner fields the date value is required instead of the text value.
      List<FieldDefinition> userFields = this.fieldListGenerator.getEligibleUserFieldDefinitions();
      String whichOwnerField = definition.getProperty( prefixProp + "OwnerField" );
      for( FieldDefinition userField : userFields )
      {
        if( whichOwnerField.equals( userField.getFieldKey() ) && ( "fieldtype_date".equals( userField.getDisplayType() ) || "fieldtype_date_time".equals( userField.getDisplayType() ) ) )
        {
          value = definition.getProperty( prefixProp + "OwnerFieldDateValue" );
        }
      }
    }
    else
    {
      // check the ticket field definitions for a matching field
      List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
      Collections.sort( fieldDefs, Comparator.comparingInt( TicketFieldDefinition::getPriority ) );

      for( TicketFieldDefinition d : fieldDefs )
      {
        if( d.getFieldKey().equals( typeKey ) )
        {
          // Get the string value
          value = definition.getProperty( "fflg." + prefixProp + d.getFieldKey() );
          String displayType = d.getEditDefinition().getDisplayType();
          // Only text, number and rating fields are checked. Date, time, select and owner fields
          // of this kind pass with any value.
          if( displayType.equals( "textinput" ) || displayType.equals( "textarea" ) )
          {
            if( value == null || value.isBlank() )
            {
              throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "value.mustnotbeblank" ) );
            }
          }
          else if( displayType.equals( "integer" ) || displayType.equals( "double" ) )
          {
            String op = definition.getProperty( "fflg." + prefixProp + d.getFieldKey() + ".prebox" );
            // Only greater and less-than need a number. Other operators, or none at all, accept an
            // empty value.
            if( ( "numberprebox.greater".equals(op) || "numberprebox.lessthan".equals( op ) ) && ( value == null || value.isBlank() ) )
            {
              // greater and less-than comparisons need a value
              throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "value.mustnotbeblank" ) );
            }
          }
          else if( displayType.equals( "rating" ) )
          {
            String op = definition.getProperty( "fflg." + prefixProp + d.getFieldKey() + ".prebox" );
            validateRatingValue( value, op );
          }
          return;
        }
      }

      // no matching field definition, nothing to validate
      return;
    }

    if( value == null || value.isBlank() )
    {
    throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "value.mustnotbeblank" ) );
    }
  }

  private void validateRatingValue( String value, String op ) throws ValidationException{
    if( value == null )
    {
    throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "value.mustnotbeblank" ) );
    }
    // A null rating is always rejected. An empty one passes only with no operator, equal or not
    // equal, and any other operator needs a value.
    if( value.isEmpty() )
    {
      // an empty rating is only allowed without operator or for (not) equal comparisons
      if( op == null || "numberprebox.equal".equals( op ) || "numberprebox.notequal".equals( op ) )
      {
        return;
      }
      throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "value.mustnotbeblank" ) );
    }
    // The error message gets the rejected text as its argument.
    if( !RatingField.isValidValue( value ) )
    {
    throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "NotNumber", value ) );
    }
  }

  /**
   * Get summary string for date filters (LastModified and Created). Uses saved mode (before/within) and date period.
   *
   * @param definition filter definition properties
   * @param propPrefix prefix for property keys (e.g. "Second." for second filter)
   * @param baseName base property name ("LastModified" or "Created")
   * @return formatted summary string
   */
  private String getDateFilterSummary( AbstractDefinition definition, String propPrefix, String baseName )
  {
    // Only "before" selects the before wording. Any other mode, including a missing one, gives the
    // within wording.
    String mode = definition.getProperty( propPrefix + baseName + "DateMode" );
    // Example: propPrefix "Second." and baseName "Created" read "Second.CreatedDateMode" and
    // "Second.CreatedDateValue".
    String datePeriod = definition.getProperty( propPrefix + ( baseName.equals( "LastModified" )
        ? "LastModifiedDateValue"
        : "CreatedDateValue" ) );
    String periodLabel = getDatePeriodLabel( datePeriod );

    if( "before".equals( mode ) )
    {
      return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "dateFilter.summary.before", periodLabel );
    }
    return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "dateFilter.summary.within", periodLabel );
  }

  /**
   * Get human-readable label for date period value. Values are a week count (e.g. "8", "40", "104") or one of
   * 1month, 3months, 6months, 1year and 3years. Missing or unparsable values are shown as one week.
   *
   * @param datePeriod the stored date period value
   * @return formatted label (e.g. "8 weeks", "1 month")
   */
  private String getDatePeriodLabel( String datePeriod )
  {
    // A missing period is labelled as one week, the same as "1".
    if( datePeriod == null || datePeriod.isBlank() )
    {
      return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 1 );
    }

    switch( datePeriod )
    {
      case "1":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 1 );
      case "3months":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "months", 3 );
      case "6months":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "months", 6 );
      case "1year":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "years", 1 );
      case "3years":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "years", 3 );
      case "2":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 2 );
      case "3":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 3 );
      case "4":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 4 );
      case "5":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 5 );
      case "6":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 6 );
      case "7":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 7 );
      case "8":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 8 );
      case "1month":
        return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "months", 1 );

      // Other numeric strings are week counts, e.g. "40" gives the weeks message with 40. Text
      // that is neither a listed keyword nor an integer falls back to one week.
      default:
        // Try to parse as week count
        try
        {
          int weeks = Integer.parseInt( datePeriod );
          return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", weeks );
        }
        catch( NumberFormatException e )
        {
          return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "weeks", 1 );
        }
    }
  }

}
