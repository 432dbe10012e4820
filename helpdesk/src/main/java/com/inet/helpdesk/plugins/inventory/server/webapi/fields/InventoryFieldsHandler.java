/*
 * Answers a request for every asset field definition known to the inventory. The handle method
 * takes no input and ignores the path tokens. It reads the definitions from InventoryWebAPIHelper
 * and turns each one into an InventoryAssetField, which is what the client receives.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.fields;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryAssetField;
import com.inet.helpdesk.plugins.inventory.server.webapi.util.InventoryWebAPIHelper;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for retrieving all asset fields including their definitions and type information.
 */
@Tag(name = "Inventory", description = "Operations for managing inventory assets")
public class InventoryFieldsHandler extends RequestHandlerBase<Void, List<InventoryAssetField>> {

    public InventoryFieldsHandler()
    {
        // Hands the base class the token "fields", the name this handler is registered under.
        super("fields");
    }


    /**
     * Each handler in this package builds its help key from "webapi.inventory." plus its own name.
     */
    public String getHelpPageKey()
    {
        return "webapi.inventory.fields";
    }

    @Override
    @Operation(summary = "Get all asset fields", description = "Retrieves a list of all available asset fields and their definitions", //
        responses = {
                      @ApiResponse(responseCode = "200", description = "List of asset fields retrieved successfully", content = @Content(array = @ArraySchema(schema = @Schema(implementation = InventoryAssetField.class)))),
                      @ApiResponse(responseCode = "401", description = "User not authorized to access asset fields")
                    })
    public List<InventoryAssetField> handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Void inputObject,
                                             @Nonnull List<String> pathTokens, boolean previewModeEnabled ) throws IOException
    {
        // The request, input object and preview flag are not used, so every call returns the same
        // kind of result for the current set of definitions.
        Stream<AssetFieldDefinition> assetFields = InventoryWebAPIHelper.getAssetFieldDefintions().stream();
        // Keeps the order of the helper's list, and converts each definition on its own. If there
        // are no definitions the result is an empty list, not an error.
        return assetFields.map( af -> InventoryAssetField.from( af ) ).collect( Collectors.toList() );
    }

}
