/*
 * Builds the editable "Actions" list for the helpdesk settings, where each action is a map of
 * string keys such as id, AktBezeichnung, Status and spezial. getObjectListValue supplies the list
 * value. If the user has already edited the list, it normalises those rows by assigning ids to new
 * rows and folding the checkbox and unread choices into the spezial bit field. Otherwise it loads
 * the stored actions and converts each with convertToHashmap. Both paths sort rows by name using
 * the client locale's collator. getRowAction builds the "add action" dialog and its visibility and
 * enable conditions. convertToList turns saved rows back into ActionVO objects.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonData
public class ActionListConfigProperty extends ItemListConfigProperty
{
  /**
   * Actions whose id is in this list fail getIsAccountingActionCondition, so the billing fields
   * stay hidden for them unless their id is one of those named in getOffersAccounting.
   */
  private static final String[] actionIDsToHidePauschale = new String[]{ "-3", "10", "5", "-1", "-13", "8", "-2", "-12", "-7", "7", "-19", "-34", "-36", "-25" };

  /**
   * The setunread values form a two-bit mask: bit 1 is the supporter and bit 2 the end user.
   * UNREAD_FOR_BOTH is 1|2 = 3.
   */
  public static final int UNREAD_FOR_NONE = 0;
  
  public static final int UNREAD_FOR_SUPPORTER = 1;

  public static final int UNREAD_FOR_ENDUSER = 2;

  public static final int UNREAD_FOR_BOTH = 3;

  /**
   * 
   * @param settings the setting
   * @param translator the translator
   */
  public ActionListConfigProperty(ConfigStructureSettings settings, Translator translator)
  {
    // Uses property id 0 and key "Actions". The list value is computed before the object exists,
    // and the single row action adds new entries through the dialog built in getRowAction.
    super(0, "Actions", "ACTIONS", getObjectListValue(settings), null, new ConfigRowAction[]{ getRowAction(translator, settings.getLocale().getLanguage()) });
    // Blocks deletion of rows whose derived "hide" flag is "true". convertToHashmap sets that flag
    // when spezial bit 0x10 is clear or the action is internal.
    setDeleteDisabledCondition(new ConfigCondition(ConfigCondition.Operation.Equals, new Object[]{ "hide", "true" }));
  }



  @SuppressWarnings("unchecked")
  static Object getObjectListValue(ConfigStructureSettings settings)
  {
    // Returns null when the user has not changed the list, and control then falls through to
    // loading the stored actions.
    ArrayList<HashMap<String, String>> changedValueRaw = settings.getChangedValue("Actions", ArrayList.class);
    if (changedValueRaw != null)
    {
      // Rows with an empty id count as 0. An empty list yields 1.
      int maxId = changedValueRaw.stream().map(m -> {
        if (!m.get("id").isEmpty())
        {
          return Integer.valueOf(m.get("id"));
        }
        else
        {
          return 0;
        }
      }).max(Comparator.naturalOrder()).orElse(1);
      // Takes the highest stored action id, or 1 if there are none, so new ids cannot collide with
      // existing actions.
      int dbMax = ActionManager.getInstance().getAll(false).stream().max(Comparator.comparingInt(FieldVO::getId))
                                                            .map(field -> field.getId())
                                                            .orElse(1);
      // For example, a submitted maximum of 12 and a stored maximum of 15 give the first new row
      // id 16 and the next row 17.
      maxId = Math.max(maxId, dbMax);
      for (Map<String, String> element : changedValueRaw)
      {
        int spezial = Integer.parseInt(element.get("spezial"));
        // The derived "hide" flag is dropped from the maps this method returns.
        element.remove("hide");
        if (element.get("id").isEmpty())
        {
          // each new action gets its own id above all existing ones
          element.put("id", "" + (++maxId));
        }
        // Bit 2 of spezial mirrors the textRequired checkbox. For example, spezial 48 with the box
        // ticked becomes 50, and 50 with it cleared goes back to 48.
        boolean textRequired = Boolean.parseBoolean(element.get("textRequired"));
        if (textRequired)
        {
          spezial |= 2;
        }
        else
        {
          spezial &= ~2;
        }
        // The setunread mask is copied into spezial: end user to 0x80 and supporter to 0x40. For
        // example, setunread 3 on spezial 48 gives 48+128+64 = 240, and setunread 0 clears both
        // bits.
        int setunred = Integer.valueOf(element.get("setunread"));
        if ((setunred & UNREAD_FOR_ENDUSER) > 0)
        {
          spezial |= 0x80;
        }
        else
        {
          spezial &= ~0x80;
        }
        if ((setunred & UNREAD_FOR_SUPPORTER) > 0)
        {
          spezial |= 0x40;
        }
        else
        {
          spezial &= ~0x40;
        }
        element.put("spezial", "" + spezial);
      }
      // Sorts in place and returns the same list object.
      changedValueRaw.sort(Comparator.comparing(o -> o.get("AktBezeichnung"),
                                                Collator.getInstance(ClientLocale.getThreadLocale())));

      return changedValueRaw;
    }

    List<ActionVO> list = ActionManager.getInstance().getAll(true);

    ActionList cList = new ActionList();
    cList.addAll(list);

    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

    for (ActionVO action : cList)
    {
      // Each stored action becomes one row map, using the keys that convertToEntry reads back.
      HashMap<String, String> entry = convertToHashmap(action);
      result.add(entry);
    }
    result.sort(Comparator.comparing(o -> o.get("AktBezeichnung"), Collator.getInstance(ClientLocale.getThreadLocale())));
    return result;
  }


  /**
   * Besides copying the fields, derives UI flags from spezial. textRequired is bit 2.
   * canRequireText holds while bit 8 is clear. canChangeStatus holds while bit 0x20 is set. hide
   * is true when bit 0x10 is clear or the action is internal.
   */
  private static HashMap<String, String> convertToHashmap(ActionVO action)
  {
    HashMap<String, String> result = new HashMap<String, String>();
    result.put("id", "" + action.getId());
    result.put("AktBezeichnung", action.getDisplayValue());
    result.put("Status", "" + action.getStatusID());
    result.put("intern", "" + action.isInternal());
    result.put("PauschAdd", "" + action.getBillingType());
    result.put("PauschSelekt", "" + action.getLumpSumType());
    result.put("AktPauschale", "" + action.getFixedCharge());
    result.put("spezial", "" + action.getSpecial());
    result.put("UserInVis", "" + action.isHidden());
    result.put("textRequired", "" + ((action.getSpecial() & 2) > 0));
    result.put("canRequireText", "" + ((action.getSpecial() & 8) == 0));
    result.put("canChangeStatus", "" + ((action.getSpecial() & 0x20) > 0));
    result.put("hide", "" + ((action.getSpecial() & 0x10) == 0 || action.isInternal()));
    result.put("spezial", "" + action.getSpecial());
    // Sums the two unread flags into the mask. End user only gives 2, supporter only gives 1, and
    // both give 3.
    result.put("setunread", "" + ((action.isSetUnreadForEnduser() ? UNREAD_FOR_ENDUSER : 0) + (action.isSetUnreadForSupporter() ? UNREAD_FOR_SUPPORTER : 0)));
    return result;
  }



  /**
   * 
   * @param result the map from the action list property value
   * @return a list of ActionVO
   */
  @SuppressWarnings("null")
  public static ActionList convertToList(HashMap<String, String>[] result)
  {

    // Converts the maps in array order and keeps one ActionVO per map.
    ActionList map = new ActionList();
    for (HashMap<String, String> action : result)
    {
      ActionVO info = convertToEntry(action);
      map.add(info);

    }
    return map;
  }

  /**
   * Only a missing id has a fallback (-1). The numeric keys must be present and parseable, or
   * Integer.parseInt and Double.parseDouble throw. Missing boolean keys read as false. setunread
   * is not read here, so the unread choice reaches the ActionVO only through bits 0x40 and 0x80,
   * which getObjectListValue sets in spezial.
   */
  private static ActionVO convertToEntry(HashMap<String, String> actionMap)
  {
    String id = actionMap.get("id");
    if (id == null)
    {
      id = String.valueOf(-1);
    }
    int idNum = Integer.parseInt(id);
    String name = actionMap.get("AktBezeichnung");
    int status = Integer.parseInt(actionMap.get("Status"));
    boolean intern = Boolean.parseBoolean(actionMap.get("intern"));
    int billingType = Integer.parseInt(actionMap.get("PauschAdd"));
    int lumpSumType = Integer.parseInt(actionMap.get("PauschSelekt"));
    double flatCharge = Double.parseDouble(actionMap.get("AktPauschale"));
    int special = Integer.parseInt(actionMap.get("spezial"));
    boolean invisibleToUser = Boolean.parseBoolean(actionMap.get("UserInVis"));
    return new ActionVO(idNum, name, status, intern, billingType, lumpSumType, flatCharge, false, special, invisibleToUser);
  }

  /**
   * The dialog has one property group, "action.new.group". Its property list is registered in the
   * map before the row action is built, and the properties are appended to that same list
   * afterwards.
   */
  private static ConfigRowAction getRowAction(Translator translator, String language)
  {
    ConfigAction action = new ConfigAction("action.new", translator.translate("AddAction"));
    ConfigCategory category = new ConfigCategory(0, "action.new", translator.translate("Action"), "ticket.settings.actions");
    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<ConfigPropertyGroup>();
    propertyGroups.add(new ConfigPropertyGroup(0, "action.new.group", ""));

    HashMap<String, List<ConfigProperty>> properties = new HashMap<String, List<ConfigProperty>>();
    List<ConfigProperty> propertyList = new ArrayList<ConfigProperty>();
    properties.put("action.new.group", propertyList);

    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
    ConditionGenerator g = new ConditionGenerator();
    ConfigCondition statusChangeable = getIsChangeableStatusCondition();
    // The Status select is enabled only while the hidden canChangeStatus value is "true".
    conditions.add(g.enableActionFor(statusChangeable, "Status"));
    ConfigCondition canRequireTextCondition = getCanRequireTextCondition();
    // The textRequired checkbox is shown only while canRequireText is "true".
    conditions.add(g.visibleActionFor(canRequireTextCondition, "textRequired"));

    ConfigCondition offersAccounting = getOffersAccounting();
    // All three billing fields are shown only for rows that pass getOffersAccounting.
    conditions.add(g.visibleActionFor(offersAccounting, "PauschAdd"));
    conditions.add(g.visibleActionFor(offersAccounting, "PauschSelekt"));
    conditions.add(g.visibleActionFor(offersAccounting, "AktPauschale"));

    // PauschAdd values 1 and 2 are the flat-rate and the combined flat-rate-and-hourly options
    // listed below. Only these enable the lump-sum type select.
    ConfigCondition isPauschale = g.createCondition().property("PauschAdd").equals().value("1");
    ConfigCondition isStundensatzPauschale = g.createCondition().property("PauschAdd").equals().value("2");
    ConfigCondition needsPauschale = g.createCondition().or(new ConfigCondition[]{ isPauschale, isStundensatzPauschale });
    conditions.add(g.enableActionFor(needsPauschale, "PauschSelekt"));

    // The charge amount is editable only when a flat rate applies and the lump-sum type is 0, the
    // action's own flat rate. For example, PauschAdd 2 with PauschSelekt 0 enables it, while
    // PauschSelekt 1 disables it.
    ConfigCondition isAktionPauschale = g.createCondition().property("PauschSelekt").equals().value("0");
    ConfigCondition needsPauschaleAction = g.createCondition().and(new ConfigCondition[]{ needsPauschale, isAktionPauschale });
    conditions.add(g.enableActionFor(needsPauschaleAction, "AktPauschale"));

    ConfigRowAction rowAction = new ConfigRowAction(action, null, category, propertyGroups, properties, conditions);

    propertyList.add(propWith("SimpleText", translator.translate("AktBezeichnung"), "AktBezeichnung", ""));
    // Status choices are sorted by display name, and each carries an icon path built from its
    // status id.
    List<LocalizedKey> statusList = StatusManager.getInstance().getAll(true).stream().sorted(Comparator.comparing(StatusVO::getDisplayValue))
                                                                .map(s -> new LocalizedKeyWithIcon("" + s.getId(), s.getDisplayValue(), "images/data/0/" + s.getId()))
                                                                .collect(Collectors.toList());

    final SelectConfigProperty statuses = new SelectConfigProperty(123, "Status", "FixNumber", translator.translate("Status"), "100", "", statusList);
    propertyList.add(statuses);

    propertyList.add(new BooleanConfigProperty(0, "UserInVis", "Boolean", translator.translate("UserInVisAction"), null, null, "false"));

    propertyList.add(new BooleanConfigProperty(0, "textRequired", "Boolean", translator.translate("textRequired"), null, null, "false"));

    // The option keys are the UNREAD_* values, so the selected value can be used directly as the
    // mask that getObjectListValue decodes.
    final List<LocalizedKey> unreadList = List.of(new LocalizedKey("" + UNREAD_FOR_NONE, translator.translate("setunread.none")),
                                                  new LocalizedKey("" + UNREAD_FOR_SUPPORTER, translator.translate("setunread.supporter")),
                                                  new LocalizedKey("" + UNREAD_FOR_ENDUSER, translator.translate("setunread.enduser")),
                                                  new LocalizedKey("" + UNREAD_FOR_BOTH, translator.translate("setunread.both")));
    final SelectConfigProperty unreadProperty = new SelectConfigProperty(124,
                                                                       "setunread",
                                                                       "FixNumber",
                                                                       translator.translate("setunread"),
                                                                       "" + UNREAD_FOR_NONE,
                                                                       "",
                                                                       unreadList);
    propertyList.add(unreadProperty);

    List<LocalizedKey> billingTypes = new ArrayList<>();
    billingTypes.add(new LocalizedKey("0", translator.translate("Hourly")));
    billingTypes.add(new LocalizedKey("1", translator.translate("FlatRate")));
    billingTypes.add(new LocalizedKey("2", translator.translate("BothFlatRateAndHourly")));
    final SelectConfigProperty billingTypeSelect = new SelectConfigProperty(200,
                                                                            "PauschAdd",
                                                                            "FixNumber",
                                                                            translator.translate("PauschAdd"),
                                                                            "0",
                                                                            "",
                                                                            billingTypes);
    propertyList.add(billingTypeSelect);

    // Option 0 takes the charge from the action itself. Options 1 to 3 use the three lump-sum
    // fields labelled by HDUsersAndGroups.
    List<LocalizedKey> flatRateTypes = new ArrayList<>();
    flatRateTypes.add(new LocalizedKey("0", translator.translate("flatRateAction")));
    final String translatedLump1 = HDUsersAndGroups.FIELD_LUMP_SUM_1.getLabel();
    final String translatedLump2 = HDUsersAndGroups.FIELD_LUMP_SUM_2.getLabel();
    final String translatedLump3 = HDUsersAndGroups.FIELD_LUMP_SUM_3.getLabel();
    flatRateTypes.add(new LocalizedKey("1", translatedLump1));
    flatRateTypes.add(new LocalizedKey("2", translatedLump2));
    flatRateTypes.add(new LocalizedKey("3", translatedLump3));
    final SelectConfigProperty flatRateTypeSelect = new SelectConfigProperty(201,
                                                                             "PauschSelekt",
                                                                             "FixNumber",
                                                                             translator.translate("PauschSelekt"),
                                                                             "0",
                                                                             "",
                                                                             flatRateTypes);
    propertyList.add(flatRateTypeSelect);

    propertyList.add(propWith("FloatNumber", translator.translate("AktPauschale"), "AktPauschale", "0"));
    // New rows start with spezial 48 (0x10|0x20). When reloaded through convertToHashmap, such an
    // action therefore has hide false and canChangeStatus true.
    propertyList.add(propWith("Hidden", "spezial", "spezial", "48"));
    // These defaults let a new row's Status select be enabled and its textRequired checkbox be
    // visible.
    propertyList.add(propWith("Hidden", "canRequireText", "canRequireText", "true"));
    propertyList.add(propWith("Hidden", "canChangeStatus", "canChangeStatus", "true"));
    propertyList.add(propWith("Hidden", "intern", "intern", ""));
    // The empty id marks the row as new, so getObjectListValue gives it the next free id.
    propertyList.add(propWith("Hidden", "id", "id", ""));

    return rowAction;
  }


  private static ConfigCondition getIsChangeableStatusCondition()
  {
    // Compares the row's string value, so only the exact text "true" matches.
    return ConditionGenerator2.prop("canChangeStatus").equalTo("true");
  }



  /**
   * A row offers billing when it passes getIsAccountingActionCondition or when its id is 1, 2 or
   * 9. The id set is passed to isIn as a JSON array string.
   */
  private static ConfigCondition getOffersAccounting()
  {
    ConfigCondition isAccountingAction = getIsAccountingActionCondition();
    ConditionGenerator g = new ConditionGenerator();
    ConfigCondition isBearbeitenBeendenOrUebernehmen = g.createCondition().property("id").isIn().value(new Json().toJson(new String[]{ "1", "2", "9" }));
    return g.createCondition().or(new ConfigCondition[]{ isAccountingAction, isBearbeitenBeendenOrUebernehmen });
  }

  
  
  /**
   * True only for non-internal actions whose id is not in actionIDsToHidePauschale.
   */
  private static ConfigCondition getIsAccountingActionCondition()
  {
    ConditionGenerator g = new ConditionGenerator();
    ConfigCondition isIntern = g.createCondition().property("intern").equals().value("true");
    String hidePauschaleAction = new Json().toJson(actionIDsToHidePauschale);
    ConfigCondition isHidePauschaleAction = g.createCondition().property("id").isIn().value(hidePauschaleAction);
    ConfigCondition isShowPauschaleActions = g.createCondition().not(isHidePauschaleAction);
    return g.createCondition().and(new ConfigCondition[]{ g.createCondition().not(isIntern), isShowPauschaleActions });
  }
  
  

  /**
   * Like the status check, this matches only the exact string "true" in the hidden canRequireText
   * value.
   */
  private static ConfigCondition getCanRequireTextCondition()
  {
    return ConditionGenerator2.prop("canRequireText").equalTo("true");
  }



  /**
   * Builds a plain property with id 0. Here value is the default shown for a new row, and the key
   * is the map key the row uses.
   */
  private static ConfigProperty propWith(String type, String label, String keyName, String value)
  {
    return new ConfigProperty(0, keyName, type, label, value, null, null);
  }
}
