/*
 * Converts an asset field definition into the JSON field description served by the web API. The
 * static from method copies the common metadata of every field. For a field that belongs to a
 * field group, it picks one sample option, serializes it to JSON, and asks the field which
 * additional detail fields that option would show. For a select field the sample option is one of
 * its options with a value, and for a user field it is the current user's account. Select fields
 * also get their full value-to-label map. The two private helpers supply the sample option and
 * return null when there is none.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldUser;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

@JsonData
@Schema( description = "Definition and metadata for an inventory asset field" )
public class InventoryAssetField
{

    @Schema( required = true, description = "The unique key identifying the field" )
    private String key;

    @Schema( required = true, description = "The display label for the field" )
    private String label;

    @Schema( description = "A detailed description of the field's purpose" )
    private String description;

    @Schema( defaultValue = "0", description = "The display priority of the field" )
    private int priority;

    @Schema( required = true, description = "The data type of the field" )
    private String type;

    @Schema( description = "Additional properties specific to this field type" )
    @JsonExcludeNull
    private Map<String, String> properties;

    @Schema( description = "Additional fields available when this field is part of a field group" )
    @JsonExcludeNull
    private Map<String, String> additionalFields;

    @Schema(description = "Available options for selection fields, mapping values to display labels")
    @JsonExcludeNull
    private Map<String, String> selectionOptions;

    private InventoryAssetField()
    {
    }

    /**
     * Creates a new InventoryAssetField based on an AssetFieldDefinition.
     *
     * @param af The asset field definition
     * @return A new InventoryAssetField instance
     */
    public static InventoryAssetField from( AssetFieldDefinition af )
    {
        InventoryAssetField field = new InventoryAssetField();
        // This branch only ever fills additionalFields. Without a sample option the field stays
        // null and JsonExcludeNull leaves it out of the JSON.
        if( af instanceof AssetFieldWithFieldGroup )
        {
            SelectOption selectOptions = null;
            AssetFieldWithFieldGroup afsg = (AssetFieldWithFieldGroup)af;
            // The select check comes first, so a field that is both a select field and a user
            // field takes the select path.
            if( af instanceof AssetField_Select<?> )
            {
                selectOptions = getSelectOptionsfor( afsg );
            }
            else if( af instanceof AssetFieldUser )
            {
                selectOptions = getUserOptionsfor( afsg );
            }

            if( selectOptions != null )
            {
                // The field receives the sample option as JSON text, not as an object.
                String jsonValue = new Json().toJson( selectOptions );
                List<AssetFieldWithFieldGroup.AdditionalDetailField> additionalFieldResponse = afsg.getAdditionalFields( jsonValue );
                if( additionalFieldResponse != null )
                {
                    // Detail fields are keyed by their key with their label as value, and
                    // Collectors.toMap throws IllegalStateException if two detail fields share a
                    // key.
                    field.additionalFields = additionalFieldResponse.stream()
                                                                    .collect( Collectors.toMap( Field::getKey,
                                                                                                AssetFieldWithFieldGroup.AdditionalDetailField::getLabel ) );
                }
            }
        }

        // This runs for every select field, whether or not it is also part of a field group.
        if( af instanceof AssetField_Select<?> af_select )
        {
            af_select.updateSettings();
            // Options whose value is null are filtered out before they are mapped value to label.
            // Two options with the same value make toMap throw.
            field.selectionOptions = af_select.getSelectOptions(true).stream().filter(f -> f.getValue() != null)
                                         .collect( Collectors.toMap( SelectOption::getValue, SelectOption::getLabel ) );
        }

        field.type = af.getDisplayType().toString();
        field.key = af.getFieldKey();
        field.description = af.getDescription();
        field.label = af.getLabel();
        field.properties = af.getAdditionalProperties();
        // An empty properties map is replaced by null so JsonExcludeNull omits it. This call
        // relies on getAdditionalProperties returning a non-null map.
        if( field.properties.isEmpty() )
            field.properties = null;
        field.priority = af.getPriority();
        return field;
    }

    private static @Nullable SelectOption getUserOptionsfor( AssetFieldWithFieldGroup af )
    {
        // With no current user account there is no sample option, so the caller adds no additional
        // fields.
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        if( accountID == null )
            return null;
        // The account GUID string serves as both the value and the label of the option.
        String userId = accountID.toString();
        return new SelectOption( userId, userId );
    }

    private static @Nullable SelectOption getSelectOptionsfor( AssetFieldWithFieldGroup af )
    {
        AssetField_Select<?> af_select = (AssetField_Select<?>)af;
        // findAny returns some option with a non-null value, which is not guaranteed to be the
        // first one. If no option has a value, the result is null.
        return af_select.getSelectOptions(true).stream().filter(f -> f.getValue() != null).findAny().orElse( null );
    }
}
