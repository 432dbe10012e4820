package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The return value of the extended information of an asset field with field groups
 */
@JsonData
@Schema( description = "Detailed information about a field group selection option and its associated fields" )
public class InventoryFieldWithGroupDetailResponse
{

    @Schema( required = true, description = "The unique identifier of the field group" )
    private String id;

    @Schema( description = "The display name of the field group" )
    @JsonExcludeNull
    private String name;

    @Schema( description = "The icon identifier or URL for the field group" )
    @JsonExcludeNull
    private String icon;

    @Schema( description = "Whether this field group is marked as deleted" )
    @JsonExcludeNull
    private Boolean deleted;

    @Schema( description = "List of detail fields associated with this field group" )
    private List<Details> detailFields = new ArrayList<>();

    private InventoryFieldWithGroupDetailResponse()
    {
    }

    /**
     * Creates a new {@link InventoryFieldWithGroupDetailResponse} with support for <code>null</code> values.
     * 
     * @param tokenObject the token object provided by the frontend used to send the value and select the result
     * @param fieldSelection an optional select field value that the user can select and might be matched with a field group, can be <code>null</code>
     * @param additionalFields a list of additional information provided by the underlying field group, might be empty
     * @return a new instance with as much values as the input data supported
     */
    public static InventoryFieldWithGroupDetailResponse from(String tokenObject, @Nullable SelectOption fieldSelection,
            @Nonnull List<AssetFieldWithFieldGroup.AdditionalDetailField> additionalFields )
    {
        InventoryFieldWithGroupDetailResponse result = new InventoryFieldWithGroupDetailResponse();
        // Without a selection, name, icon and deleted stay null and JsonExcludeNull leaves them
        // out. deleted is a Boolean so that it can be left out as well.
        if( fieldSelection != null )
        {
            result.name = fieldSelection.getLabel();
            result.icon = fieldSelection.getIcon();
            // deleted mirrors the option's disabled flag.
            result.deleted = fieldSelection.isDisabled();
        }
        // additionalFields must not be null. An empty list yields an empty detailFields array.
        result.detailFields = additionalFields.stream().map( f -> Details.from( f ) ).collect( Collectors.toList() );
        // id is always the token from the frontend, whether or not a selection matched.
        result.id = tokenObject;
        return result;
    }

    /**
     * The detail information for a field
     */
    @JsonData
    @Schema( description = "Information about a single detail field within a field group" )
    private static class Details
    {
        @Schema( required = true, description = "The unique key of the detail field" )
        private String key;

        /**
         * The label is left out of the JSON when null.
         */
        @Schema( description = "The display label for the detail field" )
        @JsonExcludeNull
        private String label;

        @Schema( required = true, description = "The current value of the detail field" )
        private String value;

        public static Details from( AssetFieldWithFieldGroup.AdditionalDetailField field )
        {
            Details details = new Details();
            details.key = field.getKey();
            details.label = field.getLabel();
            // The cast selects the getDisplayValue overload that takes a String when passing null.
            details.value = field.getDisplayValue((String)null );
            return details;
        }
    }

}
