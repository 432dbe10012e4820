/*
 * Defines the ticket field that holds the GUID of a resource group, where null means no resource.
 * Its field type is an anonymous select whose options are the resource groups known to
 * UserGroupManager plus an empty option for null, and which converts between GUIDs, their text
 * form and display names. Validation only looks up non-null values, through the recovery-enabled
 * manager. A change to the field produces a history step only for an inquiry that is not
 * authorized in the same operation, or for a ticket whose old status was closed.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.annotations.InternalApi;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * field holds the resource id; null means no resource is selected
 *
 */
@InternalApi
public class TicketFieldResourceGuid extends TicketField<GUID>
{

    public static final String KEY = "resourceid";

    public TicketFieldResourceGuid()
    {
        super( KEY, null, FieldTypeFactory.custom() );
    }

    @Nonnull
    @Override
    public FieldType<GUID> createFieldType()
    {

        // Options are rebuilt on each call, with no caching in between.
        HasSelectOptions optionsLoader = new HasSelectOptions()
        {

            @Override
            public List<SelectOption> getSelectOptions( boolean includeDeleted )
            {
                UserGroupManager groupManager = UserGroupManager.getInstance();
                // includeDeleted widens the list to deactivated resource groups as well.
                Set<UserGroupInfo> availableGroups = includeDeleted
                        ? groupManager.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE )
                        : UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE );
                // Each option's value is the group GUID in text form, and its label is the full
                // resource display name.
                List<SelectOption> options = availableGroups.stream().map( ugi -> {
                    return new SelectOption( ugi.getID().toString(), HDUsersAndGroups.getResourceFullDisplayName( ugi ) );

                } ).collect( Collectors.toCollection( ArrayList::new ) );

                // Add an "empty" select option at index 0.
                // Fallback on empty string ("") if no valid label can be found for the value null.
                // Otherwise the empty select option may not be displayed because 'getOptionsLabelsOfSelectedValues'
                // can only return the empty string ("", see above) or selected options" labels.
                options.add( 0, new SelectOption( null, "", "" ) );
                // Sorting by label keeps the empty option first, because "" compares lower than
                // any non-empty label. The comparison is case-sensitive, so "Printers" sorts
                // before "printers".
                Collections.sort( options, ( op1, op2 ) -> {
                    return op1.getLabel().compareTo( op2.getLabel() );
                } );
                return options;
            }
        };

        return new FieldTypeSelect<GUID>( getKey(), () -> getLabel(), optionsLoader )
        {
            @Nullable
            @Override
            public String getDisplayValue( @Nullable GUID resId )
            {
                // Null has no display name here, whereas valueToString hands null on to the base
                // class.
                if( resId == null )
                {
                    return null;
                }
                UserGroupManager groupManager = UserGroupManager.getInstance();
                // Whatever the manager returns for the id is passed straight to
                // getResourceFullDisplayName, which produces the text.
                UserGroupInfo ressourceGroup = groupManager.getGroup( resId );
                return HDUsersAndGroups.getResourceFullDisplayName( ressourceGroup );
            }

            // Tells the search layer to treat resource values as a string map.
            protected SearchDataType getSearchDataType()
            {
                return SearchDataType.StringMap;
            }

            @Nullable
            @Override
            public GUID valueOf( @Nullable String resIdAsString )
            {
                // A null string, as carried by the empty select option, maps back to null, meaning
                // no resource; any other text is parsed by GUID.valueOf.
                if( resIdAsString == null )
                {
                    return null;
                }
                return GUID.valueOf( resIdAsString );
            }

            @Override
            public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
            {
                return super.createSearchTag( displayname, fieldTypeFactory );
            }

            @Override
            public Set<FieldOperator> getSupportedOperators()
            {
                // The base operators are copied into a new set before IS_OR_IS_BELOW is added, so
                // the set returned by the base class is not changed.
                Set<FieldOperator> supportedOperators = new HashSet<>( super.getSupportedOperators() );
                supportedOperators.add( FieldOperator.IS_OR_IS_BELOW );
                return supportedOperators;
            }
        };
    }

    @Override
    public GUID copyValue( GUID value )
    {
        // Returns the same GUID instance instead of a copy.
        return value;
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle masterTicket, TicketVOSingle slaveTicket )
    {
        // usually the master value is used (major election)
        return masterTicket;
    }

    @Override
    public OperationNewReaStep createStringFieldChangeReaStep( GUID oldFieldValue, GUID newFieldValue,
                                                               MutableReaStepData additionalReaStepData, OperationChangedTicket ticket )
    {
        // get() is called without a presence check, so the operation must carry the old ticket
        // state.
        TicketVO oldTicket = ticket.getOldTicket().get();
        // Three cases. An inquiry gets a step unless an authorization step was added in the same
        // operation. A ticket whose old status was closed gets one. Any other change returns null,
        // meaning no step. For example, changing the resource of an open, non-inquiry ticket
        // yields null.
        if( oldTicket.isInquiry() )
        {
            // an inquiry that gets authorized in the same operation needs no separate history step
            OperationNewReaStep authorizationStep = findAuthorizationStep( ticket );
            if( authorizationStep != null )
            {
                return null;
            }
            return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, additionalReaStepData, ticket );
        }
        if( Status.isClosedStatus( oldTicket.getStatusID() ) )
        {
            return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, additionalReaStepData, ticket );
        }
        return null;
    }

    /**
     * Returns the authorization step (action id 5) added in the given operation, or null if there is none.
     */
    @Nullable
    private OperationNewReaStep findAuthorizationStep( OperationChangedTicket ticket )
    {
        // Only the first matching step is returned; the caller only tests whether one exists.
        for( OperationNewReaStep step : ticket.getAddedReaSteps() )
        {
            if( step.getAttributes().get( ReaStepVO.ATTRIBUTE_ACTION_ID ).intValue() == 5 )
            {
                return step;
            }
        }
        return null;
    }

    @Override
    public String valueToString( GUID fieldValue )
    {
        // no resource stays the empty text; a resource that is gone gets the "deleted" text
        return fieldValue == null ? super.valueToString( fieldValue ) : HDUsersAndGroups.getResourceFullDisplayName( UserGroupManager.getInstance().getGroup( fieldValue ) );
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -29;
    }

    @Override
    public String getLabel()
    {
        // The label is looked up by key among the static ticket field display names.
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }

    /**
     * @param value null allowed
     */
    @Override
    public void validateIsValidValue( GUID value )
    {
        super.validateIsValidValue( value );

        // Null passes without a lookup, in line with null meaning no resource.
        if( value != null )
        {
            // Unlike the getInstance calls elsewhere in this class, the lookup uses the
            // recovery-enabled manager; a group it cannot find makes the next call throw with the
            // field label.
            UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
            UserGroupInfo group = groupManager.getGroup( value );
            BasicFieldValidation.throwIfFieldValueDoesNotExist( group, value, getLabel() );
        }
    }

}
