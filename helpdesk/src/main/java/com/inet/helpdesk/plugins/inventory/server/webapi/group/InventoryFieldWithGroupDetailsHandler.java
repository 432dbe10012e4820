/*
 * Returns the extra detail fields for one chosen value of a field that has a field group. The
 * value comes from the current path token, which typeFor passes through unchanged. handle wraps
 * that token as a SelectOption, serialises it to JSON and asks the field for the additional fields
 * behind that selection. For select fields it also looks up the matching option, so the response
 * can carry its label. InventoryFieldWithGroupHandler creates one of these for each field-group
 * field it serves.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.group;

import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryFieldWithGroupDetailResponse;
import com.inet.lib.json.Json;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Handler for retrieving field group details for a specific field and selected value.
 */
@Tag(name = "Inventory", description = "Operations for managing inventory assets")
public class InventoryFieldWithGroupDetailsHandler extends RequestHandler.WithCurrentPathToken<Void, InventoryFieldWithGroupDetailResponse, String> {

    /**
     * Always set in the constructor, so handle can use it without a null check.
     */
    private AssetFieldWithFieldGroup field;

    /**
     * Only used to build the help page key.
     */
    private String                   fieldKey;


    public InventoryFieldWithGroupDetailsHandler(AssetFieldDefinition field)
    {
        // Runs before the type check, because the super call must come first.
        super( field.getFieldKey() );
        // Only field-group fields are accepted. Any other type fails here at construction time
        // rather than on a later request.
        if( field instanceof AssetFieldWithFieldGroup afg )
        {
            this.field = afg;
            fieldKey = field.getFieldKey();
        }
        else
        {
            throw new IllegalArgumentException( "Types do not match. Programming error" );
        }
    }

    @Override
    public String typeFor( String token )
    {
        // The raw path token is the value for handle, so "gold" in the path reaches handle as
        // "gold".
        return token;
    }

    public String getHelpPageKey()
    {
        // Includes the field key, so each field's details handler gets its own help key, for
        // example webapi.inventory.group.sla.details for a field key sla.
        return "webapi.inventory.group." + fieldKey + ".details";
    }

    @Override
    @Operation(summary = "Get field group details", description = "Retrieves detailed information about a specific field group option including its additional fields", //
        responses = {
                      @ApiResponse(responseCode = "200", description = "Field group details retrieved successfully", content = @Content(schema = @Schema(implementation = InventoryFieldWithGroupDetailResponse.class))),
                      @ApiResponse(responseCode = "400", description = "Invalid field group token or field does not support additional details"),
                      @ApiResponse(responseCode = "401", description = "User not authorized to access field group details"),
                      @ApiResponse(responseCode = "404", description = "Field group not found")
                    })
    public InventoryFieldWithGroupDetailResponse handle( HttpServletRequest request, HttpServletResponse response, @Nullable Void inputObject,
                                                         @Nullable String tokenObject, boolean previewModeEnabled ) throws IOException
    {
        // create select option by token as value and label
        String selectOption = new Json().toJson( new SelectOption( tokenObject, tokenObject ) );
        // The field receives the selection as a JSON string with the token as both value and
        // label, the same form a stored selection is passed in.
        List<AssetFieldWithFieldGroup.AdditionalDetailField> additionalFields = field.getAdditionalFields( selectOption );

        // A null list from the field makes handle return null instead of building a response.
        if( additionalFields == null )
        {
            return null;
        }
        // identify selection by value
        SelectOption fieldSelection = null;
        // Only select fields can resolve the token to a known option. For other field-group fields
        // fieldSelection stays null and the response is built from the token alone.
        if( field instanceof AssetField_Select )
        {
            AssetField_Select<?> select = (AssetField_Select<?>)field;
            // Takes the first option whose value equals the token exactly. A null token never
            // matches, so it leaves fieldSelection null.
            fieldSelection = select.getSelectOptions( true ).stream().filter( f -> tokenObject != null && tokenObject.equals( f.getValue() ) ).
                                   findFirst().orElse( null );
        }
        return InventoryFieldWithGroupDetailResponse.from( tokenObject, fieldSelection, additionalFields );
    }

}
