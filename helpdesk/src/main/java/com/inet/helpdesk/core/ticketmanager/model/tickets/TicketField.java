package com.inet.helpdesk.core.ticketmanager.model.tickets;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;

/**
 * Base class of the fields of a ticket that a user can change. A change of a field's value is logged in a
 * field change step of the ticket.
 *
 * @param <VALUE> type of the value
 */
@InternalApi
public abstract class TicketField<VALUE> extends Field<VALUE>
{
    /** The action ID of the step that logs the change of a field */
    public static final int FIELD_CHANGE_ACTION_ID = -22;

    /** The longest description of a field change step */
    private static final int MAX_DESCRIPTION_LENGTH = 245;

    private MandatoryFieldVO.MandatoryType enduserEditability = MandatoryFieldVO.MandatoryType.HIDDEN;

    private final Class<?>                 valueType;

    private SearchTag                      searchTag;

    private boolean                        mandatoryForDispatcher;

    private boolean                        mandatoryForResourceMember;

    private boolean                        defaultMustBeChangedForDispatcher;

    private boolean                        defaultMustBeChangedForResourceMember;

    /**
     * @param key the key of the field
     */
    public TicketField( String key )
    {
        this( key, null );
    }

    /**
     * @param key the key of the field
     * @param defaultValue default value
     */
    public TicketField( String key, VALUE defaultValue )
    {
        this( key, defaultValue, FieldTypeFactory.auto() );
    }

    /**
     * @param key the key of the field
     * @param defaultValue default value
     * @param strategy the field type factory; without a text search strategy, the field visibility decides
     */
    public TicketField( String key, VALUE defaultValue, FieldTypeFactory strategy )
    {
        this( key, defaultValue, strategy, null );
    }

    /**
     * @param key the key of the field
     * @param defaultValue default value
     * @param strategy the field type factory; without a text search strategy, the field visibility decides
     * @param valueType the class of the values, null if it follows the type argument
     */
    public TicketField( String key, VALUE defaultValue, FieldTypeFactory strategy, Class<?> valueType )
    {
        super( key, defaultValue, strategy.hasIsInTextSearchEnabledStrategy() ? strategy
                        : strategy.withIsInTextSearchEnabled( includeInTextSearchDependingOnFieldVisibility( key ) ) );
        this.valueType = valueType;
    }

    /**
     * @param searchTag the search tag, whose key is the key of the field
     * @param defaultValue default value
     */
    public TicketField( SearchTag searchTag, VALUE defaultValue )
    {
        this( searchTag.getTag(), defaultValue, FieldTypeFactory.auto() );
        this.searchTag = searchTag;
    }

    /**
     * Reads a field back from its key. The JSON reader and writer take a class with a static valueOf(String) as a
     * quoted value, its text {@link #toString()}, the key: so stored objects (e.g. a process's field data) hold the
     * field's key and get the registered field back.
     * @param key the key of the field
     * @return the registered field, null if there is none with the key
     */
    public static TicketField<?> valueOf( String key )
    {
        return Tickets.getFieldByKey( key );
    }

    /**
     * A field is included in the text search while its definition is not hidden.
     * @param key the key of the field
     * @return the strategy
     */
    public static BooleanSupplier includeInTextSearchDependingOnFieldVisibility( String key )
    {
        return () -> {
            TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey( key );
            return definition == null || definition.getVisibility() != TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN;
        };
    }

    /**
     * @return the class of the values: the one given at creation, else the type argument of the field's class
     */
    @SuppressWarnings( "unchecked" )
    public Class<VALUE> getValueType()
    {
        if( valueType != null )
        {
            return (Class<VALUE>)valueType;
        }
        java.lang.reflect.Type type = getGenericType();
        if( type instanceof java.lang.reflect.ParameterizedType )
        {
            type = ((java.lang.reflect.ParameterizedType)type).getRawType();
        }
        return (Class<VALUE>)(type instanceof Class ? type : Object.class);
    }

    @Override
    public java.lang.reflect.Type getGenericType()
    {
        return valueType != null ? valueType : super.getGenericType();
    }

    /**
     * @return the order of the field among the fields, e.g. for the field change steps of one change: the priority
     *         of its column, else of its search tag
     */
    public int getSortPrio()
    {
        TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey( getKey() );
        if( definition != null )
        {
            return definition.getPriority();
        }
        SearchTag tag = getSearchTag();
        return tag != null ? tag.getPriority() : 0;
    }

    /** @return whether a dispatcher must give a value */
    public boolean isMandatoryForDispatcher()
    {
        return mandatoryForDispatcher;
    }

    /** @param mandatory whether a dispatcher must give a value */
    public void setMandatoryForDispatcher( Boolean mandatory )
    {
        this.mandatoryForDispatcher = Boolean.TRUE.equals( mandatory );
    }

    /** @return whether a member of the resource must give a value */
    public boolean isMandatoryForResourceMember()
    {
        return mandatoryForResourceMember;
    }

    /** @param mandatory whether a member of the resource must give a value */
    public void setMandatoryForResourceMember( Boolean mandatory )
    {
        this.mandatoryForResourceMember = Boolean.TRUE.equals( mandatory );
    }

    /** @return whether a dispatcher must change the default value */
    public boolean isDefaultMustBeChangedForDispatcher()
    {
        return defaultMustBeChangedForDispatcher;
    }

    /** @param mustBeChanged whether a dispatcher must change the default value */
    public void setDefaultMustBeChangedForDispatcher( Boolean mustBeChanged )
    {
        this.defaultMustBeChangedForDispatcher = Boolean.TRUE.equals( mustBeChanged );
    }

    /** @return whether a member of the resource must change the default value */
    public boolean isDefaultMustBeChangedForResourceMember()
    {
        return defaultMustBeChangedForResourceMember;
    }

    /** @param mustBeChanged whether a member of the resource must change the default value */
    public void setDefaultMustBeChangedForResourceMember( Boolean mustBeChanged )
    {
        this.defaultMustBeChangedForResourceMember = Boolean.TRUE.equals( mustBeChanged );
    }

    /**
     * @return whether and how an end user can edit the field
     */
    public MandatoryFieldVO.MandatoryType getEnduserEditability()
    {
        return enduserEditability;
    }

    /**
     * @param enduserEditability whether and how an end user can edit the field
     */
    public void setEnduserEditability( MandatoryFieldVO.MandatoryType enduserEditability )
    {
        this.enduserEditability = enduserEditability;
    }

    /**
     * Checks that a value is one of the valid values of the field (e.g. an existing ID). The plain field accepts
     * every value that {@link #validate(Object)} accepts.
     * @param value the value
     */
    public void validateIsValidValue( VALUE value )
    {
        validate( value );
    }

    /**
     * Defines the source from which a slave ticket shown to an end user takes its value for this field
     * @param master the master ticket
     * @param slave the slave ticket
     * @return either the master or the slave ticket
     */
    public abstract @Nonnull TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle master,
                                                                                   @Nonnull TicketVOSingle slave );

    /**
     * @param fieldValue the value
     * @return the value as text for the field change step
     */
    public String valueToString( VALUE fieldValue )
    {
        return fieldValue == null ? "" : fieldValue.toString();
    }

    /**
     * @return the action ID of the step that logs a change of this field
     */
    public int getFieldChangeReaStepActionId()
    {
        return FIELD_CHANGE_ACTION_ID;
    }

    /**
     * Adds the step that logs the change of the field to the ticket.
     * @param oldFieldValue the old value
     * @param newFieldValue the new value
     * @param additionalReaStepData further data of the step, can be null
     * @param ticket the changed ticket
     * @return the added step, null if none is added
     */
    public OperationNewReaStep createStringFieldChangeReaStep( VALUE oldFieldValue, VALUE newFieldValue,
                                                               MutableReaStepData additionalReaStepData,
                                                               OperationChangedTicket ticket )
    {
        MutableReaStepData data = new MutableReaStepData();
        if( additionalReaStepData != null )
        {
            data.putAll( additionalReaStepData );
        }
        data.put( ReaStepVO.FIELD_DESC, constructReaStepDescriptionForFieldChange( oldFieldValue, newFieldValue ) );
        return ticket.addReaStep( getFieldChangeReaStepActionId(), data, MutableReaStepText.empty() );
    }

    /**
     * @param oldValue the old value
     * @param newValue the new value
     * @return the description "label: old -> new", each value shortened to fit
     */
    protected String constructReaStepDescriptionForFieldChange( @Nullable VALUE oldValue, @Nullable VALUE newValue )
    {
        String oldStr = oldValue != null ? valueToString( oldValue ) : "";
        String newStr = newValue != null ? valueToString( newValue ) : "";
        oldStr = oldStr == null ? "" : oldStr;
        newStr = newStr == null ? "" : newStr;
        String label = getLabel();
        label = (label == null ? getKey() : label) + ": ";
        int max = (MAX_DESCRIPTION_LENGTH - label.length()) / 2;
        if( oldStr.length() > max )
        {
            oldStr = oldStr.substring( 0, max - 1 ) + "...";
        }
        if( newStr.length() > max )
        {
            newStr = newStr.substring( 0, max - 1 ) + "...";
        }
        return label + oldStr + " -> " + newStr;
    }

    /**
     * If there is a DB column for the field, this method returns its details
     * @return Info about the DB storage, null if there is no DB column
     */
    public @Nullable StorageLocationInfo<VALUE> getStorageLocationInfo()
    {
        return null;
    }

    @Override
    public SearchTag getSearchTag()
    {
        return searchTag != null ? searchTag : super.getSearchTag();
    }

    @Override
    public String getLabel()
    {
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }
}
