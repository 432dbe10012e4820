/*
 * Provides the data the inventory client loads at start: the user's view settings, permission
 * flags, field descriptions per asset type, default field values, sorted tree groupings and a few
 * ticket-related flags. getDeviceFieldsByTypeId groups the asset field definitions by the asset
 * types in which they are visible. The handler uses it, and so does a listener registered in the
 * constructor, which pushes a rebuilt field map to every tree client whenever asset type data
 * changes.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.inventory.client.data.DeviceFieldDescription;
import com.inet.helpdesk.plugins.inventory.client.data.InitialDataResponse;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * web socket api: get all initial data
 */
public class InitialData extends AbstractInventoryHandler<Void, InitialDataResponse> {

  /**
   * Create a new instance
   */
  public InitialData() {
    //send asset field changes to client
    AssetTypeManager.getInstance().addDataChangeListener(() -> {
      // The field map is rebuilt inside the loop, so each connected tree client gets its own
      // freshly computed map.
      AssetManager.getInstance().view().getTreeClients().forEach((clientId, tc) -> {
        Map<Integer, List<DeviceFieldDescription>> deviceFieldsByTypeId = getDeviceFieldsByTypeId();
        // The event data is built through a supplier, so the event handler creates it only when it
        // asks for it.
        Supplier<WebSocketEventData> eventFactory = () -> new WebSocketEventData("inventory.assetfields",
                                                                                 deviceFieldsByTypeId);
        WebSocketEventHandler.getInstance().sendEvent(clientId, eventFactory);
      });

    });
  }

  @Override
  public String getMethodName() {
    return "inventory.initialdata";
  }

  @Override
  public InitialDataResponse handle(HttpServletRequest req, HttpServletResponse resp, Void payload)
      throws IOException {

    // user settings
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    // Stays null when no user is logged in or when the user has no stored settings.
    InventoryViewSettings viewSettings = null;
    if (currentUser != null) {
      viewSettings = currentUser.getValue(InventoryServerPlugin.USERFIELD_INVENTORY_VIEWSETTINGS);
    }

    // permissions
    boolean canWriteAssets = SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE);
    // The two permission checks are independent: one allows editing assets, the other allows
    // seeing all assets.
    boolean canShowAllAssets = SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_ALL);

    // fields
    Map<Integer, List<DeviceFieldDescription>> deviceFieldsByTypeId = getDeviceFieldsByTypeId();
    Map<String, String> defaultValues = getDefaultValues();

    // tree groupings
    List<LocalizedKey> groupings = LoadTreeGroupingSettings.GROUPING_LIST.get()
        .stream()
        .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
        .map(g -> new LocalizedKey(g.getKey().toString(), g.getName()))
        .collect(Collectors.toList());

    // check if a dropDownField exists for this field
    boolean identifierFieldAsSelect = false;
    // Looks for the ticket identifier field definition; identifierFieldAsSelect becomes true only
    // when its edit display type is select, selectmulti or selecteditable, and it stays false when
    // there is no definition or no edit definition.
    Optional<TicketFieldDefinition> fieldDef = DynamicExtensionManager.getInstance()
        .get(TicketFieldDefinition.class).stream()
        .filter(d -> Tickets.FIELD_IDENTIFIER.getKey().equals(d.getFieldKey()))
        .findAny();
    if (fieldDef.isPresent()) {
      TicketFieldDefinition tfd = fieldDef.get();
      FieldEditDefinition editDefinition = tfd.getEditDefinition();
      if (editDefinition != null) {
        String displayType = editDefinition.getDisplayType();
        if ("select".equals(displayType) || "selectmulti".equals(displayType) || "selecteditable".equals(displayType)) {
          identifierFieldAsSelect = true;
        }
      }
    }
    // The owner, cost center, location and room field keys go to the client as the set of fields
    // that inherit.
    Set<String> fieldsThatInherit = new HashSet<>();
    fieldsThatInherit.add(AssetFields.FIELD_OWNER.getKey());
    fieldsThatInherit.add(AssetFields.FIELD_COSTCENTER.getKey());
    fieldsThatInherit.add(AssetFields.FIELD_LOCATION.getKey());
    fieldsThatInherit.add(AssetFields.FIELD_ROOM.getKey());

    // Spaces in the tag's display name become hyphens; for example, "Affected Assets" turns into
    // "Affected-Assets".
    String affectedAssetsTag = AssetFields.TICKET_FIELD_AFFECTED_ASSETS.getSearchTag()
        .getDisplayName()
        .replace(" ", "-");
    // user
    boolean ticketSupporter = currentUser == null ? false : HDUsersAndGroups.isSupporter(currentUser);
    // ticketSupporter is false when no user is logged in.
    return new InitialDataResponse(viewSettings, canWriteAssets, canShowAllAssets, deviceFieldsByTypeId, defaultValues,
                                   groupings, identifierFieldAsSelect, fieldsThatInherit, affectedAssetsTag,
                                   ticketSupporter);
  }

  /**
   * Starts with an empty list for every asset type from getAll(true); Collectors.toMap throws
   * IllegalStateException if two types share an id. The field definitions are then sorted, and
   * each one that has edit information is added to the list of every type it is visible for. The
   * descriptions are read-only when the caller lacks write permission.
   */
  public static Map<Integer, List<DeviceFieldDescription>> getDeviceFieldsByTypeId() {
    boolean canWriteAssets = SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE);
    Map<Integer, List<DeviceFieldDescription>> deviceFieldsByTypeId =
                                                                    AssetTypeManager.getInstance()
                                                                        .getAll(true)
                                                                        .stream()
                                                                        .collect(Collectors.toMap(type -> type.getId(),
                                                                                                  type -> new ArrayList<>()));
    List<AssetFieldDefinition> deviceFields = DynamicExtensionManager.getInstance()
        .get(AssetFieldDefinition.class);
    // prepare fields by priority; priority defines the order for client
    deviceFields.sort((a, b) -> {
      // Lower priority comes first, and equal priorities fall back to the label without regard to
      // case; for example, priority 10 precedes 20, and at equal priority "cpu" precedes "Disk".
      int compare = Integer.compare(a.getPriority(), b.getPriority());
      if (compare == 0) {
        compare = String.CASE_INSENSITIVE_ORDER.compare(a.getLabel(), b.getLabel());
      }
      return compare;
    });
    for (AssetFieldDefinition fieldWithDefinition : deviceFields) {
      LocalizedKey fieldGroup = null;
      if (fieldWithDefinition instanceof AssetFieldWithFieldGroup) {
        AssetFieldWithFieldGroup fieldGroupDefinition = (AssetFieldWithFieldGroup)fieldWithDefinition;
        fieldGroup = fieldGroupDefinition.getFieldGroup();
      }
      DeviceFieldDescription deviceFieldDescription = new DeviceFieldDescription(fieldWithDefinition.getFieldKey(),
                                                                                fieldWithDefinition.getDisplayType()
                                                                                    .toString(),
                                                                                fieldWithDefinition.getLabel(),
                                                                                fieldWithDefinition.getDescription(),
                                                                                fieldWithDefinition.getAdditionalProperties(),
                                                                                fieldGroup, !canWriteAssets);
      FieldEditInformation<?> editInformation = fieldWithDefinition.getEditInformation();
      // A field without edit information is left out of every type's list, not just marked as
      // disabled.
      if (editInformation == null) {
        continue;
      }
      if (!editInformation.isEnabled()) {
        // Disabling adds to the read-only flag set from the permission; it never clears it.
        deviceFieldDescription.setDisabled(true);
      }

      List<Integer> visibleIfTypeIs = fieldWithDefinition.getVisibleIfTypeIs();
      if (visibleIfTypeIs.contains(-2)) { // -2: visible for all asset types
        // The same description object is shared by all the type lists, so a change to it would
        // show in every type.
        deviceFieldsByTypeId.entrySet().forEach(entry -> entry.getValue().add(deviceFieldDescription));
      } else {
        visibleIfTypeIs.forEach(visibleType -> {
          List<DeviceFieldDescription> fields = deviceFieldsByTypeId.get(visibleType);
          // Type ids that are not in the map, such as types that getAll(true) did not return, are
          // ignored.
          if (fields == null) {
            return;
          }
          fields.add(deviceFieldDescription);
        });
      }
    }
    return deviceFieldsByTypeId;
  }

  /**
   * @return the serialized default values by field key
   */
  private Map<String, String> getDefaultValues() {
    // Only fields with a definition and edit information take part; serializing null gives each
    // field's default, and a null result leaves that field out of the map.
    Map<String, String> defaultValues = new HashMap<>();
    List<AssetFieldDefinition> deviceFields = DynamicExtensionManager.getInstance().get(AssetFieldDefinition.class);
    for (AssetFieldDefinition fieldDefinition : deviceFields) {
      if (fieldDefinition instanceof AssetFieldWithDefinition) {
        AssetFieldWithDefinition<?> fieldWithDefinition = (AssetFieldWithDefinition<?>)fieldDefinition;
        FieldEditInformation<?> editInformation = fieldWithDefinition.getEditInformation();
        if (editInformation == null) {
          continue;
        }
        String serializedValue = editInformation.serializeValue(null);
        if (serializedValue != null) {
          defaultValues.put(fieldDefinition.getFieldKey(), serializedValue);
        }
      }
    }
    return defaultValues;
  }

}
