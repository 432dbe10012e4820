/*
 * Builds the editable SLA list for the inventory configuration and the form used to add an SLA.
 * The list comes from a changed value in the settings if one exists. Otherwise it comes from the
 * SLA manager, which is skipped while the settings are in filter mode. Each SLA becomes a string
 * map whose keys match the form fields built in getRowAction. The form includes a select of
 * resource groups sorted by display name.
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
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.config.TicketValueIconConfigProperty;
import com.inet.helpdesk.config.Translator;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionResourceId;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLA;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLAManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Config property that defines an editable list property for SLAs.
 */
@JsonData
public class SlaListConfigProperty extends ItemListConfigProperty {

  /**
   * The settings key
   */
  public final static String PROPERTY_KEY = "DeviceSla";

  /**
   * Create the property
   */
  public SlaListConfigProperty(ConfigStructureSettings settings, Translator translator) {
    // Both helpers are static because they run as arguments to the super call, before the instance
    // exists.
    super(0, PROPERTY_KEY, "GENERIC_WITHICON", getObjectListValue(settings), null, new ConfigRowAction[]{getRowAction(translator, settings.getLocale().getLanguage())});
    setDuplicatePossible(true); //Duplicate an entry in the Customer SLA list view is possible
  }

  /**
   * Create the object list for this property
   */
  @SuppressWarnings("unchecked")
  static Object getObjectListValue(ConfigStructureSettings settings) {
    // A changed value stored under PROPERTY_KEY is returned instead of the stored SLAs, sorted but
    // not filtered.
    ArrayList<HashMap<String, String>> changedValueRaw = settings.getChangedValue(PROPERTY_KEY, ArrayList.class);

    if (changedValueRaw != null) {
      // Sorts the list from the settings in place by "name" without regard to case. A null name
      // makes the comparator throw.
      changedValueRaw.sort(Comparator.comparing(o -> o.get("name"), String.CASE_INSENSITIVE_ORDER));
      return changedValueRaw;
    }

    ArrayList<HashMap<String, String>> result = new ArrayList<>();
    // no entries are loaded while filtering
    if(!settings.isFilter()) {
      List<AssetSLA> list = AssetSLAManager.getInstance().getAll(true);
      for (AssetSLA type : list) {
        HashMap<String, String> entry = convertToHashmap(type);
        result.add(entry);
      }
      // Sorts without regard to case, for example "gold", "Basic" become "Basic", "gold".
      result.sort(Comparator.comparing(o -> o.get("name"), String.CASE_INSENSITIVE_ORDER));
    }
    return result;
  }

  /**
   * Convert the Customer SLA into a hashmap to display it in the multi value property
   *
   * @param action the {@link AssetSLA}
   * @return the hashmap
   */
  private static HashMap<String, String> convertToHashmap(AssetSLA action) {
    HashMap<String, String> result = new HashMap<>();
    result.put("id", "" + action.getId());
    // "name" comes from getDisplayValue and is the sort key.
    result.put("name", action.getDisplayValue());
    result.put("agreement", action.getSLA());
    // The resource id is stored as text, or as "" when getResID returns null. The select options
    // at the resource field also use resource ids turned into text as their keys.
    result.put("resource", strEmpty(action.getResID()));
    // The icon type 17 must match the 17 given to the icon property in getRowAction.
    result.put("imageTypeId", String.valueOf(17));
    TicketValueIconConfigProperty.prepareConfigValueMapForIcons(result);
    return result;
  }

  /**
   * return empty string for null
   */
  private static String strEmpty(Object value) {
    // Returns "" for null and value.toString() otherwise.
    if (value == null) {
      return "";
    }
    return value.toString();
  }

  /**
   * Create the row action
   *
   * @return the row action
   */
  private static ConfigRowAction getRowAction(Translator translator, String language) {

    ConfigAction action = new ConfigAction("sla.new", translator.translate("field.sla.add"));

    ConfigCategory category = new ConfigCategory(0, "sla.new", translator.translate("field.sla.name"), "assets.slas");

    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
    // The group key "sla.new.group" must equal the key used in the properties map.
    propertyGroups.add(new ConfigPropertyGroup(0, "sla.new.group", ""));
    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    //group property list
    List<ConfigProperty> propertyList = new ArrayList<>();
    properties.put("sla.new.group", propertyList);

    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

    ConfigRowAction rowAction = new ConfigRowAction(action, null, category, propertyGroups, properties, conditions);

    //add properties to category. every call is a row
    propertyList.add(propWith("SimpleText", translator.translate("field.sla.row.name"), "name", ""));
    final UserGroupManager userGroupManager = UserGroupManager.getInstance();
    // Lists each resource group as an option whose key is its resource id as text and whose label
    // is its display name. The options are sorted with compareTo, which is case-sensitive, so
    // "Zeta" comes before "alpha".
    List<LocalizedKey> options = userGroupManager.getGroups(HDUsersAndGroups.RESOURCE)
            .stream()
            .map(g -> new LocalizedKey(String.valueOf(HDUsersAndGroups.getResourceId(g.getID())), TicketFieldDefinitionResourceId.getDisplayName(g, userGroupManager)))
            .sorted((l, r) -> l.getDisplayName().compareTo(r.getDisplayName()))
            .collect(Collectors.toList());
    // The resource select starts with "", so a new SLA has no resource selected.
    propertyList.add(new SelectConfigProperty(0, "resource", "SimpleText", translator.translate("field.sla.row.resource"), "", "", options));
    propertyList.add(new TicketValueIconConfigProperty(0, translator.translate("field.type.row.icon"), 17));
    // The agreement text is stored under "agreement", the same key convertToHashmap fills from
    // getSLA.
    propertyList.add(propWith("MultiLineText", translator.translate("field.sla.row.agreement"), "agreement", ""));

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
