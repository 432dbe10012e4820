/*
 * Builds a device configuration area with four categories (types, licenses, SLAs and vendors) and
 * supplies the icons, property groups and list properties for each. Each callback switches on the
 * key the previous level produced: group key, then category key, then property group key. validate
 * checks submitted lists for repeated names and checks device types still assigned to assets. It
 * also checks field lengths for the "license.new", "type.new", "vendor.new" and "sla.new" keys.
 * save turns each submitted list into add, update and removal calls on the matching asset manager,
 * sharing state with other code only through the thread-local
 * FIELD_UPDATE_IS_ONLY_ADDED_OR_REMOVED_TYPE flag.
 */
package com.inet.helpdesk.plugins.inventory.server.config;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.config.TicketValueIconConfigProperty;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.license.AssetLicense;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.license.AssetLicenseManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLA;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLAManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendor;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendorManager;
import com.inet.helpdesk.plugins.inventory.server.config.generics.LicenseListConfigProperty;
import com.inet.helpdesk.plugins.inventory.server.config.generics.SlaListConfigProperty;
import com.inet.helpdesk.plugins.inventory.server.config.generics.TypeListConfigProperty;
import com.inet.helpdesk.plugins.inventory.server.config.generics.VendorListConfigProperty;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends AbstractStructureProvider, whose translate, addTo and default save are used throughout;
 * every method below is a callback that acts only on the keys it recognises and ignores the rest.
 */
public class InventoryGenericFieldsStructureProvider extends AbstractStructureProvider {

    /**
     * The group and category keys are public so other classes can refer to them, while the
     * property group keys stay private because only this class maps them to properties.
     */
    public final static String GROUP_DEVICES = "group.devices";
    public final static String CATEGORY_TYPES = "category.device.types";

    /**
     * Each category owns two property groups, a title label group and a list group; the key pairs
     * below repeat this pattern for licenses, SLAs and vendors.
     */
    private final static String PROP_GROUP_TYPES_TITLE_LABEL = "prop.device.types.label";
    private final static String PROP_GROUP_TYPES = "prop.device.types";

    public final static String CATEGORY_LICENSES = "category.device.licenses";
    private final static String PROP_GROUP_LICENSES_TITLE_LABEL = "prop.device.licenses.label";
    private final static String PROP_GROUP_LICENSES = "prop.device.licenses";

    public final static String CATEGORY_SLAS = "category.device.slas";
    private final static String PROP_GROUP_SLAS_TITLE_LABEL = "prop.device.slas.label";
    private final static String PROP_GROUP_SLAS = "prop.device.slas";

    public final static String CATEGORY_VENDORS = "category.device.vendors";
    private final static String PROP_GROUP_VENDORS_TITLE_LABEL = "prop.device.vendors.label";
    private final static String PROP_GROUP_VENDORS = "prop.device.vendors";

    /**
     * Type numbers passed to storeIcons and built into the "data/<type>/<id>" path of a copied
     * entry, e.g. a copy of vendor 3 gives "data/16/3"; device types pass 14 directly instead of a
     * constant.
     */
    public final static int TYPE_ASSET_LICENSE = 15;
    public final static int TYPE_ASSET_VENDOR = 16;
    public final static int TYPE_ASSET_SLA = 17;

    /**
     * Public message bundle for this package's configuration texts, loaded relative to
     * AssetFieldSettingsProperty.
     */
    public final static I18nMessages MSG = new I18nMessages("com.inet.helpdesk.plugins.inventory.server.config.i18n.ConfigStructure", AssetFieldSettingsProperty.class);

    /**
     * Per-thread flag, false unless set, that save switches on while a device type is added or
     * removed and clears in a finally block after each entry, so an exception does not leave it
     * set on the thread.
     */
    public final static ThreadLocal<Boolean> FIELD_UPDATE_IS_ONLY_ADDED_OR_REMOVED_TYPE = new ThreadLocal<>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        // Adds the single group this provider contributes, labelled from the "group.devices" key.
        groups.add(new ConfigGroup(410, GROUP_DEVICES, translate(settings, "group.devices")));
    }


    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        // Only GROUP_DEVICES yields categories, and any other group key leaves the set unchanged.
        // The four categories get the numbers 132 to 135 and a second string each, passed as
        // given.
        switch (groupKey) {
            case GROUP_DEVICES -> {
                categories.add(new ConfigCategory(132, CATEGORY_TYPES, translate(settings, "category.types"), "assets.types"));
                categories.add(new ConfigCategory(133, CATEGORY_LICENSES, translate(settings, "category.licenses"), "assets.licenses"));
                categories.add(new ConfigCategory(134, CATEGORY_SLAS, translate(settings, "category.slas"), "assets.slas"));
                categories.add(new ConfigCategory(135, CATEGORY_VENDORS, translate(settings, "category.vendors"), "assets.vendors"));
            }
            default -> {/* Nothing to do */}
        }
    }

    @Override
    public URL getCategoryIcon(@Nonnull String categoryKey) {
        try {
            // Class.getResource yields null when an image is missing, and any exception is
            // swallowed, so callers get null for unknown keys and for failed lookups alike.
            return switch (categoryKey) {
                case CATEGORY_TYPES -> getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/config_category_types.png");
                case CATEGORY_LICENSES -> getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/config_category_licenses.png");
                case CATEGORY_SLAS -> getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/config_category_sla.png");
                case CATEGORY_VENDORS -> getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/config_category_vendors.png");
                default -> null;
            };
        } catch (Exception ex) {/* Nothing to do */}
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        // Every category gets the same two groups, the title label at 121 and the list at 123, and
        // their keys are then resolved into properties by addPropertiesTo.
        switch (categoryKey) {
            case CATEGORY_TYPES -> {
                configPropertyGroups.add(new ConfigPropertyGroup(121, PROP_GROUP_TYPES_TITLE_LABEL));
                configPropertyGroups.add(new ConfigPropertyGroup(123, PROP_GROUP_TYPES));
            }
            case CATEGORY_LICENSES -> {
                configPropertyGroups.add(new ConfigPropertyGroup(121, PROP_GROUP_LICENSES_TITLE_LABEL));
                configPropertyGroups.add(new ConfigPropertyGroup(123, PROP_GROUP_LICENSES));
            }
            case CATEGORY_SLAS -> {
                configPropertyGroups.add(new ConfigPropertyGroup(121, PROP_GROUP_SLAS_TITLE_LABEL));
                configPropertyGroups.add(new ConfigPropertyGroup(123, PROP_GROUP_SLAS));
            }
            case CATEGORY_VENDORS -> {
                configPropertyGroups.add(new ConfigPropertyGroup(121, PROP_GROUP_VENDORS_TITLE_LABEL));
                configPropertyGroups.add(new ConfigPropertyGroup(123, PROP_GROUP_VENDORS));
            }
            default -> {/* Nothing to do */}
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        switch (propertyGroupKey) {
            case PROP_GROUP_TYPES: {
                // The translator passed to the list property uses only the first element of the
                // array it receives as the message key, so any further elements are ignored.
                configProperties.add(new TypeListConfigProperty(settings, (t) -> translate(settings, t[0])));
                break;
            }
            case PROP_GROUP_TYPES_TITLE_LABEL: {
                // Label groups get one property through the inherited addTo, which reuses the
                // group key as the property key and takes "Label" as its third argument.
                addTo(configProperties, PROP_GROUP_TYPES_TITLE_LABEL, "Label", settings);
                break;
            }
            case PROP_GROUP_LICENSES: {
                configProperties.add(new LicenseListConfigProperty(settings, (t) -> translate(settings, t[0])));
                break;
            }
            case PROP_GROUP_LICENSES_TITLE_LABEL: {
                addTo(configProperties, PROP_GROUP_LICENSES_TITLE_LABEL, "Label", settings);
                break;
            }
            case PROP_GROUP_SLAS: {
                configProperties.add(new SlaListConfigProperty(settings, (t) -> translate(settings, t[0])));
                break;
            }
            case PROP_GROUP_SLAS_TITLE_LABEL: {
                addTo(configProperties, PROP_GROUP_SLAS_TITLE_LABEL, "Label", settings);
                break;
            }
            case PROP_GROUP_VENDORS: {
                configProperties.add(new VendorListConfigProperty(settings, (t) -> translate(settings, t[0])));
                break;
            }
            case PROP_GROUP_VENDORS_TITLE_LABEL: {
                addTo(configProperties, PROP_GROUP_VENDORS_TITLE_LABEL, "Label", settings);
                break;
            }
            default: /* Nothing to do */
        }
    }

    @Override
    public void validate(@Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
                         @Nonnull ConfigStructureSettings settings) {
        // Length and range checks made through this validator add their messages to the same list
        // as the checks written out below.
        ConfigValidator validator = new ConfigValidator(messages, settings);

        if (CATEGORY_TYPES.equals(categoryKey)) {
            // the user needs to keep at least one device type, and types still in use must not be removed
            List<Map<String, String>> changedValueRaw = settings.getChangedValue("DeviceTypes", List.class);
            if (changedValueRaw != null) {
                // An empty list is reported, but checking goes on, so every stored type then also
                // goes through the in-use search below.
                if (changedValueRaw.isEmpty()) {
                    messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "field.type.validate.oneMustExist"), "DeviceTypes"));
                }

                AssetTypeManager m = AssetTypeManager.getInstance();
                List<AssetTypeVO> all = m.getAll(false);
                // The ids are copied into a mutable list because the loop below removes from it.
                List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));
                for (Map<String, String> c : changedValueRaw) {
                    String id = c.get("id"); // is -1 for new values
                    // Integer.valueOf makes this remove(Object) rather than remove(int index). New
                    // entries carry -1 and match nothing, and copies still carrying their source id
                    // are skipped, so afterwards ids holds only the existing types missing from
                    // the submitted list.
                    if (!Boolean.parseBoolean(c.get("duplicate"))) {
                        ids.remove(Integer.valueOf(id));
                    }
                }
                // Each stored type missing from the submission is searched for among assets by the
                // type field. For example, if type 3 was dropped and any asset still has type 3, a
                // message naming type 3's display value is added. A type no asset uses passes
                // silently.
                ids.forEach(i -> {
                            Set<GUID> simpleSearch = AssetManager.getInstance().getSearchEngine().simpleSearch(new SearchCommand(
                                new SearchExpression[]{new SearchCondition(AssetFields.FIELD_TYPE.getKey(), SearchCondition.SearchTermOperator.Equals, i)}));
                            if (!simpleSearch.isEmpty()) {
                                String displayValue = m.get(i).getDisplayValue();
                                messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "field.type.validate.typeStillUsed", displayValue), "DeviceTypes"));
                            }
                        }
                );

            }
        }

        // A null key skips both the dialog field checks and the repeated-name check.
        if (categoryKey != null) {
            switch (categoryKey) {
                case "license.new" -> {
                    // A minimum of 1 makes a field required, while a minimum of 0 lets it be empty
                    // but still caps its length.
                    validator.validateStringLength("name", 1, 50);
                    validator.validateStringLength("bezeichnung", 1, 50);
                    validator.validateStringLength("bemerkung", 0, 2000);
                    validator.validateStringLength("produkt", 1, 50);
                    // The two counts are optional: only non-empty values are range-checked, and
                    // the range 0 to Integer.MAX_VALUE rejects negative numbers.
                    String cl = settings.getValue("clientanzahl");
                    if (!StringFunctions.isEmpty(cl)) {
                        validator.validateNumberRange("clientanzahl", cl, 0, Integer.MAX_VALUE);
                    }
                    String ser = settings.getValue("serveranzahl");
                    if (!StringFunctions.isEmpty(ser)) {
                        validator.validateNumberRange("serveranzahl", ser, 0, Integer.MAX_VALUE);
                    }
                }
                // A new type has only a name to check, required and at most 50 characters.
                case "type.new" -> validator.validateStringLength("name", 1, 50);
                case "vendor.new" -> {
                    validator.validateStringLength("name", 1, 50);
                    validator.validateStringLength("email", 0, 50);
                    validator.validateStringLength("phone", 0, 50);
                    validator.validateStringLength("fax", 0, 50);
                    validator.validateStringLength("address", 0, 500);
                    validator.validateStringLength("rma", 0, 500);
                }
                case "sla.new" -> {
                    validator.validateStringLength("name", 1, 50);
                    validator.validateStringLength("agreement", 0, 500);
                }
                default -> { /*Nothing to do*/
                }
            }


            // Maps each list category to the settings key its list is submitted under, the same
            // keys that save dispatches on.
            String listKey = null;
            switch (categoryKey) {
                case CATEGORY_TYPES -> listKey = "DeviceTypes";
                case CATEGORY_LICENSES -> listKey = "DeviceLicenses";
                case CATEGORY_SLAS -> listKey = "DeviceSla";
                case CATEGORY_VENDORS -> listKey = "DeviceVendors";
                default -> { /* Nothing to do */ }
            }
            if (listKey != null) {
                List<Map<String, String>> changedValueRaw = settings.getChangedValue(listKey, List.class);
                if (changedValueRaw != null) {
                    Set<String> duplicated = new HashSet<>();
                    // Every pair is compared by identity, so an entry never matches itself. The
                    // duplicated set makes each repeated name yield one message; names A, B, A, A
                    // give a single message for A. Objects.equals also treats two entries without
                    // a name as a repeat. The work grows with the square of the list length.
                    for (Map<String, String> map : changedValueRaw) {
                        String name1 = map.get("name");
                        for (Map<String, String> map2 : changedValueRaw) {
                            if (map != map2) {
                                String name2 = map2.get("name");
                                if (Objects.equals(name1, name2) && !duplicated.contains(name1)) {
                                    duplicated.add(name1);
                                    messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "field.validate.nameIsAlreadyUsed", name1), listKey));
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Each of the four list keys is handled only when its changed list is present, and then
     * returns SAVE. Any other key, or a list key with no changed value, falls through the later
     * checks to the inherited save.
     */
    @Override
    public ConfigStructure.SaveState save(String key, String value, @Nonnull ConfigStructureSettings settings) {

        /*
            Save the changes for the device types on the database.
            Every entry with the id -1 or marked as duplicate is a new type and the values
            must be inserted in the database.
            Other values that have the same id are updated.
            Values that exist in the database but not in the config are removed.
         */

        if (key.equals("DeviceTypes")) {
            List<Map<String, String>> changedValueRaw = settings.getChangedValue("DeviceTypes", List.class);
            if (changedValueRaw != null) {
                // Image data is taken from the whole submitted list once, then handed to
                // storeIcons for every entry.
                List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData(changedValueRaw);

                AssetTypeManager m = AssetTypeManager.getInstance();
                List<AssetTypeVO> all = m.getAll(false);
                // ids starts as every stored type id, and each updated entry is removed from it.
                // Afterwards it holds only the types the submission dropped, which are deleted
                // below.
                List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));
                for (Map<String, String> c : changedValueRaw) {
                    String id = c.get("id"); // is -1 for new values
                    String name = c.get("name");
                    String icon = c.get("image");
                    String enabledFields = c.get("enabledFields");
                    boolean duplicate = Boolean.parseBoolean(c.get("duplicate"));
                    try {
                        // A missing or non-numeric id raises NumberFormatException, which passes
                        // through the SQLException handler unchanged.
                        int id_int = Integer.valueOf(id);
                        // A copy keeps its source's id, so the duplicate flag decides the insert.
                        // For example, an entry with id 5 and duplicate true inserts a new type
                        // and does not take 5 out of ids; only the non-copy entry for type 5 does
                        // that.
                        if (id_int == -1 || duplicate) {
                            id_int = m.add(new AssetTypeVO(name, icon));
                            // Set only on the insert path, so the icon storing, update and
                            // enabled-field save that follow run with the flag true for a new
                            // type; the finally block clears it before the next entry.
                            FIELD_UPDATE_IS_ONLY_ADDED_OR_REMOVED_TYPE.set(Boolean.TRUE);
                        } else {
                            ids.remove(Integer.valueOf(id_int));
                            m.update(new AssetTypeVO(id_int, name, icon));
                        }
                        // For types, the submitted image value is passed as the last argument. A
                        // non-null result is a stored icon path, which replaces that value in a
                        // second update of the same id.
                        String relativePath = TicketValueIconConfigProperty.storeIcons(serializedImageData, 14, id_int, icon);

                        if (relativePath != null) {
                            m.update(new AssetTypeVO(id_int, name, relativePath));
                        }
                        // Enabled fields are saved under the final id, which for a new type is the
                        // one returned by add.
                        TypeListConfigProperty.saveEnabledFieldsFor(enabledFields, id_int);

                    } catch (SQLException e) {
                        HDLogger.error(e);
                        // The loop stops at the first database failure, and entries handled before
                        // it have already been passed to the manager. The client receives the
                        // translated DBError text.
                        throw new ClientMessageException(translate(settings, "DBError"));
                    } finally {
                        FIELD_UPDATE_IS_ONLY_ADDED_OR_REMOVED_TYPE.set(Boolean.FALSE);
                    }
                }

                // Runs only after every submitted entry is processed, so it removes just the types
                // absent from the submission.
                ids.forEach(i -> {
                    try {
                        AssetTypeVO removed = m.remove(i);

                        // A null result from remove skips the icon and enabled-field cleanup for
                        // that id.
                        if (removed != null) {
                            // delete potentially cached icons
                            String iconPath = removed.getSymbol();
                            if (iconPath != null) {
                                // Every cached size of the removed type's symbol is dropped, not
                                // only one size.
                                List<Integer> availableSizes = TicketValuesImageResolver.getInstance().getAvailableSizes(iconPath);
                                for (Integer size : availableSizes) {
                                    TicketValuesImageResolver.getInstance().removeIcon(iconPath, size);
                                }
                            }
                            FIELD_UPDATE_IS_ONLY_ADDED_OR_REMOVED_TYPE.set(Boolean.TRUE);
                            // then delete enabled field
                            TypeListConfigProperty.saveEnabledFieldsFor(TypeListConfigProperty.toJson(Collections.emptyList()), i);
                        }

                    } catch (SQLException e) {
                        HDLogger.error(e);
                        // The exception ends the forEach, so ids after the failing one are left as
                        // they are.
                        throw new ClientMessageException(translate(settings, "DBError"));
                    } finally {
                        FIELD_UPDATE_IS_ONLY_ADDED_OR_REMOVED_TYPE.set(Boolean.FALSE);
                    }
                });

                return ConfigStructure.SaveState.SAVE;
            }
        }

        // Licenses follow the same add, update and collect steps as types, but they have no
        // enabled fields and do not touch the thread-local flag.
        if (key.equals("DeviceLicenses")) {
            List<Map<String, String>> changedValueRaw = settings.getChangedValue("DeviceLicenses", List.class);
            if (changedValueRaw != null) {
                List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData(changedValueRaw);

                AssetLicenseManager m = AssetLicenseManager.getInstance();
                List<AssetLicense> all = m.getAll(false);
                List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));

                for (Map<String, String> c : changedValueRaw) {
                    String id = c.get("id"); // is -1 for new values
                    String name = c.get("name");
                    String label = c.get("bezeichnung");
                    String note = c.get("bemerkung");
                    String product = c.get("produkt");
                    String client = c.get("clientanzahl");
                    String server = c.get("serveranzahl");
                    String purchaseDate = c.get("erwerbsdatum");
                    boolean duplicate = Boolean.parseBoolean(c.get("duplicate"));
                    try {
                        int id_int = Integer.valueOf(id);

                        // Built from the source id before add replaces id_int, so a copy of
                        // license 7 yields "data/15/7" although the new license gets another id;
                        // for non-copies it is null.
                        String oldIconPath = duplicate ? "data/" + TYPE_ASSET_LICENSE + "/" + id_int : null;
                        if (id_int == -1 || duplicate) {
                            // New rows pass -1 as their id. Empty purchase date, client or server
                            // values become null through fromString, and the last argument is
                            // false.
                            id_int = m.add(new AssetLicense(-1, name, label, product, note,
                                fromString(purchaseDate, Long::valueOf),
                                fromString(client, Integer::valueOf), fromString(server, Integer::valueOf), false));
                        } else {
                            ids.remove(Integer.valueOf(id_int));
                            m.update(new AssetLicense(id_int, name, label, product, note,
                                fromString(purchaseDate, Long::valueOf),
                                fromString(client, Integer::valueOf), fromString(server, Integer::valueOf), false));
                        }
                        // Runs for new and updated licenses alike, with the final id and, for
                        // copies, the source path built above.
                        TicketValueIconConfigProperty.storeIcons(serializedImageData, TYPE_ASSET_LICENSE, id_int, oldIconPath);
                    } catch (SQLException e) {
                        HDLogger.error(e);
                        throw new ClientMessageException(translate(settings, "DBError"));
                    }
                }

                // Licenses missing from the submission are not removed. Each is rewritten with its
                // stored values and true as the last constructor argument, where submitted
                // licenses use false.
                ids.forEach(i -> {
                    try {
                        AssetLicense x = m.get(i);
                        m.update(new AssetLicense(x.getId(), x.getKurzBezeichnung(), x.getBezeichnung(),
                            x.getProdukt(), x.getBemerkung(), x.getErwerbsDatum(), x.getClientAnzahl(),
                            x.getServerAnzahl(), true));
                    } catch (SQLException e) {
                        HDLogger.error(e);
                        throw new ClientMessageException(translate(settings, "DBError"));
                    }
                });

                return ConfigStructure.SaveState.SAVE;
            }
        }

        if (key.equals("DeviceSla")) {
            List<Map<String, String>> changedValueRaw = settings.getChangedValue("DeviceSla", List.class);
            if (changedValueRaw != null) {
                List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData(changedValueRaw);

                AssetSLAManager m = AssetSLAManager.getInstance();
                List<AssetSLA> all = m.getAll(false);
                List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));

                for (Map<String, String> c : changedValueRaw) {
                    String id = c.get("id"); // is -1 for new values
                    String name = c.get("name");
                    String agreement = c.get("agreement");
                    String resource = c.get("resource");
                    boolean duplicate = Boolean.parseBoolean(c.get("duplicate"));

                    try {
                        int id_int = Integer.valueOf(id);
                        // Same copy handling as licenses with type 17, e.g. "data/17/4" for a copy
                        // of SLA 4.
                        String oldIconPath = duplicate ? "data/" + TYPE_ASSET_SLA + "/" + id_int : null;
                        if (id_int == -1 || duplicate) {
                            // An empty resource value becomes null rather than a number.
                            id_int = m.add(new AssetSLA(-1, name, agreement, fromString(resource, Integer::valueOf), false));
                        } else {
                            ids.remove(Integer.valueOf(id_int));
                            m.update(new AssetSLA(id_int, name, agreement, fromString(resource, Integer::valueOf), false));
                        }
                        TicketValueIconConfigProperty.storeIcons(serializedImageData, TYPE_ASSET_SLA, id_int, oldIconPath);

                    } catch (SQLException e) {
                        HDLogger.error(e);
                        throw new ClientMessageException(translate(settings, "DBError"));
                    }
                }

                // Dropped SLAs keep their stored name, agreement and resource and are rewritten
                // with true as the last argument.
                ids.forEach(i -> {
                    try {
                        AssetSLA x = m.get(i);
                        m.update(new AssetSLA(x.getId(), x.getBezeichnung(), x.getSLA(), x.getResID(), true));
                    } catch (SQLException e) {
                        HDLogger.error(e);
                        throw new ClientMessageException(translate(settings, "DBError"));
                    }
                });

                return ConfigStructure.SaveState.SAVE;
            }
        }

        if (key.equals("DeviceVendors")) {

            List<Map<String, String>> changedValueRaw = settings.getChangedValue("DeviceVendors", List.class);
            if (changedValueRaw != null) {
                List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData(changedValueRaw);

                AssetVendorManager m = AssetVendorManager.getInstance();
                List<AssetVendor> all = m.getAll(false);
                List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));

                for (Map<String, String> c : changedValueRaw) {
                    String id = c.get("id"); // is -1 for new values
                    String name = c.get("name");
                    String email = c.get("email");
                    String phone = c.get("phone");
                    String fax = c.get("fax");
                    String address = c.get("address");
                    String rma = c.get("rma");
                    boolean duplicate = Boolean.parseBoolean(c.get("duplicate"));
                    try {
                        int id_int = Integer.valueOf(id);
                        // Same copy handling with type 16, computed before add assigns the new id.
                        String oldIconPath = duplicate ? "data/" + TYPE_ASSET_VENDOR + "/" + id_int : null;
                        if (id_int == -1 || duplicate) {
                            // The constructor takes phone before email, the reverse of the order
                            // in which the map values are read above.
                            id_int = m.add(new AssetVendor(-1, name, phone, email, fax, address, rma, false));
                        } else {
                            ids.remove(Integer.valueOf(id_int));
                            m.update(new AssetVendor(id_int, name, phone, email, fax, address, rma, false));
                        }
                        TicketValueIconConfigProperty.storeIcons(serializedImageData, TYPE_ASSET_VENDOR, id_int, oldIconPath);

                    } catch (SQLException e) {
                        HDLogger.error(e);
                        throw new ClientMessageException(translate(settings, "DBError"));
                    }
                }

                // Dropped vendors are rewritten with their stored values and true as the last
                // argument, as for licenses and SLAs.
                ids.forEach(i -> {
                    try {
                        AssetVendor x = m.get(i);
                        m.update(new AssetVendor(x.getId(), x.getName(), x.getTelefon(), x.getEMail(),
                            x.getFax(), x.getAdresse(), x.getRMA(), true));
                    } catch (SQLException e) {
                        HDLogger.error(e);
                        throw new ClientMessageException(translate(settings, "DBError"));
                    }
                });

                return ConfigStructure.SaveState.SAVE;
            }
        }
        // Reached for keys this class does not own and for list keys whose changed value is null.
        return super.save(key, value, settings);
    }

    /**
     * Returns null for a value StringFunctions.isEmpty treats as empty, otherwise the parser's
     * result; "" gives null and "25" with Integer::valueOf gives 25. A parser exception such as
     * NumberFormatException goes straight to the caller.
     */
    public static <T> T fromString(String prop, Function<String, T> f) {
        if (StringFunctions.isEmpty(prop)) {
            return null;
        }
        return f.apply(prop);
    }

    @Nonnull
    @Override
    public Permission[] getRequiredPermissions() {
        // Builds a new array on each call, so a caller that changes the result does not affect
        // later calls.
        return new Permission[]{Permission.CONFIGURATION, InventoryServerPlugin.INVENTORY_ALL, InventoryServerPlugin.INVENTORY_READ_WRITE};
    }


}
