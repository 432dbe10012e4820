/*
 * Gathers the field conditions that every registered FieldConditionProvider returns for an action,
 * then describes only the fields those conditions' actions target. Provider results are read
 * first; their action field keys then filter the registered TicketFieldDefinition extensions, and
 * each available edit definition writes its current value into a shared map. Fields, values and
 * conditions are packed into one FieldConditionsDescription, and each call builds new maps, so the
 * manager keeps no state between calls.
 */
package com.inet.helpdesk.plugins.ticketlist.api.fieldconditions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.plugin.DynamicExtensionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager to get the available field condition information from the server side.
 */
@InternalApi
public class FieldConditionManager
{
  /**
   * Returns the field condition description of the given action
   * 
   * @param action an action description that is possible to execute for given tickets
   * @param ids ticket ids or null
   * @return a description of field conditions
   */
  public FieldConditionsDescription getConditionsForAction( @Nonnull ActionVO action, @Nullable List<Integer> ids )
  {
    Map<String, FieldEditDescription> fields = new HashMap<>();
    Map<String, String> fieldValues = new HashMap<>();
    List<FieldCondition> conditions = new ArrayList<>();
    HashSet<String> keysOfFields = new HashSet<>();

    List<FieldConditionProvider> providers =
                                           DynamicExtensionManager.getInstance().get( FieldConditionProvider.class );
    for( FieldConditionProvider provider : providers )
    {
      List<FieldCondition> additionalConditions = provider.getConditionsForAction( action, ids );
      if( additionalConditions != null )
      {
        conditions.addAll( additionalConditions );
        // Flattens the field keys of the actions of each condition; the condition's own fieldKey
        // is not added, so only fields an action changes are described.
        keysOfFields.addAll( additionalConditions.stream()
                                                 .map( c -> c.getActions()
                                                             .stream()
                                                             .map( ac -> ac.getFieldKey() )
                                                             .collect( Collectors.toSet() ) )
                                                 .flatMap( Collection::stream )
                                                 .collect( Collectors.toSet() ) );
      }
    }
    // With no targeted keys the ticket load and definition scan are skipped, and the result holds
    // empty field maps but still carries all conditions.
    if( !keysOfFields.isEmpty() )
    {
      List<TicketVO> tickets = new ArrayList<>();
      if( ids != null )
      {
        // When ids is null the ticket list stays empty, so isAvailable is asked about zero
        // tickets.
        tickets.addAll( TicketManager.getReader().getTickets( ids ) );
      }
      List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
      for( TicketFieldDefinition definition : fieldDefs )
      {
        if( keysOfFields.contains( definition.getKey() ) )
        {
          FieldEditDefinition editDefinition = definition.getEditDefinition();
          if( editDefinition != null && editDefinition.isAvailable( tickets ) )
          {
            // A null ids means no ticket context, one id uses that ticket, and several ids need
            // the agreement check below; an empty list matches no branch, so no current value is
            // written but the description is still added.
            if( ids == null )
            {
              editDefinition.updateCurrentValue( null, null, fieldValues );
            }
            else if( ids.size() == 1 )
            {
              editDefinition.updateCurrentValue( TicketManager.getReader().getTicket( ids.get( 0 ) ), null,
                                                 fieldValues );
            }
            else if( ids.size() > 1 )
            {
              // the current value is only taken over if all tickets show the same value
              boolean multiValues = false;
              String oldDisplayValue = null;
              // Tickets are read again one by one and compared by display value; for values
              // "High", "High", "Low" the loop passes i=1, sees a difference at i=2, and stops
              // with multiValues true.
              for( int i = 0; i < ids.size(); i++ )
              {
                String displayValue = definition.getDisplayValue( TicketManager.getReader().getTicket( ids.get( i ) ) );
                if( i > 0 && !Objects.equals( oldDisplayValue, displayValue ) )
                {
                  multiValues = true;
                  break;
                }
                oldDisplayValue = displayValue;
              }
              if( multiValues )
              {
                // Differing values are written as if there were no ticket, so the dialog shows no
                // shared current value.
                editDefinition.updateCurrentValue( null, null, fieldValues );
              }
              else
              {
                // All tickets agree, so the first ticket stands for the whole selection.
                editDefinition.updateCurrentValue( TicketManager.getReader().getTicket( ids.get( 0 ) ), null,
                                                   fieldValues );
              }
            }
            FieldEditDescription description = new FieldEditDescription( editDefinition.getFieldKey(),
                                                                         editDefinition.getDisplayType(),
                                                                         editDefinition.getDisplayName(),
                                                                         definition.getDescription(),
                                                                         definition.getProperties() );
            // Entries are keyed by the edit definition's field key, so a later definition with the
            // same key replaces an earlier one.
            fields.put( editDefinition.getFieldKey(), description );
          }
        }
      }
    }
    return new FieldConditionsDescription( fields, fieldValues, conditions );
  }

}
