/*
 * Converts ticket processes in both directions between the server model (an ActiveProcess with its
 * TicketProcess definition and settings) and a JSON form for the process editor. from() copies the
 * metadata, activities and parallel tickets into descriptions, runs validation, and stores any
 * failure as an HTML error message whose link lets the client scroll to the activity or parallel
 * ticket involved. to() rebuilds activities, parallel tickets and conditions from the
 * descriptions, and generates new GUIDs for a process or parallel ticket that has none.
 * convertActivity turns per-field start settings into ProcessTicketData, where setting 1 means a
 * concrete value, 2 a reference and 3 a reference with a suffix. convertCondition resolves
 * condition types through the plugin manager.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.model.general.RelativeOrAbsoluteDate;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessValueReference;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessSettings;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.TicketFieldHasValue_Value;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Detailed information about a process.
 *
 */
@JsonData
public class ProcessDetailsDescription
{

  private GUID id;

  /**
   * Starts empty, and from() replaces a null name or description with an empty string, so neither
   * field is null after from().
   */
  private String name = "";

  private String description = "";

  /**
   * Stays null when validation passes; otherwise it holds an HTML fragment built in from().
   */
  private String errorMessage;

  /**
   * Left out of the JSON output while null.
   */
  @JsonExcludeNull
  private GUID startActivityId;

  private List<ActivityDetailsDescription> activities = new ArrayList<>();

  private List<ParallelTicketDescription> parallelTickets = new ArrayList<>();

  /**
   * Both defaults are read from configuration each time an instance is created, so an instance
   * whose fields are not set afterwards keeps the configured values. from() overwrites them with
   * the process's own settings.
   */
  private String autoResourceAccess =
                                    TicketProcessManager.CONFIGVALUE_DEFAULT_ADDITIONAL_ACCESS_LEVEL.get().name();

  private boolean canBeChangedWhenActive =
                                         TicketProcessManager.CONFIGVALUE_DEFAULT_PROCESS_EDITABLE_ON_APPLICATION
                                           .get();

  /**
   * Passed through unchanged between TicketProcessSettings and the client, keyed by GUID.
   */
  private Map<GUID, Long> parallelTicketLatestStarts;

  /**
   * @return the id
   */
  public GUID getId()
  {
    return id;
  }

  /**
   * Create a detailed process description from an {@link ActiveProcess} object.
   *
   * @param activeProcess the {@link ActiveProcess} to create the detailed description from.
   * @return the {@link ProcessDetailsDescription}
   */
  public static ProcessDetailsDescription from( ActiveProcess activeProcess )
  {
    TicketProcess ticketProcess = activeProcess.getProcessDefinition();

    ProcessDetailsDescription pdd = new ProcessDetailsDescription();
    pdd.id = ticketProcess.getId();
    pdd.name = ticketProcess.getName() == null ? "" : ticketProcess.getName();
    pdd.description = ticketProcess.getDescription() == null ? "" : ticketProcess.getDescription();
    // Requires the process to have a start activity; if getStart() returned null, this line would
    // throw a NullPointerException.
    pdd.startActivityId = ticketProcess.getStart().getId();
    pdd.autoResourceAccess = ticketProcess.getAutoResourceAccess().name();
    pdd.canBeChangedWhenActive = ticketProcess.canBeChangedWhenActive();
    pdd.parallelTicketLatestStarts =
                                   activeProcess.getSettings().getParallelTicketLatestStarts();
    List<Activity> activities = ticketProcess.getActivities();
    if( activities != null )
    {
      for( Activity activity : activities )
      {
        pdd.activities.add( ActivityDetailsDescription.from( activity ) );
      }
    }
    // A validation failure does not abort the conversion. The description is still returned with
    // errorMessage set, so the editor can show the process together with the error.
    try
    {
      activeProcess.validate();
    }
    catch( Throwable t )
    {
      pdd.errorMessage = StringFunctions.getUserFriendlyErrorMessage( t );
      ProcessValidationException processException = null;

      if( t instanceof ProcessValidationException )
      {
        processException = (ProcessValidationException)t;
      }

      // Checked after the direct instance check, so if both t and its cause are
      // ProcessValidationExceptions, the cause wins.
      if( t.getCause() instanceof ProcessValidationException )
      {
        processException = (ProcessValidationException)t.getCause();
      }

      if( processException != null )
      {
        Activity activity = processException.getActivity();
        if( activity != null )
        {
          // Wraps the message in an anchor whose ng-click calls scrollToActivity with the activity
          // id; the activityid attribute carries the same id. The message text is inserted without
          // HTML encoding.
          pdd.errorMessage =
                           "<a ng-click=\"scrollToActivity('" + activity.getId() + "');\" activityid=\""
                             + activity.getId() + "\">"
                             + pdd.errorMessage + "</a>";
        }
        else
        {
          // A parallel ticket is only considered when the exception names no activity; if it names
          // neither, the plain message stays.
          ParallelTicket parallelTicket = processException.getParallelTicket();
          if( parallelTicket != null )
          {
            pdd.errorMessage =
                             "<a ng-click=\"scrollToTicket('" + parallelTicket.getId()
                               + "');\" parallelticketid=\"" + parallelTicket.getId()
                               + "\" highlightsource=\"true\">" + pdd.errorMessage + "</a>";
          }
        }
      }
      else if( !(t instanceof ClientMessageException) )
      {
        // Only messages from exceptions that are neither ProcessValidationException nor
        // ClientMessageException are HTML-encoded. ClientMessageException messages are inserted as
        // they are.
        pdd.errorMessage = StringFunctions.encodeHTML( pdd.errorMessage, false );
      }
    }

    List<ParallelTicket> parallelTickets = ticketProcess.getParallelTickets();
    if( parallelTickets != null && !parallelTickets.isEmpty() )
    {
      for( ParallelTicket pt : parallelTickets )
      {
        List<ActivityDetailsDescription> ptads = new ArrayList<>();
        List<Activity> ptActivities = pt.getActivities();
        if( ptActivities != null )
        {
          for( Activity ptActivity : ptActivities )
          {
            ptads.add( ActivityDetailsDescription.from( ptActivity ) );
          }
        }

        List<ProcessConditionDescription> conditionDescriptions = new ArrayList<>();
        // getStartCondition() is iterated without a null check, so each parallel ticket must
        // supply a condition list.
        for( ProcessCondition<?> condition : pt.getStartCondition() )
        {
          conditionDescriptions.add( new ProcessConditionDescription( condition ) );
        }
        // Conditions go through ProcessConditionDescription, so ticket-has-value conditions reach
        // the client already converted to the field's display format.
        pdd.parallelTickets
          .add( new ParallelTicketDescription( pt.getId(), pt.getName(), pt.getStartActivityId(),
                                               conditionDescriptions, ptads, pt.isDeactivated(),
                                               pt.getRelativeLatestStart(),
                                               pt.getConfiguredActionOnMainTicketEnd() ) );
      }
    }

    return pdd;
  }

  /**
   * Create an {@link ActiveProcess} from a {@link ProcessDetailsDescription}
   *
   * @param process to read the data from.
   * @return the {@link ActiveProcess} containing all the data
   */
  public static ActiveProcess to( ProcessDetailsDescription process )
  {
    // Main-process activities are converted with parallelTicket set to false, so the
    // parallel-ticket text handling in convertActivity never applies to them.
    List<Activity> activities = new ArrayList<>();
    for( ActivityDetailsDescription a : process.activities )
    {
      Activity activity = convertActivity( process.startActivityId, a, false );
      activities.add( activity );
    }

    // With no parallel tickets the process gets an immutable empty list.
    List<ParallelTicket> pTickets = Collections.emptyList();
    List<ParallelTicketDescription> parallelTickets = process.parallelTickets;
    if( parallelTickets != null && !parallelTickets.isEmpty() )
    {
      pTickets = parallelTickets.stream().map( pt ->
      {
        List<ProcessCondition<?>> startCondition = new ArrayList<>();
        for( ProcessConditionDescription c : pt.getStartConditions() )
        {
          startCondition.add( convertCondition( c ) );
        }
        // A parallel ticket without an id, for example one just added in the editor, gets a
        // freshly generated GUID.
        GUID id = pt.getId() == null ? GUID.generateNew() : pt.getId();

        List<Activity> ptActivities = new ArrayList<>();
        for( ActivityDetailsDescription a : pt.getActivities() )
        {
          // Each parallel ticket passes its own start activity id, so only that activity receives
          // the parallel ticket text.
          ptActivities.add( convertActivity( pt.getStartActivityId(), a, true ) );
        }

        return new ParallelTicket( id, pt.getName(),
                                   ptActivities,
                                   pt.getStartActivityId(),
                                   startCondition,
                                   pt.isDeactivated(),
                                   pt.getLatestStart(),
                                   pt.getActionOnMainTicketEnd() );
      } ).collect( Collectors.toList() );
    }

    GUID pID = process.id == null ? GUID.generateNew() : process.id;
    // valueOf throws IllegalArgumentException when autoResourceAccess does not name an
    // AdditionalResourceAccess constant.
    TicketProcess ticketProcess = new TicketProcess( pID, process.name, process.description,
                                                     activities, process.startActivityId,
                                                     pTickets, TicketProcess.AdditionalResourceAccess.valueOf( process.autoResourceAccess ),
                                                     process.canBeChangedWhenActive );
    // The latest-start map read in from() is handed back into the new settings.
    return new ActiveProcess( ticketProcess, new TicketProcessSettings( process.parallelTicketLatestStarts ) );
  }

  /**
   * Convert a condition description into a process condition
   *
   * @param descr to convert
   * @return the process condition
   */
  @SuppressWarnings({
      "unchecked"
  })
  private static ProcessCondition<?> convertCondition( ProcessConditionDescription descr )
  {
    // Performs a linear search over all registered ConditionType extensions; the first one whose
    // identifier equals the description's type is used.
    List<ConditionType> list = ServerPluginManager.getInstance().get( ConditionType.class );
    for( ConditionType conditionType : list )
    {
      if( conditionType.getTypeIdentifier().equals( descr.getType() ) )
      {
        Object convert =
                       IOFunctions.fromJsonNullable( descr.getConditionData(), conditionType.getValueType() );
        // Uses an identity comparison against the built-in constant. A null result from the JSON
        // is passed through without conversion.
        if( conditionType == ConditionType.TICKET_HAS_VALUE && convert != null )
        {
          TicketFieldHasValue_Value value = (TicketFieldHasValue_Value)convert;
          TicketFieldDefinition field = Tickets.getFieldDefinitionByKey( value.getTicketFieldKey() );
          if( field != null && value.getValue() != null )
          {
            MutableTicketData ticketData = new MutableTicketData();
            FieldEditDefinition editDefinition = field.getEditDefinition();
            if( editDefinition == null )
            {
              throw new IllegalStateException();
            }

            // date values are not converted, as a relative value would otherwise lose the property of being relative.
            if( field.getDisplayType() != FieldSettingsType.TYPE_DATE
              && field.getDisplayType() != FieldSettingsType.TYPE_DATE_TIME )
            {
              // Parses the raw string through the edit definition into a temporary
              // MutableTicketData, then turns the typed result back into a string with the field
              // type's asString. This normalizes the stored value, reversing the client-format
              // conversion done in ProcessConditionDescription.
              editDefinition.updateTicketData( ticketData, Map.of( field.getKey(), value.getValue() ) );
              Object valueObject = ticketData.get( field.getKey() );
              convert = new TicketFieldHasValue_Value( value.getReferencedTicket(),
                                                      value.getTicketFieldKey(), value.getOperator(),
                                                      Tickets.getFieldByKey( field.getKey() ).getFieldType()
                                                                                             .asString( valueObject ) );
            }
          }
        }
        return new ProcessCondition<>( convert, conditionType );
      }
    }
    // Returns null when no registered type matches. Callers add that null directly to their
    // condition lists.
    return null;
  }

  /**
   * Convert an activity description into an activity
   *
   * @param startActivityId of the process
   * @param description of the activity to convert
   * @param parallelTicket if the activity comes from a parallel ticket
   * @return the converted activity
   */
  private static Activity convertActivity( GUID startActivityId,
                                           ActivityDetailsDescription description, boolean parallelTicket )
  {
    GUID guid = GUID.valueOf( description.getId() );
    List<ActivityTransitionDetailsDescription> transitionsDesc =
                                                               description.getTransitions();
    List<ActivityTransition> transitions = new ArrayList<>();
    for( ActivityTransitionDetailsDescription d : transitionsDesc )
    {
      // add conditions for auto transition
      List<ProcessCondition<?>> conditions = new ArrayList<>();
      if( d.getConditionsForAutoTransition() != null && !d.getConditionsForAutoTransition().isEmpty() )
      {
        for( ProcessConditionDescription c : d.getConditionsForAutoTransition() )
        {
          conditions.add( convertCondition( c ) );
        }
      }
      // An action id of -1 stands for a transition that has no action.
      transitions.add( new ActivityTransition( GUID.valueOf( d.getNextActivityId() ),
                                               d.getActionLabel(),
                                               d.getAction() == null ? -1 : d.getAction().getId(),
                                               conditions, d.getAutoTransitionText() ) );
    }
    List<ActionDescription> allowedActionsDescription =
                                                      description.getAllowedActions();
    List<Integer> possibleActions = new ArrayList<>();
    for( ActionDescription d : allowedActionsDescription )
    {
      possibleActions.add( d.getId() );
    }

    Map<String, String> ticketDataToSetAtStartValues = description.getTicketDataToSetAtStartValues();

    Map<String, String> ticketDataToReferencedFields =
                                                     description.getTicketDataToReferencedFields();

    Map<String, Integer> ticketDataToSetAtStartSettings =
                                                        description.getTicketDataToSetAtStartSettings();

    DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
    List<TicketFieldDefinition> list = dem.get( TicketFieldDefinition.class );
    // Collectors.toMap throws IllegalStateException if two registered field definitions share a
    // field key.
    Map<String, TicketFieldDefinition> ticketMap =
                                                 list.stream().collect( Collectors.toMap( TicketFieldDefinition::getFieldKey, (
                                                         t ) -> t ) );
    MutableTicketData ticketData = new MutableTicketData();
    HashMap<TicketField<?>, RelativeOrAbsoluteDate> convertedDateValue = new HashMap<>();
    for( Map.Entry<String, String> entry : ticketDataToSetAtStartValues.entrySet() )
    {
      String key = entry.getKey();

      // Only entries with setting 1 (a concrete value) are handled here. For example, with
      // settings {subject:1, owner:2} only subject passes; owner is handled later in the
      // referenced-fields loop. A missing setting also skips the entry.
      if( !Integer.valueOf( 1 ).equals( ticketDataToSetAtStartSettings.get( entry.getKey() ) ) )
      {
        continue;
      }

      TicketFieldDefinition ticketFieldDefinition = ticketMap.get( key );
      if( ticketFieldDefinition == null )
      {
        continue;
      }

      FieldEditDefinition editDefinition = ticketFieldDefinition.getEditDefinition();
      // Fields that have no edit definition or are not available for system components are
      // silently skipped.
      if( editDefinition == null || !editDefinition.isAvailableForSystemComponents() )
      {
        continue;
      }

      String displayType = editDefinition.getDisplayType();
      if( !"datevalue".equals( displayType ) && !"dateonlyvalue".equals( displayType ) )
      {
        // The whole map of start values is passed, not just this entry, so the edit definition
        // picks out its own key. This call repeats for each qualifying non-date field.
        editDefinition.updateTicketData( ticketData, ticketDataToSetAtStartValues );
        continue;
      }

      String value = ticketDataToSetAtStartValues.get( editDefinition.getFieldKey() );
      if( value != null )
      {
        TicketField<?> field = Tickets.getFieldByKey( editDefinition.getFieldKey() );
        if( field != null )
        {
          // An empty string becomes an explicit null, which clears the field.
          if( StringFunctions.isEmpty( value ) )
          {
            ticketData.put( field, null );
          }
          else
          {
            // Date values are parsed from JSON into RelativeOrAbsoluteDate and kept in a separate
            // map, so a relative date is stored as relative rather than resolved to a fixed point
            // in time.
            convertedDateValue.put( field, new Json().fromJson( value, RelativeOrAbsoluteDate.class ) );
          }
        }
      }
    }

    ProcessTicketData processTicketData = new ProcessTicketData();
    for( TicketField<Object> field : ticketData.getIncludedFields() )
    {
      // Each value collected in ticketData becomes a concrete reference holding the parsed value.
      processTicketData.putRef( field, ProcessValueReference.createConcrete( field, ticketData.get( field ) ) );
    }
    for( Map.Entry<TicketField<?>, RelativeOrAbsoluteDate> entry : convertedDateValue.entrySet() )
    {
      // The raw cast is needed because the key's wildcard type does not match putRef's parameter.
      processTicketData.putRef( (TicketField)entry.getKey(), ProcessValueReference.createConcrete( entry.getKey(), entry.getValue() ) );
    }

    for( Map.Entry<String, String> entry : ticketDataToReferencedFields.entrySet() )
    {
      String value = entry.getValue();
      // An empty reference string is turned into null before being passed to GUID.valueOf.
      if( StringFunctions.isEmpty( value ) )
      {
        value = null;
      }

      // Setting 3 builds a reference with a suffix; the suffix is the start value stored under the
      // same key.
      if( Integer.valueOf( 3 ).equals( ticketDataToSetAtStartSettings.get( entry.getKey() ) ) )
      {
        TicketField<?> field = Tickets.getFieldByKey( entry.getKey() );
        if( field != null )
        {
          //noinspection unchecked
          processTicketData.putRef( field,
                                    ProcessValueReference.createReferencingWithSuffix( GUID.valueOf( value ),
                                                                                       (TicketField<String>)field,
                                                                                       ticketDataToSetAtStartValues.get( entry.getKey() ) ) );
        }
      }
      else if( Integer.valueOf( 2 ).equals( ticketDataToSetAtStartSettings.get( entry.getKey() ) ) )
      {
        TicketField<?> field = Tickets.getFieldByKey( entry.getKey() );
        if( field != null )
        {
          // Setting 2 builds a plain reference to the GUID, with no suffix.
          processTicketData.putRef( field, ProcessValueReference.createReferencing( GUID.valueOf( value ) ) );
        }
      }
    }

    // Only the start activity of a parallel ticket gets a ticket text, built from the "htmleditor"
    // and "htmlcontent" start values.
    if( startActivityId != null && startActivityId.equals( guid ) && parallelTicket )
    {
      String htmlEditor = description.getTicketDataToSetAtStartValues().get(
                                                                            "htmleditor" );
      if( htmlEditor == null )
      {
        htmlEditor = "";
      }
      // Boolean.valueOf returns false for a missing or non-"true" entry, so the text is then
      // treated as plain text.
      boolean htmlContent =
                          Boolean.valueOf( description.getTicketDataToSetAtStartValues().get(
                                                                                              "htmlcontent" ) );
      if( htmlContent )
      {
        htmlEditor = TicketTextFunctions.prepareHtmlTextForSaving( htmlEditor );
      }
      else
      {
        // When the text is not marked as HTML, it is reduced to plain text before being stored.
        htmlEditor = TicketTextFunctions.convertToPlainText( htmlEditor );
      }
      ReaStepTextVO parallelTicketText = ReaStepTextVO.of( htmlEditor, htmlContent );
      return new Activity( guid, transitions, description.getName(),
                           description.getDescription(), possibleActions, processTicketData,
                           parallelTicketText,
                           description.getMainTicketTextInParallelMode() );
    }
    // All other activities get an optional next process, a type that defaults to Standard, and
    // required field keys that default to an empty list.
    return new Activity( guid, description.getNextProcessToStart() == null ? null
            : GUID.valueOf( description.getNextProcessToStart() ),
                         description.getType() == null ? Activity.Type.Standard
                                 : description.getType(),
                         description.getRequiredFieldKeys() == null ? new ArrayList<>()
                                 : description.getRequiredFieldKeys(),
                         transitions, description.getName(), description.getDescription(),
                         possibleActions, processTicketData );
  }
}
