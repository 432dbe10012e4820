/*
 * Builds the editable license list for the inventory configuration, together with the form used to
 * add a license. The constructor fills the list with a changed value from the settings if one
 * exists, and otherwise with every license from the license manager, each turned into a string
 * map. In both cases rows are sorted by "name" without regard to case. The form fields built in
 * getRowAction use the same keys that convertToHashmap writes, so loaded rows and newly added rows
 * carry the same fields.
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
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.config.TicketValueIconConfigProperty;
import com.inet.helpdesk.config.Translator;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.license.AssetLicense;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.license.AssetLicenseManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Config property that defines an editable list property for license
 */
@JsonData
public class LicenseListConfigProperty extends ItemListConfigProperty {

  /**
   * The settings key
   */
  public final static String PROPERTY_KEY = "DeviceLicenses";

  /**
   * Create the property
   */
  public LicenseListConfigProperty(ConfigStructureSettings settings, Translator translator) {
    // Both helpers are static because they run as arguments to the super call, before the instance
    // exists.
    super(0, PROPERTY_KEY, "GENERIC_WITHICON", getObjectListValue(settings), null, new ConfigRowAction[]{getRowAction(translator, settings.getLocale().getLanguage())});
    setDuplicatePossible(true); //Duplicate an entry in the License list view is possible
  }

  /**
   * Create the object list for this property
   */
  @SuppressWarnings("unchecked")
  static Object getObjectListValue(ConfigStructureSettings settings) {
    // A changed value stored under PROPERTY_KEY takes the place of the licenses read from the
    // manager.
    ArrayList<HashMap<String, String>> changedValueRaw = settings.getChangedValue(PROPERTY_KEY, ArrayList.class);

    if (changedValueRaw != null) {
      // Sorts the list from the settings in place. A row with a null "name" makes
      // CASE_INSENSITIVE_ORDER throw a NullPointerException.
      changedValueRaw.sort(Comparator.comparing(o -> o.get("name"), String.CASE_INSENSITIVE_ORDER));
      return changedValueRaw;
    }

    List<AssetLicense> list = AssetLicenseManager.getInstance().getAll(true);
    ArrayList<HashMap<String, String>> result = new ArrayList<>();
    for (AssetLicense type : list) {
      HashMap<String, String> entry = convertToHashmap(type);
      result.add(entry);
    }
    // Sorts without regard to case, so "beta", "Alpha", "alpha2" become "Alpha", "alpha2", "beta".
    result.sort(Comparator.comparing(o -> o.get("name"), String.CASE_INSENSITIVE_ORDER));
    return result;
  }

  /**
   * Convert the license into a hashmap to display it in the multi value property
   *
   * @param action the {@link AssetLicense}
   * @return the hashmap
   */
  private static HashMap<String, String> convertToHashmap(AssetLicense action) {
    HashMap<String, String> result = new HashMap<>();
    // String concatenation turns the numeric id into text, so id 7 becomes "7".
    result.put("id", "" + action.getId());
    // "name" is the key the list is sorted on, and the key written by the form's first field.
    result.put("name", action.getKurzBezeichnung());
    result.put("bezeichnung", action.getBezeichnung());
    result.put("bemerkung", action.getBemerkung());
    result.put("produkt", action.getProdukt());
    // The counts and the date go through strEmpty, so a null value is stored as "" instead of
    // null.
    result.put("clientanzahl", strEmpty(action.getClientAnzahl()));
    result.put("serveranzahl", strEmpty(action.getServerAnzahl()));
    result.put("erwerbsdatum", strEmpty(action.getErwerbsDatum()));
    // The icon type 15 must match the 15 given to the icon property in getRowAction.
    result.put("imageTypeId", String.valueOf(15));
    TicketValueIconConfigProperty.prepareConfigValueMapForIcons(result);
    return result;
  }

  /**
   * return empty string for null
   */
  private static String strEmpty(Object value) {
    // Objects.toString returns the fallback "" for null and value.toString() otherwise.
    return Objects.toString(value, "");
  }

  /**
   * Create the row action
   *
   * @return the row action
   */
  private static ConfigRowAction getRowAction(Translator translator, String language) {

    ConfigAction action = new ConfigAction("license.new", translator.translate("field.license.add"));

    ConfigCategory category = new ConfigCategory(0, "license.new", translator.translate("field.license.name"), "assets.licenses");

    // The group key "license.new.group" must equal the key in the properties map, or the group
    // gets no fields.
    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
    propertyGroups.add(new ConfigPropertyGroup(0, "license.new.group", ""));
    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    //group property list
    List<ConfigProperty> propertyList = new ArrayList<>();
    properties.put("license.new.group", propertyList);

    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

    ConfigRowAction rowAction = new ConfigRowAction(action, null, category, propertyGroups, properties, conditions);

    //add properties to category. every call is a row
    propertyList.add(propWith("SimpleText", translator.translate("field.license.row.name"), "name", ""));
    propertyList.add(propWith("SimpleText", translator.translate("field.license.row.label"), "bezeichnung", ""));
    propertyList.add(propWith("SimpleText", translator.translate("field.license.row.product"), "produkt", ""));
    // The counts use FixNumber, and the purchase date uses SimpleDate, under the same keys that
    // convertToHashmap fills.
    propertyList.add(propWith("FixNumber", translator.translate("field.license.row.clientamount"), "clientanzahl", ""));
    propertyList.add(propWith("FixNumber", translator.translate("field.license.row.serveramount"), "serveranzahl", ""));
    propertyList.add(propWith("SimpleDate", translator.translate("field.license.row.purchasedate"), "erwerbsdatum", ""));
    propertyList.add(new TicketValueIconConfigProperty(0, translator.translate("field.type.row.icon"), 15));
    propertyList.add(propWith("MultiLineText", translator.translate("field.license.row.note"), "bemerkung", ""));

    //Hidden
    propertyList.add(propWith("Hidden", "", "id", "-1"));
    return rowAction;
  }

  /**
   * helper
   */
  private static ConfigProperty propWith(String type, String label, String keyName, String value) {
    // Fills the constructor's first argument with 0 and its last two with null, for every simple
    // field.
    return new ConfigProperty(0, keyName, type, label, value, null, null);
  }
}
