/*
 * Builds a JSON-serializable snapshot of one process activity for the client. The static from
 * method copies the activity's simple properties and converts each follow-up transition through
 * ActivityTransitionDetailsDescription.from. It resolves each possible action id through
 * ActionManager into an action description. For the incoming ticket data it records, per field,
 * the reference type, any parallel-ticket reference, a text form of each concrete value, and an
 * edit description taken from the registered TicketFieldDefinition extensions. Last, the
 * activity's ticket text is turned into HTML and stored with the default font in the same value
 * map.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.model.general.RelativeOrAbsoluteDate;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessValueReference;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonData
public class ActivityDetailsDescription
{

  /**
   * Display type that from puts in place of "datevalue" and "dateonlyvalue" in the field edit
   * descriptions, so those fields are offered as relative or absolute dates.
   */
  public static final String DISPLAYTYPE_RELATIVEABSOLUTEDATEVALUE = "relativeabsolutedatevalue";

  private String id;

  private String name;

  private String description;

  private String nextProcessToStart;

  private Activity.Type type;

  private List<String> requiredFieldKeys;

  private List<ActivityTransitionDetailsDescription> transitions = new ArrayList<>();

  private List<ActionDescription> allowedActions = new ArrayList<>();

  /**
   * Field key to start value as text; besides field values it also receives the "htmleditor",
   * "htmlcontent" and font entries written from the ticket text.
   */
  private Map<String, String> ticketDataToSetAtStartValues = new HashMap<>();

  /**
   * Field key to the reference type reported by the field's ProcessValueReference; filled for
   * every included field of the incoming data.
   */
  private Map<String, Integer> ticketDataToSetAtStartSettings = new HashMap<>();

  /**
   * Field key to the parallel ticket id as a string, only for fields carrying a reference value;
   * an empty string when that reference has no parallel ticket id.
   */
  private Map<String, String> ticketDataToReferencedFields = new HashMap<>();

  /**
   * Field key to its edit description; only fields with a registered definition whose edit
   * definition is available for system components appear here.
   */
  private Map<String, FieldEditDescription> ticketDataToSetAtStartFields = new HashMap<>();

  /**
   * Default only; from replaces it with whatever the activity returns.
   */
  private Activity.MainTicketTextInParallelMode mainTicketTextInParallelMode = Activity.MainTicketTextInParallelMode.NONE;

  /**
   * Fill the data
   *
   * @param activity the activity to describe
   * @return the created details
   */
  public static ActivityDetailsDescription from( Activity activity )
  {
    ActivityDetailsDescription details = new ActivityDetailsDescription();
    details.id = activity.getId().toString();
    details.name = activity.getName();
    details.description = activity.getDescription();
    // Null-safe: an activity without a follow-up process yields a null string instead of failing
    // on toString.
    details.nextProcessToStart = activity.getNextProcessToStart() == null ? null : activity.getNextProcessToStart().toString();
    details.type = activity.getType();
    details.requiredFieldKeys = activity.getRequiredFieldKeys();
    details.mainTicketTextInParallelMode = activity.getMainTicketTextInParallelMode();

    List<ActivityTransition> followUpActivities = activity.getFollowUpActivities();
    if( followUpActivities != null )
    {
      for( ActivityTransition followUp : followUpActivities )
      {
        details.transitions.add( ActivityTransitionDetailsDescription.from( followUp ) );
      }
    }

    List<Integer> possibleActions = activity.getPossibleActions();
    if( possibleActions != null )
    {
      // Ids that ActionManager cannot resolve are skipped without error, so allowedActions may be
      // shorter than the id list.
      for( Integer actionId : possibleActions )
      {
        ActionVO actionVO = ActionManager.getInstance().get( actionId );
        if( actionVO != null )
        {
          details.allowedActions.add( TicketFunctions.convertToActionDescription( actionVO ) );
        }
      }
    }

    ProcessTicketData incomingTicketData = activity.getIncomingTicketData();
    if( incomingTicketData != null )
    {
      // These attributes and fields feed the helper ticket built after the loop; only concrete
      // values that are not RelativeOrAbsoluteDate go into fields.
      MutableTicketAttributes attributes = new MutableTicketAttributes();
      attributes.put( (TicketAttribute) Tickets.ATTRIBUTE_STATUS_ID, 0 );
      MutableTicketData fields = new MutableTicketData();

      // Concrete RelativeOrAbsoluteDate values are kept apart here because the date branch below
      // serializes them to JSON instead of reading them from the helper ticket.
      HashMap<TicketField<?>, RelativeOrAbsoluteDate> convertedDateValue = new HashMap<>();
      for( TicketField<?> field : incomingTicketData.getIncludedFields() )
      {
        ProcessValueReference<?, Object> processValueReference = incomingTicketData.get( field );
        if (processValueReference.hasConcreteValue()) {
          Object value = incomingTicketData.get( field ).getValue();
          if ( value instanceof RelativeOrAbsoluteDate) {
            convertedDateValue.put( field, (RelativeOrAbsoluteDate)value );
          } else {
            fields.put( (TicketField<Object>)field, value );
          }
        }

        if (processValueReference.hasReferenceValue()) {
          GUID parallelTicketId = processValueReference.getParallelTicketId();
          // Example: a reference without a parallel ticket id is stored as "", so the key is still
          // present for the client.
          details.ticketDataToReferencedFields.put(field.getKey(), parallelTicketId == null ? "" : parallelTicketId.toString());
        }

        // Written for every included field, concrete or referenced, so a setting exists even for
        // fields that later get no edit description.
        details.ticketDataToSetAtStartSettings.put( field.getKey(), processValueReference.getReferenceType() );
      }

      // Helper ticket with id Integer.MAX_VALUE holding the collected concrete values, so
      // updateCurrentValue below can render them for the current user.
      TicketVOSingle ticketVOSingle = TicketVOSingle.create( 2147483647, attributes, fields );
      GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();

      // Collectors.toMap throws IllegalStateException if two registered definitions report the
      // same field key.
      Map<String, TicketFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class ).stream()
              .collect( Collectors.toMap( TicketFieldDefinition::getFieldKey, definition -> definition ) );

      // Second pass over the same fields; it needs the helper ticket completed by the first pass.
      for( TicketField<?> field : incomingTicketData.getIncludedFields() )
      {
        TicketFieldDefinition fieldDefinition = fieldDefinitions.get( field.getKey() );
        if( fieldDefinition != null )
        {
          FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
          if( editDefinition != null && editDefinition.isAvailableForSystemComponents() )
          {
            String displayType = editDefinition.getDisplayType();
            ProcessValueReference<?, Object> processValueReference = incomingTicketData.get( field );
            // Example: a "datevalue" field with a concrete RelativeOrAbsoluteDate gets that date
            // as JSON in the value map; a concrete value of another type has no entry in
            // convertedDateValue and is sent as a relative date of 0; a reference-only field gets
            // no value, only its description. Other fields with a concrete value get their text
            // from updateCurrentValue and the helper ticket.
            if( "datevalue".equals( displayType ) || "dateonlyvalue".equals( displayType ) ) {
              displayType = DISPLAYTYPE_RELATIVEABSOLUTEDATEVALUE;
              RelativeOrAbsoluteDate ticketValue = convertedDateValue.get(field);
              if (ticketValue == null) ticketValue = RelativeOrAbsoluteDate.createRelative( 0L );

              if (processValueReference.hasConcreteValue())
                details.ticketDataToSetAtStartValues.put( editDefinition.getFieldKey(), new Json().toJson( ticketValue ) );
            }
            else if (processValueReference.hasConcreteValue())
              editDefinition.updateCurrentValue( ticketVOSingle, currentUserAccountID, details.ticketDataToSetAtStartValues );
            // The edit description is added whether or not a concrete value exists, and uses the
            // possibly replaced display type.
            details.ticketDataToSetAtStartFields.put( editDefinition.getFieldKey(), new FieldEditDescription( editDefinition.getFieldKey(), displayType, editDefinition.getDisplayName(), fieldDefinition.getDescription(), fieldDefinition.getProperties() ) );
          }
        }
      }
    }

    // Written after the field values, so these entries replace any field value stored under the
    // same key.
    ReaStepTextVO ticketText = activity.getTicketText();
    if( ticketText != null )
    {
      String text = ticketText.getText();
      // HTML content is inlined; plain text goes through getLightHtmlFromPlainText before being
      // stored under "htmleditor".
      if( ticketText.hasHtmlContent() )
      {
        text = TicketTextFunctions.getInlinedHtml( text, true );
      }
      else
      {
        text = TicketTextFunctions.getLightHtmlFromPlainText( text );
      }
      details.ticketDataToSetAtStartValues.put( "htmleditor", text );
      // Stored as "true" or "false" so the client can tell whether the activity's text was HTML.
      details.ticketDataToSetAtStartValues.put( "htmlcontent", Boolean.toString( ticketText.hasHtmlContent() ) );
      Font defaultFont = TicketTextFunctions.getDefaultFont();
      if( defaultFont != null )
      {
        details.ticketDataToSetAtStartValues.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
        // Size carries a unit suffix, e.g. a 12 point font gives "12pt".
        details.ticketDataToSetAtStartValues.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt" );
      }
    }
    return details;
  }

  public String getId()
  {
    return id;
  }

  public void setId( String id )
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public String getNextProcessToStart()
  {
    return nextProcessToStart;
  }

  public Activity.Type getType()
  {
    return type;
  }

  public List<String> getRequiredFieldKeys()
  {
    return requiredFieldKeys;
  }

  public List<ActivityTransitionDetailsDescription> getTransitions()
  {
    return transitions;
  }

  public List<ActionDescription> getAllowedActions()
  {
    return allowedActions;
  }

  /**
   * The getters return the live collections, not copies.
   */
  public Map<String, String> getTicketDataToSetAtStartValues()
  {
    return ticketDataToSetAtStartValues;
  }

  public Map<String, String> getTicketDataToReferencedFields()
  {
    return ticketDataToReferencedFields;
  }

  public Map<String, FieldEditDescription> getTicketDataToSetAtStartFields()
  {
    return ticketDataToSetAtStartFields;
  }

  public Activity.MainTicketTextInParallelMode getMainTicketTextInParallelMode()
  {
    return mainTicketTextInParallelMode;
  }

  public Map<String, Integer> getTicketDataToSetAtStartSettings()
  {
    return ticketDataToSetAtStartSettings;
  }
}
