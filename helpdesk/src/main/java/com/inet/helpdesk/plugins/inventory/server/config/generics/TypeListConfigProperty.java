/*
 * Builds the editable list of asset types and keeps track of which asset fields each type shows.
 * Each row holds, under "enabledFields", a JSON list of the fields visible for that type, taken
 * from every field setting's definition. saveEnabledFieldsFor writes an edited list back into each
 * setting's "prop_visible_if". Both directions skip the fields in ENABLED_FIELDS_ALWAYS_ALLOWED,
 * and ENABLED_FIELDS_ALL stands for "no restriction". toJson produces the single-column table
 * format that both directions use, so they stay in sync.
 */
package com.inet.helpdesk.plugins.inventory.server.config.generics;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.helpdesk.config.TicketValueIconConfigProperty;
import com.inet.helpdesk.config.Translator;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.config.InventoryGenericFieldsStructureProvider;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Config property that defines an editable list property for types.
 */
@JsonData
public class TypeListConfigProperty extends ItemListConfigProperty {

  /**
   * The settings key
   */
  public final static String PROPERTY_KEY                   = "DeviceTypes";
  /**
   * The properties key
   */
  public static final String ENABLED_FIELDS_PROPERTY        = "enabledFields";
  /**
   * The enabled fields state for all
   */
  public static final String ENABLED_FIELDS_ALL             = "fields.enabled.All";
  /**
   * Fields that must not be restricted to types
   */
  public static final List<String>   ENABLED_FIELDS_ALWAYS_ALLOWED = Arrays.asList(AssetFields.FIELD_NAME.getKey(), 
                                                                                    AssetFields.FIELD_TYPE.getKey(), 
                                                                                    AssetFields.FIELD_PARENT.getKey());

  /**
   * Create the property
   */
  public TypeListConfigProperty(ConfigStructureSettings settings, Translator translator) {
    // Both helpers are static because they run as arguments to the super call, before the instance
    // exists.
    super(0, PROPERTY_KEY, "GENERIC_WITHICON", getObjectListValue(settings), null, new ConfigRowAction[]{getRowAction(translator, settings.getLocale().getLanguage())});
    setDuplicatePossible(true); //Duplicate an entry in the Type list view is possible
  }

  /**
   * Create the object list for this property
   */
  @SuppressWarnings("unchecked")
  static Object getObjectListValue(ConfigStructureSettings settings) {
    // A changed value stored under PROPERTY_KEY replaces the types read from the manager.
    ArrayList<HashMap<String, String>> changedValueRaw = settings.getChangedValue(PROPERTY_KEY, ArrayList.class);

    if (changedValueRaw != null) {
      // Sorts the list from the settings in place by "name" without regard to case. A null name
      // makes the comparator throw.
      changedValueRaw.sort(Comparator.comparing(o -> o.get("name"), String.CASE_INSENSITIVE_ORDER));
      return changedValueRaw;
    }

    List<AssetTypeVO> list = AssetTypeManager.getInstance().getAll(true);
    ArrayList<HashMap<String, String>> result = new ArrayList<>();
    for (AssetTypeVO type : list) {
      HashMap<String, String> entry = convertToHashmap(type);
      result.add(entry);
    }
    // Sorts without regard to case, for example "server", "Laptop" become "Laptop", "server".
    result.sort(Comparator.comparing(o -> o.get("name"), String.CASE_INSENSITIVE_ORDER));
    return result;

  }

  /**
   * Convert the AssetType into a hashmap to display it in the multi value property
   *
   * @param action the {@link AssetTypeVO}
   * @return the hashmap
   */
  public static HashMap<String, String> convertToHashmap(AssetTypeVO action) {
    HashMap<String, String> result = new HashMap<>();
    result.put("id", "" + action.getId());
    result.put("name", action.getDisplayValue());
    result.put("image", action.getSymbol());
    // Stores the visible fields of this type as JSON, for example [["fields.enabled.All"]] when
    // nothing is restricted.
    result.put(ENABLED_FIELDS_PROPERTY, getFieldsTheTypeEnables(action));
    result.put("imageTypeId", String.valueOf(14));
    // Uses the same icon library path as the default of the Link field in getRowAction.
    result.put("iconlib", "weblib/assettypeicons.zip");
    TicketValueIconConfigProperty.prepareConfigValueMapForIcons(result);
    return result;
  }
  
  /**
   * Wraps each string in a one-element list, so ["a","b"] becomes [["a"],["b"]]. This is the row
   * format of a single-column table, and the format that saveEnabledFieldsFor parses.
   */
  public static String toJson(List<String> list) {
    return new Json().toJson(list.stream().map(s -> Collections.singletonList(s)).collect(Collectors.toList()));
  }
  
  /**
   * Collects the keys of fields that are visible for this type, leaving out the always-allowed
   * fields and any setting that has no definition. If every remaining field is visible, it returns
   * only ENABLED_FIELDS_ALL.
   */
  private static String getFieldsTheTypeEnables(AssetTypeVO type) {
    List<String> enabledFields = new ArrayList<>();
    AssetFieldSettingsManager manager = AssetFieldSettingsManager.getInstance();
    List<GenericFieldSetting> all = manager.getSettings();
    for(GenericFieldSetting setting : all) {
      if(ENABLED_FIELDS_ALWAYS_ALLOWED.contains(setting.getKey())) {
        continue;
      }
      AssetFieldDefinition definition = (AssetFieldDefinition)manager.getDefinitionForSetting(setting.getKey());
      if(definition != null && definition.isVisibleInType(type.getId())) {
        enabledFields.add(setting.getKey());
      }
    }
    // Example: 10 settings, 3 of them always-allowed, and 7 visible means 7 == 10 - 3, so the list
    // becomes [ENABLED_FIELDS_ALL]. The check relies on all three always-allowed keys being among
    // the settings. If no field is visible, the result is "[]".
    if(enabledFields.size() == all.size() - ENABLED_FIELDS_ALWAYS_ALLOWED.size()) { //no restriction
      enabledFields.clear();
      enabledFields.add(ENABLED_FIELDS_ALL);
    }
    return toJson(enabledFields);
  }
  
  /**
   * Parses the table JSON and keeps the first cell of each row as a field key. It then updates
   * each field's "prop_visible_if" list, adding or removing this type id, inside one batch
   * modification.
   */
  public static void saveEnabledFieldsFor(String enabledFieldsJson, int deviceTypeId) {
    List<List<String>> enabledFields = new Json().fromJson(enabledFieldsJson, new JsonParameterizedType(List.class, new Type[]{new JsonParameterizedType(List.class, new Type[]{String.class})}));

    // A row with no cells would make get(0) throw.
    List<String> enabledFieldsX = enabledFields.stream().map(e -> e.get(0)).collect(Collectors.toList());
    AssetFieldSettingsManager manager = AssetFieldSettingsManager.getInstance();
    List<GenericFieldSetting> all = manager.getSettings();
    manager.doBatchModification((Runnable)() -> {
        for(GenericFieldSetting setting : all) {
          if(ENABLED_FIELDS_ALWAYS_ALLOWED.contains(setting.getKey())) {
            continue;
          }
          String key = setting.getKey();
          Map<String, String> map = setting.toMap(manager);
          List<List<String>> allowedTypes_List = new Json().fromJson(map.get("prop_visible_if"), new JsonParameterizedType(List.class, new Type[]{new JsonParameterizedType(List.class, new Type[]{String.class})}));
          // Copies the parsed ids into a new ArrayList so that the id list can be changed below.
          List<String> allowedTypesX = new ArrayList<>(allowedTypes_List.stream().map(e -> e.get(0)).collect(Collectors.toList()));
          // The field counts as allowing the type if it lists the type id or "-2". The branch
          // below treats "-2" as covering every type.
          boolean fieldAllowsType = allowedTypesX.contains(String.valueOf(deviceTypeId)) || allowedTypesX.contains(String.valueOf(-2));
          // For an enabled field, a field that already allows the type needs no update. Otherwise
          // the type id is appended.
          if(enabledFieldsX.contains(key) || enabledFieldsX.contains(ENABLED_FIELDS_ALL)) {
            if(fieldAllowsType) {
              continue;
            }
            allowedTypesX.add(String.valueOf(deviceTypeId));
          }
          else {
            if(fieldAllowsType) {
              // Example: type 5 with types 3, 5 and 8 and a field set to ["-2"]. The list becomes
              // [3,8], which keeps the field visible for the other types but not for 5.
              if(allowedTypesX.contains(String.valueOf(-2))) { // we need to re-add all other types as the changed ones will be excluded
                allowedTypesX.clear();
                AssetTypeManager.getInstance().getAll(true).forEach(t -> {
                  if(t.getId() != deviceTypeId) {
                    allowedTypesX.add(String.valueOf(t.getId()));
                  }
                });
              }
              allowedTypesX.remove(String.valueOf(deviceTypeId));
            }
            else {
              // For a disabled field, a field that already excludes the type is left unchanged.
              continue;
            }
          }
          // Only settings whose list changed reach this point, and each one is written separately
          // through updateSetting.
          map.put("prop_visible_if", toJson(allowedTypesX));
          manager.updateSetting(key, map);
        }
    });
  }

  /**
   * Create the row action
   *
   * @return the row action
   */
  private static ConfigRowAction getRowAction(Translator translator, String language) {

    ConfigAction action = new ConfigAction("type.new", translator.translate("field.type.add"));

    ConfigCategory category = new ConfigCategory(0, "type.new", translator.translate("field.type.name"), "assets.types");

    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
    propertyGroups.add(new ConfigPropertyGroup(0, "type.new.group", ""));
    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    //group property list
    List<ConfigProperty> propertyList = new ArrayList<>();
    // The group key "type.new.group" must equal the key used in the properties map.
    properties.put("type.new.group", propertyList);

    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

    ConfigRowAction rowAction = new ConfigRowAction(action, null, category, propertyGroups, properties, conditions);

    //add properties to category. every call is a row
    propertyList.add(propWith("SimpleText", translator.translate("field.type.row.name"), "name", ""));
    propertyList.add(new TicketValueIconConfigProperty(0, translator.translate("field.type.row.icon"), 14));
    // The Link field shows the icon library path as its value and the translated link text as its
    // last argument.
    propertyList.add(new ConfigProperty(0, "iconlib", "Link", translator.translate("field.type.row.iconlib"), "weblib/assettypeicons.zip", null, translator.translate("field.type.row.iconlib.linktext")));

    // Offers one option per field setting that is not always-allowed and has a definition. Each
    // option's key is the field key as text and its label is the field label.
    List<LocalizedKey> options = AssetFieldSettingsManager.getInstance().getSettings().stream().filter(sett -> !ENABLED_FIELDS_ALWAYS_ALLOWED.contains(sett.getKey()))
      .map(sett -> (AssetFieldDefinition)AssetFieldSettingsManager.getInstance().getDefinitionForSetting(sett.getKey()))
      .filter(field -> field != null)
      .map(field -> new LocalizedKey(String.valueOf(field.getFieldKey()), field.getLabel())).collect(Collectors.toList());
    // Puts the "all fields" choice at index 0 so it appears first in the select.
    options.add(0, new LocalizedKey(ENABLED_FIELDS_ALL, InventoryGenericFieldsStructureProvider.MSG.getMsg("field.type.row.enabledFields.all")));
    // A single-column table with width 100 and no initial rows. Each row holds one selected field
    // key, which matches the [["key"]] format of toJson and saveEnabledFieldsFor.
    ConfigProperty showFieldifTypeIsProperty = new TableConfigProperty(0, ENABLED_FIELDS_PROPERTY, "SimpleText", InventoryGenericFieldsStructureProvider.MSG.getMsg("field.type.row.enabledFields"), "",
      Collections.emptyList(), new ConfigProperty[] { new SelectConfigProperty(0, "Field", "SimpleText", 
        InventoryGenericFieldsStructureProvider.MSG.getMsg("field.type.row.enabledFields.tableHead"), null, null, options)}, 
      new int[] {100}, 
      new ConfigAction[]{new ConfigAction(InventoryGenericFieldsStructureProvider.MSG.getMsg("field.type.row.enabledFields.add"))}, null);
    ((TableConfigProperty) showFieldifTypeIsProperty).setEmptyLabel(InventoryGenericFieldsStructureProvider.MSG.getMsg("field.type.row.enabledFields.emptyHint")); //$NON-NLS-1$
    propertyList.add(showFieldifTypeIsProperty);
    //Hidden
    propertyList.add(propWith("Hidden", "", "id", "-1"));
    return rowAction;
  }

  /**
   * helper
   */
  private static ConfigProperty propWith(String type, String label, String keyName, String value) {
    // Fills the constructor's first argument with 0 and its last two with null.
    return new ConfigProperty(0, keyName, type, label, value, null, null);
  }
}
