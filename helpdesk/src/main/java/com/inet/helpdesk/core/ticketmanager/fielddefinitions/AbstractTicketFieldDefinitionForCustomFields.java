/*
 * Describes how a ticket custom field is shown, sorted and edited. For each call it asks
 * CustomFieldDefinitionEditInformations for the setting of this field and the current user.
 * Without a setting, editing and display type fall back to the superclass and text. With a
 * setting, editing becomes a select whose variant follows the setting's FreifeldType, and whose
 * options come from getData, filtered by search term and paged in chunks. Select values travel to
 * and from the client as strings: a multi value as the raw string, a single value as a
 * JSON-encoded SelectOption.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSetting;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldType;
import com.inet.helpdesk.core.ticketfieldsettings.fields.CustomTicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldOpenField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * {@link TicketFieldDefinition} for freifeld definitions.
 *
 * @param <T> the type of the field
 */
@InternalApi
public class AbstractTicketFieldDefinitionForCustomFields<T> extends CustomTicketFieldDefinition<T>
        implements TicketFieldDefinitionHDCore {

    /**
     * The same instance handed to the superclass, kept here with its type parameter for typed
     * value reads and writes.
     */
    private TicketFieldOpenField<T> fieldInstance;

    /**
     * Create a new instance that is used for a field and the settings.
     * 
     * @param fieldInstance the field instance
     * @param settings the block settings
     */
    public AbstractTicketFieldDefinitionForCustomFields(TicketFieldOpenField<T> fieldInstance,
            GenericFieldSetting settings) {
        super(fieldInstance, settings);
        this.fieldInstance = fieldInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue(TicketVO ticket) {
        // A ticket without a value for this field shows null rather than an empty string.
        T value = ticket.getFieldOrAttributeValue(fieldInstance);
        if (value == null) {
            return null;
        }
        return fieldInstance.valueToString(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparator<TicketVO> getComparator() {
        // String and string-select fields sort case-insensitively with null values first, e.g.
        // null, "apple", "Banana"; the raw comparator casts the values read by key to String.
        if (fieldInstance.getFieldType() instanceof FieldTypeString || fieldInstance.getFieldType() instanceof FieldTypeSelect_String) {
            Comparator comp = String.CASE_INSENSITIVE_ORDER;
            final java.util.Comparator<Object> nullsFirst = Comparator.nullsFirst( comp );
            return (a, b) -> nullsFirst.compare(a.getForKey(getKey()), b.getForKey(getKey()) );
        }
        return super.getComparator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldEditDefinition getEditDefinition() {
        // Resolved per call for the current user, since for the custom3 field the result depends
        // on the user's location entries.
        FreifeldSetting editInformation = CustomFieldDefinitionEditInformations.getEditInformation( UserManager.getInstance().getCurrentUserAccount(),
                                                                                                    fieldInstance );
        // No setting means the field is not a select, so the inherited edit definition is used.
        if( editInformation == null ){
            return super.getEditDefinition();
        }
        // Multi gives a multi-select without custom values, Editable a single select that accepts
        // custom values, and any other type a fixed single select.
        if( editInformation.getFreifeldType() == FreifeldType.Multi ){
            return getSelectEditDefinition( fieldInstance, true, false );
        } else if( editInformation.getFreifeldType() == FreifeldType.Editable ){
            return getSelectEditDefinition( fieldInstance, false, true );
        } else {
            return getSelectEditDefinition( fieldInstance, false, false ); // non-editable
        }
    }

    /**
     * Get the edit definition for a select field.
     * 
     * @param field the field
     * @param multi if multi selection
     * @param customValues if values can be changed
     * @return the {@link FieldEditDefinition}
     */
    protected SelectEditDefinition getSelectEditDefinition(final TicketFieldOpenField field, final boolean multi, final boolean customValues) {
        // The anonymous definition captures field, multi and customValues, so each call builds its
        // own variant.
        return new SelectEditDefinition( this ) {
            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values ) {
                // A missing or empty submitted value clears the field.
                String value = values.get(getFieldKey());
                if( !StringFunctions.isEmpty(value)){
                    if( multi ) {
                        // In multi mode the submitted string is stored unchanged.
                        ticketData.put(field, value);
                    } else {
                        // In single mode the value is a JSON SelectOption; only its value part is
                        // stored, and an empty value clears the field.
                        SelectOption selectOption = new Json().fromJson(value, SelectOption.class);
                        String valueString = selectOption.getValue();
                        if( !StringFunctions.isEmpty(valueString) ) {
                            ticketData.put(field, valueString);
                        } else {
                            ticketData.put(field, null);
                        }
                    }
                } else {
                    ticketData.put(field, null);
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values ) {
                // In multi mode the current value goes out as its string form, or "" when there is
                // no ticket or no value.
                if( multi ) {
                    if (ticket != null) {
                        Object custom = ticket.getValue(field);
                        values.put(getFieldKey(), custom == null ? "" : String.valueOf(custom));
                    } else {
                        values.put(getFieldKey(), "");
                    }
                } else {
                    // In single mode a JSON SelectOption is sent with value and label both set to
                    // the current value, or both "" when there is none.
                    String custom = null;
                    SelectOption option = new SelectOption( "", "" );
                    if( ticket != null ) {
                        Object value = ticket.getValue( field );
                        custom = value == null ? null : value.toString();
                        if( custom != null ) {
                            option = new SelectOption( custom, custom );
                        }
                    }
                    values.put( getFieldKey(), new Json().toJson( option ) );
                }
            }

            @Override
            public String getFieldKey() {
                return AbstractTicketFieldDefinitionForCustomFields.this.getKey();
            }

            @Override
            public String getDisplayType() {
                // Multi takes precedence, so multi with custom values still shows as
                // "selectmulti".
                if (multi) {
                    return "selectmulti";
                } else if( customValues ){
                    return "selecteditable";
                } else {
                    return "select";
                }
            }

            @Override
            public String getDisplayName() {
                return AbstractTicketFieldDefinitionForCustomFields.this.getDisplayName();
            }

            @Override
            public SelectOptionResult getSelectOptions( List<TicketVO> tickets, String searchTerm, int chunkSize, int currentSize ) {
                List<SelectOption> list = new ArrayList<>();
                // addEmpty is true, so single selects get a leading empty option for clearing;
                // getData adds none for multi settings.
                SelectOptionResult data = CustomFieldDefinitionEditInformations.getData( UserManager.getInstance().getCurrentUserAccount(), field, true );
                if( data != null ) {
                    List<SelectOption> allOptions = data.getOptions();
                    for( SelectOption option : allOptions ) {
                        String label = option.getLabel();
                        if( label == null ) {
                            label = "";
                        }
                        // Case-insensitive substring match on the label; a null label counts as ""
                        // and matches only an empty term, and a null term keeps every option.
                        if( searchTerm != null && !label.toLowerCase().contains( searchTerm.toLowerCase() ) ) {
                            continue;
                        }
                        list.add( option );
                    }
                }
                // An offset past the filtered count yields total 0 and no options, e.g. 5 matches
                // with currentSize 10; an offset equal to the count yields the total with an empty
                // chunk.
                if( list.size() < currentSize ) {
                    return new SelectOptionResult( 0, new ArrayList<>() );
                }
                // Example: 25 matches, currentSize 10, chunkSize 10 give options 10 to 19 with
                // total 25; currentSize 20 gives options 20 to 24.
                List<SelectOption> subList = list.subList( currentSize, Math.min( list.size(), currentSize + chunkSize ) );
                return new SelectOptionResult( list.size(), subList );
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public FieldSettingsType getDisplayType() {
        // Select only when a setting exists for the current user, the same test that
        // getEditDefinition uses.
        FreifeldSetting editInformation = CustomFieldDefinitionEditInformations.getEditInformation( UserManager.getInstance().getCurrentUserAccount(),
                                                                                                    fieldInstance );
        if( editInformation == null ) {
            return FieldSettingsType.TYPE_TEXT;
        } else {
            return FieldSettingsType.TYPE_SELECT;
        }
    }
}
