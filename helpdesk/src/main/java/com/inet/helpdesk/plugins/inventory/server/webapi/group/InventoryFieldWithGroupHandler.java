/*
 * Lists the selectable values of one field that has a field group, as a map from option value to
 * label. The constructor accepts only field-group fields, and it also installs an
 * InventoryFieldWithGroupDetailsHandler for the same field to serve the per-value details. handle
 * answers only for select fields and rejects any other field-group field with a client message.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.group;

import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select;
import com.inet.helpdesk.plugins.inventory.server.webapi.InventoryWebAPIExtension;
import com.inet.http.ClientMessageException;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for retrieving available options of a field that supports field groups. Field groups include fields like SLA,
 * License, or Vendor.
 */
@Tag(name = "Inventory", description = "Operations for managing inventory assets")
public class InventoryFieldWithGroupHandler extends RequestHandlerBase<Void, Map<String, String>> {

    /**
     * Guaranteed by the constructor to be an AssetFieldWithFieldGroup.
     */
    private AssetFieldDefinition field;

    public InventoryFieldWithGroupHandler(AssetFieldDefinition field)
    {
        // Registers the handler under the field's own key.
        super( field.getFieldKey() );
        if( field instanceof AssetFieldWithFieldGroup )
        {
            this.field = field;
            // The details handler's constructor repeats the same type check, so the two stay
            // consistent.
            setGenericRequestHandler( new InventoryFieldWithGroupDetailsHandler( field ) );
        }
        else
        {
            // Thrown for a field that has no field group, before any details handler is created.
            throw new IllegalArgumentException( "Types do not match. Programming error" );
        }
    }

    public String getHelpPageKey()
    {
        return "webapi.inventory.group." + field.getFieldKey();
    }

    @Override
    @Operation(summary = "Get field group options", description = "Retrieves available selection options for a field that supports field groups (e.g., SLA, license, vendor)", //
        responses = {
                      @ApiResponse(responseCode = "200", description = "Map of option values to their display labels retrieved successfully"),
                      @ApiResponse(responseCode = "400", description = "Field does not support field groups"),
                      @ApiResponse(responseCode = "401", description = "User not authorized to access field groups")
                    })
    public Map<String, String> handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                       @Nullable Void inputObject, @Nonnull List<String> pathTokens,
                                       boolean previewModeEnabled ) throws IOException
    {
        // Only a select field has a fixed option list to return. Every other field type falls
        // through to the exception below.
        if( field instanceof AssetField_Select )
        {
            AssetField_Select<?> select = (AssetField_Select<?>)field;
            List<SelectOption> options = select.getSelectOptions( true );
            // Options with a null value are dropped. The map is keyed by value, so two options
            // with the same value make Collectors.toMap throw IllegalStateException, and the
            // iteration order of the map is not defined.
            return options.stream().filter( o -> o.getValue() != null ).collect( Collectors.toMap( v -> v.getValue(), v -> v.getLabel() ) );
        }
        // The message names the field key, so the client can see which field has no options.
        throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "inventory.group.field.notFound", field.getFieldKey() ) );
    }

}
