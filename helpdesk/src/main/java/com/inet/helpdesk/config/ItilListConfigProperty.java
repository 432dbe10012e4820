/*
 * Builds the ITIL list for a configuration dialog, where each row is a map of strings taken either
 * from the list already changed in the settings or from every ITIL entry loaded through
 * ItilManager. The constructor hands that list to the superclass first, then attaches two row
 * actions, one to add a master and one to add a slave. Each action's dialog carries hidden fields,
 * among them a JSON list of the other ITIL ids. Rows flagged IsDefault cannot be deleted, and the
 * list reloads after a deletion. convertToList turns rows back into ItilVO objects, reading only
 * id, name, protectedContent, info, masterType and restrictions.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * ItemListConfigProperty, used in the Itil Dialog-Window
 */
@JsonData
public class ItilListConfigProperty extends ItemListConfigProperty {

    /**
     * Creates the ITIL list property
     *
     * @param settings
     * @param translator
     */
    public ItilListConfigProperty(ConfigStructureSettings settings, Translator translator) {
        // The list value must exist before the superclass constructor runs, so it comes from the
        // static getObjectListValue rather than from instance state.
        super(0,
              "Itil",
              "ITIL",
              getObjectListValue(settings, translator),
              translator.translate("ItilAdd"),
              new ConfigRowAction[]{});

        // getValue returns the list passed to super; the cast holds because both branches of
        // getObjectListValue return a list of string maps.
        List<Map<String, String>> objectListValue = (List<Map<String, String>>)getValue();
        // Rows with the same name collapse into one set entry; the set is only handed to
        // getItilRowActions.
        Set<String> allPaths =
                objectListValue.stream().map(m -> m.get("name")).collect(Collectors.toSet()); //all unique

        setRowActions(getItilRowActions(settings, translator, allPaths));

        // Deletion is blocked for a row whose IsDefault entry equals "true"; convertToHashmap sets
        // that key only for the ticket field's default ITIL id.
        setDeleteDisabledCondition(
                                   new ConfigCondition(ConfigCondition.Operation.Equals, new Object[]{"IsDefault",
                                                                                                      "true"}));
        setReloadAfterRowDeletion(true);
    }

    /**
     * Called from constructor!
     *
     * @return Object, a list of ITIL-values, either from settings, if present, or from  ITIL. Form: {key=value, key2=value2, ...}
     */
    static Object getObjectListValue(ConfigStructureSettings settings, Translator translator) {
        // Non-null once the dialog has sent back an edited list; in that case the rows are
        // reordered and enriched rather than reloaded.
        List<Map<String, String>> changedValueRaw = settings.getChangedValue("Itil", List.class);
        // Masters and slaves are each sorted by name ignoring case, so the result does not depend
        // on incoming order: masters "b" and "a2" with slave "A" come out as a2, b, A.
        if (changedValueRaw != null) {
            //sort now, so order invariant
            //master first
            List<Map<String, String>> masters =
                    changedValueRaw.stream().filter(map -> "true".equals(map.get("masterType")))
                                   .sorted((first, second) ->
                                                   first.get("name").compareToIgnoreCase(second.get("name")))
                                   .collect(Collectors.toList());
            List<Map<String, String>> slaves = changedValueRaw.stream()
                                                              .filter(map -> !"true".equals(map.get("masterType")))
                                                              .sorted((first, second) ->
                                                                              first.get("name").compareToIgnoreCase(second.get("name")))
                                                              .collect(Collectors.toList());
            // The same list object is cleared and refilled instead of being replaced, so the
            // reordered rows are what this method returns.
            changedValueRaw.clear();
            changedValueRaw.addAll(masters);
            changedValueRaw.addAll(slaves);

            // The id list is read after reordering, so each row's allids follows the new
            // master-then-slave name order.
            List<String> idList = changedValueRaw.stream().map(map -> map.get("id")).collect(Collectors.toList());
            changedValueRaw.forEach(m -> {
                // Each row gets a copy with its own id removed: with ids 3, 7 and 9, row 7 stores
                // ["3","9"]. remove(Object) drops only the first match, so a duplicated id keeps
                // one copy.
                List<String> idListWithoutMyself = new ArrayList<>(idList);
                idListWithoutMyself.remove(m.get("id"));
                String idListJson = new Json().toJson(idListWithoutMyself);
                m.put("allids", idListJson);
            });
            return changedValueRaw;
        } else {
            //first we load them all to have a ItilList on which we can search
            List<ItilVO> list =
                    ItilManager.getInstance().getAll(true).stream()
                               .sorted((first, second) ->
                                               Integer.compare(second.getId(), first.getId())).collect(Collectors.toList());
            // Filled with all entries in descending id order, and that order is what allIds below
            // follows.
            ItilList cList = new ItilList();
            cList.addAll(list);

            // In this branch allIds holds every id, the row's own included, unlike the per-row
            // lists built from changed values.
            List<String> idList = cList.stream().map(p -> "" + p.getId()).collect(Collectors.toList());
            String allIds = (new Json()).toJson(idList);

            // Display names keyed by ITIL id; their order drives the row order returned below.
            Map<Integer, String> allPathNames = ItilManager.getInstance().getAllAttributeDisplayNames(true);
            //sort them by name now
            List<Integer> sortedIds = getSortedIds(allPathNames);
            // Used by the final sort to tell masters from slaves. Stream.sorted is stable, so
            // names stay in getSortedIds order within each group.
            Map<Integer, ItilVO> idToItil = new HashMap<>();
            cList.forEach(c -> idToItil.put(c.getId(), c));

            // Keyed by the id as a string because convertToHashmap stores ids as strings; the
            // return statement looks rows up with "" + id.
            Map<String, Map<String, String>> idToValues = new HashMap<>();
            for (ItilVO itil : cList) {
                HashMap<String, String> entry = convertToHashmap(itil, translator);
                // Rows loaded here are marked as existing entries, and every row shares the same
                // allIds JSON.
                entry.put("isNewlyCreated", "false");
                entry.put("allids", allIds);
                idToValues.put("" + entry.get("id"), entry);
            }

            //masters first, the name order is kept within each part
            return sortedIds.stream().
                                    sorted((e1, e2) ->
                                                    Boolean.compare(!idToItil.get(e1).isMasterType(),
                                                                    !idToItil.get(e2).isMasterType()))
                            .map(i -> idToValues.get("" + i)).collect(Collectors.toList());
        }
    }

    /**
     * Sorts ids by display name ignoring case, after turning each backslash into a newline. A
     * newline sorts below every printable character, so "A\B" sorts right after "A" and before
     * "A-B". Left as a backslash (92), it would sort after '-' (45).
     */
    static List<Integer> getSortedIds(Map<Integer, String> allNames) {
        List<Integer> sortedIds = allNames.entrySet().stream()
                                          .sorted((first, second) -> {
                                              String firstIndex = first.getValue().replace('\\', '\n');
                                              String secondIndex = second.getValue().replace('\\', '\n');
                                              return firstIndex.compareToIgnoreCase(secondIndex);
                                          })
                                          .map(Map.Entry::getKey).collect(Collectors.toList());

        return sortedIds;
    }

    /**
     * Convert a ItilVO to a hashmap, used for ItilList
     *
     * @param itil: the itil to convert
     * @return HashMap<String, String>, the converted itil
     */
    private static HashMap<String, String> convertToHashmap(ItilVO itil, Translator translator) {
        // The produced keys match the hidden and visible fields built in getItilRowActions, so a
        // loaded row and a newly added row share the same shape.
        HashMap<String, String> result = new HashMap<>();

        // The id is kept as a string; idToValues and the allids lists depend on this form.
        result.put("id", "" + itil.getId());
        result.put("origImage", itil.getImageName());

        result.put("name", itil.getDisplayValue());
        result.put("internal", itil.isInternal() + "");

        result.put("masterType", itil.isMasterType() + "");
        // Only bit 0 of the protected-content value is used: 3 becomes "true", 2 becomes "false".
        result.put("protectedContent", ((itil.getProtectedContent() & 1) > 0) + "");
        result.put("protectedContent.label", translator.translate("itil.protected.label"));
        result.put("autoclose", itil.isCloseSubOrders() + "");
        result.put("info", itil.getInfo());
        result.put("messageType", itil.getMessageType() + "");
        result.put("messageEmail", itil.getMessageEmail());

        TicketValueIconConfigProperty.prepareConfigValueMapForIcons(result);

        // Restrictions are held as JSON text of the TargetValue built from the entry's
        // restricted-to map.
        result.put("restrictions", new Json().toJson(TargetValue.getValue(itil.getRestrictedTo())));

        // For any other id the IsDefault key is not put at all.
        if (((Integer) Tickets.FIELD_ITIL_ID.getDefaultValue()).intValue() == itil.getId()) {
            result.put("IsDefault", "true");
        }

        return result;
    }

    /**
     * Converts a HashMap[] array into an ItilList
     *
     * @param result: HashMap[], the map to convert
     * @return: ItilList, the converted map
     */
    public static ItilList convertToList(HashMap<String, String>[] result) {
        // Rows convert in array order; the output list keeps that order.
        ItilList map = new ItilList();
        for (HashMap<String, String> itil : result) {
            ItilVO info = convertToEntry(itil);
            map.add(info);
        }
        return map;
    }

    /**
     * Convert a HashMap<String,String> into an ItilVO
     *
     * @param itilMap: HashMap<String,String>, the itil-entry to convert
     * @return ItilVO, the converted itil table-entry
     */
    private static ItilVO convertToEntry(HashMap<String, String> itilMap) {
        // A row without an id, such as one created in the dialog without an id field, becomes -1.
        // A non-numeric id makes Integer.valueOf throw NumberFormatException.
        String id = itilMap.get("id");
        if (id == null) {
            id = String.valueOf(-1);
        }
        int idNum = Integer.valueOf(id);
        String name = itilMap.get("name");
        // Reverses the bit-0 mapping of convertToHashmap: "true" gives 1, and anything else,
        // including null, gives 0.
        int protectedContent = "true".equals(itilMap.get("protectedContent")) ? 1 : 0;
        String info = itilMap.get("info");
        // Only the exact string "true" makes a master; a missing key gives a slave.
        boolean masterType = "true".equals(itilMap.get("masterType"));
        String restrictions = itilMap.get("restrictions");
        // The restrictions JSON string is handed to TargetValue, which turns it back into the
        // type-to-GUID map.
        Map<Type, Set<GUID>> restrictedTo = TargetValue.getReceivers(restrictions);

        // The other constructor arguments are fixed constants (empty strings, false, 0) and are
        // not read from the map.
        return new ItilVO(idNum, name, "",
                          false, false, masterType,
                          protectedContent, info, 0, "", restrictedTo);
    }

    /**
     * The add-a-new-Position things, realized as buttons with actions, which spawn dialogs themself
     *
     * @param settings  the config structure settings
     * @param translator translator to translate properties
     * @param allitils  set of all ITIL names (currently unused)
     */
    private static ConfigRowAction[] getItilRowActions(ConfigStructureSettings settings, Translator translator,
            Set<String> allitils) {
        /*
        We add allids in GUI-Mode to the dialog again but this is always the current available ITIL-Ids
         */
        List<String> allids = new ArrayList<>();
        // Same settings key as getObjectListValue. Here, though, names sort with
        // Comparator.comparing, which is case-sensitive: "B" comes before "a" here but after it
        // there.
        List<Map<String, String>> changedValueRaw = settings.getChangedValue("Itil", List.class);
        //get all Ids in settings
        if (changedValueRaw != null) { //in case we have add something, we have to take them from values
            List<String> masterids = changedValueRaw.stream().filter(map -> "true".equals(map.get("masterType")))
                                                    .sorted(Comparator.comparing(row -> row.get("name")))
                                                    .map(map -> map.get("id")).collect(Collectors.toList());
            List<String> slaveids = changedValueRaw.stream().filter(map -> !"true".equals(map.get("masterType")))
                                                   .sorted(Comparator.comparing(row -> row.get("name")))
                                                   .map(map -> map.get("id")).collect(Collectors.toList());
            allids.addAll(masterids);
            allids.addAll(slaveids);
        } else {
            // Without changed values, ids come from the stored JSON value in its stored order,
            // with no master/slave grouping.
            String itilOrigValue = settings.getValue("Itil");
            if (itilOrigValue != null) { //in case we have not added anything, we need to get them either from values
                ItilList itils = (ItilList)(new Json()).fromJson(itilOrigValue, ItilList.class);
                allids = itils.stream().map(i -> "" + i.getId()).collect(Collectors.toList());

            } else { //first try ever, so we need to load ItilList
                // With neither changed nor stored values, all entries are loaded, and ids list
                // masters before slaves, each group sorted by display value with case.
                List<ItilVO> all = ItilManager
                                              .getInstance()
                                              .getAll(true);
                List<String> masterids = all.stream().filter(ItilVO::isMasterType)
                                            .sorted(Comparator.comparing(ItilVO::getDisplayValue))
                                            .map(i -> "" + i.getId()).collect(Collectors.toList());
                List<String> slaveids = all.stream().filter(i -> !i.isMasterType())
                                           .sorted(Comparator.comparing(ItilVO::getDisplayValue))
                                           .map(i -> "" + i.getId()).collect(Collectors.toList());
                allids.addAll(masterids);
                allids.addAll(slaveids);
            }
        }
        //remove myself
        String myId = settings.getValue("id");
        // Only the first occurrence of the settings' own id is removed, and only when an id is
        // present.
        if (myId != null) {
            allids.remove(myId);
        }

        //Actions!
        ConfigAction actionAddMaster = new ConfigAction("itil.new.master", translator.translate("AddItilMaster"));
        ConfigAction actionAddSlave = new ConfigAction("itil.new.slave", translator.translate("AddItilSlave"));
        // The master and slave dialogs share this category.
        ConfigCategory itil = new ConfigCategory(0, "itil.new", translator.translate("Itil"), "ticket.values.itil");
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        // The group keys must match the keys of masterProperties and slaveProperties below, or
        // those properties are not placed in a group.
        propertyGroups.add(new ConfigPropertyGroup(0, "itil.new.group", ""));
        propertyGroups.add(
                           new ConfigPropertyGroup(1,
                                                   "itil.new.restrictions",
                                                   translator.translate("ItilRestrictionGroupTitle")));

        List<ConfigProperty> propertyList = new ArrayList<>();
        // Visible fields are name, autoclose and info; the rest are hidden and carry defaults,
        // with id -1 marking a row that does not exist yet.
        propertyList.add(propWith("SimpleText", translator.translate("itil.name"), "name", ""));
        propertyList.add(propWith("Hidden", translator.translate("itil.protected"), "protectedContent", "false"));
        propertyList.add(propWith("Boolean", translator.translate("itil.autoclose"), "autoclose", "false"));
        propertyList.add(propWith("MultiLineText", translator.translate("itil.info"), "info", ""));
        //Hiding the ids
        propertyList.add(propWith("Hidden", "id", "id", "-1"));
        // New rows start with the id list computed above as their allids, matching the key that
        // existing rows carry.
        propertyList.add(propWith("Hidden", "allids", "allids", (new Json()).toJson(allids)));
        propertyList.add(propWith("Hidden", "origImage", "origImage", ""));
        propertyList.add(propWith("Hidden", "IsDefault", "IsDefault", "false"));

        /*
        The restrictions of this ConfigRowAction
         */
        List<ConfigProperty> restrictionsList = new ArrayList<>();
        restrictionsList.add(
                propWith("KeyLabel",
                         null,
                         "protectedContent.label",
                         translator.translate("itil.protected.label")));

        // Anonymous HashMap subclass set up in an instance initializer; by default the restriction
        // holds only the all-users group.
        Map<Type, Set<GUID>> restrictedTo = new HashMap<Type, Set<GUID>>() {{
            put(Type.group,
                new HashSet<>(Collections.singletonList(UsersAndGroups.GROUPID_ALLUSERS)));
        }};
        String defaultRestrictedToJson = new Json().toJson(restrictedTo);
        // ItilRestrictionsConfigProperty parses this JSON into a TargetValue and stores it as JSON
        // again.
        restrictionsList.add(new ItilRestrictionsConfigProperty(3454356,
                                                                "restrictions",
                                                                "haha",
                                                                defaultRestrictedToJson));

        // The copy is taken before masterType is added, so both lists share the first eight
        // properties and differ only in the masterType value and the icon property added after it.
        List<ConfigProperty> slaveList = new ArrayList<>(propertyList);
        propertyList.add(propWith("Hidden", "id", "masterType", "true"));
        slaveList.add(propWith("Hidden", "id", "masterType", "false"));

        //Icons at the end
        ((List) propertyList).add(new TicketValueIconConfigProperty(0,
                                                           translator.translate("ItilImage"),
                                                           7));
        ((List) slaveList).add(new TicketValueIconConfigProperty(0,
                                                        translator.translate("ItilImage"),
                                                        7));
        //Create actions
        HashMap<String, List<ConfigProperty>> masterProperties = new HashMap<>();
        // The restrictions list is the same instance in both maps, so both dialogs show one shared
        // set of restriction properties.
        masterProperties.put("itil.new.group", propertyList);
        masterProperties.put("itil.new.restrictions", restrictionsList);
        HashMap<String, List<ConfigProperty>> slaveProperties = new HashMap<>();
        slaveProperties.put("itil.new.group", slaveList);
        slaveProperties.put("itil.new.restrictions", restrictionsList);
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        // The autoclose field shows only when masterType is "true", so the slave dialog, whose
        // hidden masterType is "false", never shows it.
        ConditionGenerator g = new ConditionGenerator();
        //The autoclose option is only visible for master types
        conditions.add(g.visibleActionFor(g.createCondition().property("masterType").equals().value("true"),
                                          "autoclose"));

        // Only the master action gets a condition; the slave action is passed null.
        ConfigCondition condition = g.alwaysFalse(); //condition of the master action, never true

        // Both actions share the category, the property groups and the visibility conditions, so
        // changing one of these objects affects both dialogs.
        ConfigRowAction rowActionAddMaster = new ConfigRowAction(actionAddMaster,
                                                                 condition,
                                                                 itil,
                                                                 propertyGroups,
                                                                 masterProperties,
                                                                 conditions);
        ConfigRowAction rowActionAddSlave = new ConfigRowAction(actionAddSlave,
                                                                null,
                                                                itil,
                                                                propertyGroups,
                                                                slaveProperties,
                                                                conditions);
        // Master action first, then slave.
        return new ConfigRowAction[]{rowActionAddMaster, rowActionAddSlave};
    }

    /**
     * Construct a ConfigProperty with before defined input values
     *
     * @param type  the type
     * @param label the label
     * @param key   the ConfigProperty's key
     * @param value the initial value
     * @return ConfigProperty with the given values
     */
    private static ConfigProperty propWith(String type, String label, String key, String value) {
        // Every property built here has sort id 0 and no placeholder; its sixth argument is null.
        return new ConfigProperty(0,
                                  key,
                                  type,
                                  label,
                                  value, //the initial value
                                  null,
                                  null //the placeholder
        );

    }

    /**
     * Construct a ConfigProperty with before defined input values and a placeholder
     *
     * @param type  the type
     * @param label the label
     * @param key   the ConfigProperty's key
     * @param value the initial value
     * @param placeholder the placeholder
     * @return ConfigProperty with the given values
     */
    private static ConfigProperty propWith(String type, String label, String key, String value, String placeholder) {
        // Same as the four-argument form, except that the caller supplies the placeholder.
        return new ConfigProperty(0,
                                  key,
                                  type,
                                  label,
                                  value, //the initial value
                                  null,
                                  placeholder //the placeholder
        );

    }
}
