/*
 * Web API extension named "inventory" that groups the REST handlers for assets.
 * InventoryAssetHandler is set as the generic handler, and create, search, tree, types and fields
 * handlers are registered beside it. Every request requires the inventory read permission,
 * whatever its path. The static init method later fetches this extension from the plugin manager
 * by its name and registers one group handler per asset field definition that has a field group;
 * if the lookup throws IllegalStateException, nothing is registered.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.plugins.inventory.server.webapi.asset.InventoryAssetHandler;
import com.inet.helpdesk.plugins.inventory.server.webapi.asset.InventoryCreateAssetHandler;
import com.inet.helpdesk.plugins.inventory.server.webapi.fields.InventoryFieldsHandler;
import com.inet.helpdesk.plugins.inventory.server.webapi.group.InventoryFieldWithGroupHandler;
import com.inet.helpdesk.plugins.inventory.server.webapi.search.InventorySearchHandler;
import com.inet.helpdesk.plugins.inventory.server.webapi.tree.InventoryTreeHandler;
import com.inet.helpdesk.plugins.inventory.server.webapi.types.InventoryTypesHandler;
import com.inet.helpdesk.plugins.inventory.server.webapi.util.InventoryWebAPIHelper;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * WebAPI extension for managing inventory assets.
 * Provides REST endpoints for CRUD operations, search, tree structure, and types.
 */
@OpenAPIDefinition(info = @Info(title = "Inventory API", description = "API for managing inventory assets, including CRUD operations, search, and tree structure management", version = "1.0"),
                   security = @SecurityRequirement(name = "inventory_auth"))
@Tag(name = "Inventory", description = "Operations for managing inventory assets")
public class InventoryWebAPIExtension extends WebAPIExtension {

  /**
   * Serves both as the extension name and as the lookup key in init, so both uses must stay equal.
   */
  public static final String INVENTORY = "inventory";
  public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.inventory.server.webapi.i18n.Language", InventoryWebAPIExtension.class );

  public InventoryWebAPIExtension() {
    // The asset handler is installed as the generic handler, separate from the specific handlers
    // registered below.
    setGenericRequestHandler( new InventoryAssetHandler() );
    registerRequestHandler( new InventoryCreateAssetHandler() );
    registerRequestHandler( new InventorySearchHandler() );
    registerRequestHandler( new InventoryTreeHandler() );
    registerRequestHandler( new InventoryTypesHandler() );
    registerRequestHandler( new InventoryFieldsHandler() );
  }

  @Override
  @Nonnull
  public String getExtensionName() {
    return INVENTORY;
  }

  @Override
  @Nullable
  public Permission getRequiredPermission( @Nullable HttpServletRequest httpRequest,
                                          @Nullable List<String> restPathElements ) {
    // Neither the request nor the path is examined, so every endpoint, writes included, asks for
    // the read permission.
    return InventoryServerPlugin.INVENTORY_READ;
  }

  @Override
  public String extensionDisplayName() {
    return MSG.getMsg( "webapi.extension.name" );
  }

  @Override
  public String extensionDescription() {
    return MSG.getMsg( "webapi.extension.description" );
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.inventory";
  }

  @Override
  public URL getIconURL() {
    // Same 48 px image that the affected-assets column uses at that size.
    return InventoryServerPlugin.class.getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_48.png" );
  }

  /**
   * Registers the group handlers for asset fields with the inventory extension.
   *
   * @param spm the ServerPluginManager
   */
  public static void init(ServerPluginManager spm) {
    try {
      // Finds this extension by INVENTORY; an IllegalStateException from the lookup is caught
      // below and ends registration.
      WebAPIExtension extension = spm.getSingleInstanceByName( WebAPIExtension.class, INVENTORY, false );
      // Keeps only field definitions that carry a field group.
      List<AssetFieldDefinition> fieldWithGroup = InventoryWebAPIHelper.getAssetFieldDefintions()
                                                                       .stream()
                                                                       .filter(f -> f instanceof AssetFieldWithFieldGroup)
                                                                       .collect( Collectors.toList());

      for(AssetFieldDefinition field : fieldWithGroup) {
        // Each handler wraps one field definition and is added to the extension found above.
        extension.registerRequestHandler(new InventoryFieldWithGroupHandler(field));
      }
    } catch (IllegalStateException ex) {
      // Extension not present, skip registration
    }
  }
}
