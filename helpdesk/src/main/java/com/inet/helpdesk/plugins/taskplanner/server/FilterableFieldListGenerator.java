/*
 * Builds the task-planner form fields through which a user picks up to two ticket filters and
 * their values, and supplies the lookup entries those fields show. generateFilterableFieldList
 * assembles a filter-type select, the value fields for each type, an and/or/none switch and a
 * second filter whose property keys carry the "Second." prefix, all tied together by visibility
 * and disabled conditions on the type selects. getEntriesFor answers value lookups by key: it
 * strips that prefix, then tries fixed lists before dynamic ticket field definitions. The
 * localized filter-type keys are cached per thread language on the shared, plugin-registered
 * instance, together with the most recently generated selects. A static registrator hooks
 * field-settings listeners that rebuild that cache whenever field settings change.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.editor.HtmlConverter;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.fieldsettings.api.FieldSettingsChangeListener;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.signing.TicketSigningData;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.UserAvatar;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.CurrencyField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FloatField;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.field.TimeField;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.EmptyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Generates the fields which are used to choose and configure ticket filters.
 */
public class FilterableFieldListGenerator implements TaskFieldListGenerator {
    /**
     * Property key that stores the first filter's chosen type. Its value is one of the FilterType
     * constants below or, for dynamic ticket fields, the ticket field key itself, because the
     * visibility conditions built in addSelectionFields compare the type select against
     * edit.getFieldKey().
     */
    public static final String PROPERTY_FILTER_TYPE = "FilterType";
    /**
     * Property key of the select that decides whether a second filter is combined with the first.
     * Its values are the three constants that follow, and while the None value is chosen every
     * second-filter field is disabled.
     */
    public static final String PROPERTY_SECOND_FILTER_AND_OR_NONE = "SecondFilterAndOrNone";
    public static final String PROPERTY_SECOND_FILTER_NONE = "SecondFilterNone";
    public static final String PROPERTY_SECOND_FILTER_AND = "SecondFilterAnd";
    public static final String PROPERTY_SECOND_FILTER_OR = "SecondFilterOr";
    /**
     * Second-filter counterpart of PROPERTY_FILTER_TYPE, resolving to "Second.FilterType". It
     * follows the convention that every second-filter property is the first-filter key with
     * PROPERTY_SECOND_PROPERTY_PREFIX in front.
     */
    public static final String PROPERTY_SECOND_FILTER_TYPE = "Second." + PROPERTY_FILTER_TYPE;
    public static final String PROPERTY_SECOND_PROPERTY_PREFIX = "Second.";
    public static final String PROPERTY_FILTER_TYPE_NONE = "FilterTypeNone";
    public static final String PROPERTY_FILTER_TYPE_RESOURCE = "FilterTypeResource";
    public static final String PROPERTY_FILTER_TYPE_CUSTOMER_LOCATION = "FilterTypeCustomerLocation";
    public static final String PROPERTY_FILTER_TYPE_CATEGORY = "FilterTypeCategory";
    public static final String PROPERTY_FILTER_TYPE_OWNER_FIELD = "FilterTypeOwnerField";
    public static final String PROPERTY_FILTER_TYPE_TICKET_CHANNEL = "FilterTypeTicketChannel";
    public static final String PROPERTY_FILTER_TYPE_ACTION_STEP_TEXT = "FilterTypeActionStepText";
    public static final String PROPERTY_ACTION_STEP_TEXT = "ActionStepText";
    public static final String PROPERTY_FILTER_TYPE_PROCESS_FILTER = "FilterTypeProcessFilter";
    public static final String PROPERTY_FILTER_TYPE_INQUIRY_TEXT = "FilterTypeInquiryText";

    /**
     * Custom resource lookup key offered in front of the resource groups;
     * updateResourceDisplayValueIfNecessary maps it to the localized "only my resources" label.
     */
    public static final String ONLY_MY_RESOURCES_DATA_ENTRY_ID = "OnlyMyResourcesDataEntryId";

    /**
     * Custom resource lookup key for tickets without a resource; getResourceKeys puts it at the
     * very top of the list when the none entry is requested.
     */
    public static final String NO_RESOURCE_DATA_ENTRY_ID = "NoResourceDataEntryId";

    /**
     * Key of the no-owner entry that getEntriesFor puts before the owner search results;
     * updateOwnerDisplayValueIfNecessary shows the no-owner label whenever the owner value is
     * missing or blank.
     */
    public static final String NO_OWNER_DATA_ENTRY_ID = "";

    /**
     * Values of the process filter mode select built in addSelectionFields; only the specific
     * value reveals the process chooser.
     */
    public static final String PROPERTY_PROCESS_FILTER_NONE = "ProcessFilter.none";
    public static final String PROPERTY_PROCESS_FILTER_ANY = "ProcessFilter.anyprocess";
    public static final String PROPERTY_PROCESS_FILTER_SPECIFIC = "ProcessFilter.specific";
    public static final String PROPERTY_PROCESS = "PropProcess";
    public static final String PROPERTY_CATEGORY = "Category";
    public static final String PROPERTY_INCLUDE_SUB_CATEGORIES = "IncludeSubcategories";
    public static final String PROPERTY_INCLUDE_SUB_RESOURCES = "IncludeSubresources";
    public static final String PROPERTY_RESOURCE = "Resource";
    /**
     * Suffixes appended to the resource property key. getAllEntriesFor uses them to tell three
     * lookups apart: with both custom entries, with only the own-resources entry (.noNoneEntry),
     * and with no custom entries (.noCustomEntry). Example: "Resource.noNoneEntry" is served by
     * getResourceKeys(true, false).
     */
    public static final String PROPERTY_RESOURCE_NO_CUSTOM_ENTRY_SUFFIX = ".noCustomEntry";
    public static final String PROPERTY_RESOURCE_NO_NONE_ENTRY_SUFFIX = ".noNoneEntry";
    public static final String PROPERTY_CUSTOMER_LOCATION = "CustomerLocation";
    public static final String PROPERTY_INQUIRY_TEXT = "InquiryText";
    public static final String PROPERTY_OWNER_FIELD = "OwnerField";
    public static final String PROPERTY_OWNER_FIELD_VALUE = "OwnerFieldValue";
    public static final String PROPERTY_OWNER_FIELD_DATE_VALUE = "OwnerFieldDateValue";
    public static final String PROPERTY_TICKET_CHANNEL = "TicketChannel";

    /**
     * Operator values of the ".prebox" select that generateFieldsFor places in front of number,
     * currency and rating value fields; equal is preselected.
     */
    public static final String NUMBERPREBOX_EQUAL = "numberprebox.equal";

    public static final String NUMBERPREBOX_NOTEQUAL = "numberprebox.notequal";

    public static final String NUMBERPREBOX_GREATER = "numberprebox.greater";

    public static final String NUMBERPREBOX_LESSTHAN = "numberprebox.lessthan";

    /**
     * Trailing part of the per-process activity property key, which is built as prefix + "." +
     * processId + "." + PROPERTY_ACTIVITY.
     */
    public static final String PROPERTY_ACTIVITY = "PropActivity";
    public static final String PROPERTY_FILTER_TYPE_LAST_MODIFIED = "FilterTypeLastModified";

    public static final String PROPERTY_FILTER_TYPE_CREATED = "FilterTypeCreated";

    /** Property key for the selected "last modified" date dropdown value. */
    public static final String PROPERTY_LAST_MODIFIED_DATE_VALUE = "LastModifiedDateValue";

    /** Property key for the selected "created" date dropdown value. */
    public static final String PROPERTY_CREATED_DATE_VALUE = "CreatedDateValue";

    // Date range values of the date choices picker. Weeks are identified by their number ("1" .. "8");
    // longer periods use unit-suffixed values.
    public static final String DATE_PERIOD_1_WEEK = "1";
    public static final String DATE_PERIOD_2_WEEKS = "2";
    public static final String DATE_PERIOD_3_WEEKS = "3";
    public static final String DATE_PERIOD_4_WEEKS = "4";
    public static final String DATE_PERIOD_5_WEEKS = "5";
    public static final String DATE_PERIOD_6_WEEKS = "6";
    public static final String DATE_PERIOD_7_WEEKS = "7";
    public static final String DATE_PERIOD_8_WEEKS = "8";
    public static final String DATE_PERIOD_1_MONTH = "1month";
    public static final String DATE_PERIOD_3_MONTHS = "3months";
    public static final String DATE_PERIOD_6_MONTHS = "6months";
    public static final String DATE_PERIOD_1_YEAR = "1year";
    public static final String DATE_PERIOD_3_YEARS = "3years";
    
    /**
     * Read status filter type and the values of its select; the select is created with unread
     * preselected.
     */
    public static final String PROPERTY_FILTER_TYPE_READ_STATUS = "FilterTypeReadStatus";
    public static final String PROPERTY_READ_STATUS_VALUE = "ReadStatusValue";
    public static final String READ_STATUS_UNREAD = "unread";
    public static final String READ_STATUS_READ = "read";

    /**
     * Shared listener registrator handed out by getFieldSettingsChangeListenerRegistrator. It
     * holds one listener for ticket field settings and one for user field settings, and both react
     * in the same way.
     */
    private static Executable fieldSettingsChangeListenerRegistrator = new Executable() {
        private FieldSettingsChangeListener ticketFieldsListener = new FieldSettingsChangeListener() {
            public void fieldSettingChanged(String fieldKey, boolean onlyPrioWasChanged) {
                // Changes that only touch the priority are ignored. Any other change rebuilds the
                // cached filter-type keys on the shared instance and then drops the
                // FilterFieldValues cache, so outdated field keys and labels are not served.
                if (onlyPrioWasChanged) {
                    return;
                }
                FilterableFieldListGenerator.getInstance().regenerateFilterableFieldList();
                FilterFieldValues.invalidateCache();
            }
        };

        private FieldSettingsChangeListener userFieldsListener = new FieldSettingsChangeListener() {
            public void fieldSettingChanged(String fieldKey, boolean onlyPrioWasChanged) {
                if (onlyPrioWasChanged) {
                    return;
                }
                FilterableFieldListGenerator.getInstance().regenerateFilterableFieldList();
                FilterFieldValues.invalidateCache();
            }
        };

        public void execute() {
            TicketFieldSettingsManager ticketInstance = TicketFieldSettingsManager.getInstance();
            // Removing each listener before adding it lets execute run repeatedly without stacking
            // a second registration of the same listener instance on either manager.
            ticketInstance.removeChangeListener(ticketFieldsListener);
            ticketInstance.addChangeListener(ticketFieldsListener);
            UserFieldSettingsManager userInstance = UserFieldSettingsManager.getInstance();
            userInstance.removeChangeListener(userFieldsListener);
            userInstance.addChangeListener(userFieldsListener);
        }
    };

    /**
     * Returns the shared registrator; executing it attaches the two change listeners to the ticket
     * and user field settings managers.
     */
    public static Executable getFieldSettingsChangeListenerRegistrator() {
        return fieldSettingsChangeListenerRegistrator;
    }

    /**
     * Cache of sorted, localized filter-type keys per language tag of the thread locale. It is
     * concurrent because requests in different locales can fill it at the same time, and
     * regenerateFilterableFieldList clears it completely.
     */
    private Map<String, ArrayList<LocalizedKey>> filterTypeValues = new ConcurrentHashMap<>();

    /**
     * Owner field keys from the most recent addSelectionFields run that offered the owner field
     * type; getOwnerFieldKeys returns this list.
     */
    private List<LocalizedKey> ownerFieldKeys = new ArrayList<>();
    /**
     * Select fields from the latest generateFilterableFieldList call. They are instance state on
     * the shared generator, so each call replaces what earlier callers see through
     * getFilterTypeSelectField.
     */
    private SelectField filterType;
    private SelectField secondFilterType;
    private SelectField secondFilterAndOrNone;

    /**
     * @return an instance of the FilterableFieldListGenerator
     */
    public static FilterableFieldListGenerator getInstance() {
        // Looks through all plugin-registered TaskFieldListGenerator instances and returns the
        // first one of this class. If none is registered, the caller gets an IllegalStateException
        // rather than null.
        List<TaskFieldListGenerator> taskFieldListGenerators = ServerPluginManager.getInstance().get(TaskFieldListGenerator.class);
        for (TaskFieldListGenerator g : taskFieldListGenerators) {
            if (g instanceof FilterableFieldListGenerator) {
                ServerPluginManager.getInstance().runIfPluginLoaded("fieldsettings", () -> fieldSettingsChangeListenerRegistrator);
                return (FilterableFieldListGenerator)g;
            }
        }
        throw new IllegalStateException("no filterable field list generator found!");
    }

    /**
     * Shortcut that uses the entry key as the icon key as well.
     */
    private static DataEntry entryFrom(String key, String displayName, int typeId, int level) {
        return entryFrom(key, key, displayName, typeId, level);
    }

    private static DataEntry entryFrom(String key, String iconKey, String displayName, int typeId, int level) {
        // The icon URL is composed of the root URL, the type ID and the icon key; for example,
        // typeId 4 and key "12" give rootURL + "images/data/4/12".
        String icon = SessionStore.getRootURL() + "images/data/" + typeId + "/" + iconKey;
        return new DataEntry(key, displayName, icon, level);
    }

    /**
     * The PROPERTY_RESOURCE property contains the entry key which is either a resource group ID or one of the
     * ONLY_MY_RESOURCES_DATA_ENTRY_ID/NO_RESOURCE_DATA_ENTRY_ID keys.
     * For the latter the display value [this user's resource]/[no resource] is set on the definition,
     * for the first and the second filter.
     * @param definition - the series/example being edited
     */
    public static void updateResourceDisplayValueIfNecessary(AbstractDefinition definition) {
        // The first and second filter are handled separately because each has its own type and
        // resource properties. The display text goes under the property key plus ".display", e.g.
        // "Second.Resource.display"; a real group ID leaves the display property untouched.
        if (FilterableFieldListGenerator.PROPERTY_FILTER_TYPE_RESOURCE.equals(definition.getProperty(FilterableFieldListGenerator.PROPERTY_FILTER_TYPE))) {
            String resIfCustomEntry = definition.getProperty(FilterableFieldListGenerator.PROPERTY_RESOURCE);
            if (ONLY_MY_RESOURCES_DATA_ENTRY_ID.equals(resIfCustomEntry)) {
                definition.setProperty(FilterableFieldListGenerator.PROPERTY_RESOURCE + ".display",
                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeries.onlymyresources"));
            } else if (NO_RESOURCE_DATA_ENTRY_ID.equals(resIfCustomEntry)) {
                definition.setProperty(FilterableFieldListGenerator.PROPERTY_RESOURCE + ".display",
                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeries.noresource"));
            }
        }
        if (FilterableFieldListGenerator.PROPERTY_FILTER_TYPE_RESOURCE.equals(definition.getProperty(
                FilterableFieldListGenerator.PROPERTY_SECOND_FILTER_TYPE))) {
            String resIfCustomEntry = definition.getProperty(
                    FilterableFieldListGenerator.PROPERTY_SECOND_PROPERTY_PREFIX + FilterableFieldListGenerator.PROPERTY_RESOURCE);
            if (ONLY_MY_RESOURCES_DATA_ENTRY_ID.equals(resIfCustomEntry)) {
                definition.setProperty(FilterableFieldListGenerator.PROPERTY_SECOND_PROPERTY_PREFIX + FilterableFieldListGenerator.PROPERTY_RESOURCE + ".display",
                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeries.onlymyresources"));
            } else if (NO_RESOURCE_DATA_ENTRY_ID.equals(resIfCustomEntry)) {
                definition.setProperty(FilterableFieldListGenerator.PROPERTY_SECOND_PROPERTY_PREFIX + FilterableFieldListGenerator.PROPERTY_RESOURCE + ".display",
                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeries.noresource"));
            }
        }
        // Owner display values are refreshed on every call, whichever filter type the resource
        // checks above found.
        updateOwnerDisplayValueIfNecessary(definition);
    }

    /**
     * The owner filter property can contain NO_OWNER_DATA_ENTRY_ID (or be blank) for no owner,
     * which is mapped to the [no owner] label.
     * This sets that display value on the definition, for the first and the second filter.
     *
     * @param definition - the series/example being edited
     */
    public static void updateOwnerDisplayValueIfNecessary(AbstractDefinition definition) {
        // These keys match the owner select built in addSelectionFields, whose key is "fflg." +
        // prefix + owner field key, so the second filter's owner value lives under "fflg.Second."
        // plus that key.
        String ownerPropKey = "fflg." + Tickets.FIELD_OWNER_GUID.getKey();
        String secondOwnerPropKey = "fflg.Second." + Tickets.FIELD_OWNER_GUID.getKey();
        // The owner is a dynamic ticket field, so its filter type value is the field key itself
        // rather than a FilterType constant.
        if (Tickets.FIELD_OWNER_GUID.getKey().equals(definition.getProperty(FilterableFieldListGenerator.PROPERTY_FILTER_TYPE))) {
            String ownerValue = definition.getProperty(ownerPropKey);
            if (ownerValue == null || ownerValue.isBlank()) {
                definition.setProperty(ownerPropKey + ".display",  HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeries.noowner"));
            }
        }
        if (Tickets.FIELD_OWNER_GUID.getKey().equals(definition.getProperty(FilterableFieldListGenerator.PROPERTY_SECOND_FILTER_TYPE))) {
            String ownerValue = definition.getProperty(secondOwnerPropKey);
            if (ownerValue == null || ownerValue.isBlank()) {
                definition.setProperty(secondOwnerPropKey + ".display",  HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeries.noowner"));
            }
        }
    }

    /**
     * Language tag of the request thread's locale, e.g. "de-DE". It is the key into
     * filterTypeValues, so each locale gets its own cached list.
     */
    private String currentLanguage() {
        return ClientLocale.getThreadLocale().toLanguageTag();
    }

    /**
     * Get entries for a field.
     * @param fieldType - identifier for the field (one of the PROPERTY... constants of this class)
     * @param filter - a string to filter the potential values list
     * @param customValue - currently unused
     * @return a list of DataEntry objects
     */
    public List<DataEntry> getEntriesFor(String fieldType, String filter, String customValue) {
        // Second-filter lookups reuse the first-filter keys: "Second.Resource" becomes "Resource"
        // before any matching is done.
        if (fieldType.startsWith(PROPERTY_SECOND_PROPERTY_PREFIX)) {
            fieldType = fieldType.substring(PROPERTY_SECOND_PROPERTY_PREFIX.length());
        }

        // Owner lookups are recognized by suffix, because the owner select key is "fflg.", an
        // optional "Second." and the owner field key. "fflg.Second." plus the key does not start
        // with the prefix, so it reaches this check unchanged. The result is the no-owner entry
        // followed by the user search hits for the filter text.
        if (fieldType.endsWith("." + Tickets.FIELD_OWNER_GUID.getKey()) || fieldType.equals("userValueToSet")) { // ends with to support "Second." owner filter
           ArrayList<SearchExpression> additionalExpressions = new ArrayList<>();
           // The user search receives an additional StartsWith condition on the useraccountid
           // field alongside the free filter text.
           additionalExpressions.add(new SearchCondition("useraccountid", SearchCondition.SearchTermOperator.StartsWith, ""));
           List<DataEntry> userEntries = searchUsers(filter, additionalExpressions);
           ArrayList<DataEntry> result = new ArrayList<>();
           result.add(entryFrom(NO_OWNER_DATA_ENTRY_ID, "NoOwnerDataEntryId", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeries.noowner"), 13, 0));
           result.addAll(userEntries);
           return result;
        }
        // A null result means the key is not one of the fixed lookups, which sends the request on
        // to the dynamic ticket field definitions.
        List<DataEntry> allEntries = getAllEntriesFor(fieldType);
        if (allEntries == null) {
            // get a TicketFieldDefinition with a matching key from the DynamicExtensionManager and ask it for values
            List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);

            // Sorting by priority makes the definition with the lowest priority value win when
            // several keys match.
            Collections.sort(fieldDefs, Comparator.comparingInt(TicketFieldDefinition::getPriority));

            for (TicketFieldDefinition d : fieldDefs) {
                // Matches both the bare field key and keys ending in "." plus the field key, such
                // as the "fflg.Second." keys produced by generateFieldsFor.
                if (fieldType.endsWith("." + d.getKey()) || fieldType.equals(d.getKey())) {
                    FieldEditDefinition editDef = d.getEditDefinition();
                    if (editDef instanceof SelectEditDefinition) {
                        SelectOptionResult selectOptions = ((SelectEditDefinition)editDef).getSelectOptions(new ArrayList<>(), "", 10000, 0);
                        List<SelectOption> options = selectOptions.getOptions();
                        // The type ID only selects the icon folder in entryFrom. Fields other than
                        // category, classification, ITIL and priority keep the fallback value.
                        int typeID = -12345;
                        if (Tickets.FIELD_CATEGORY_ID.getKey().equals(d.getKey())) {
                            typeID = 4;
                        } else if (Tickets.FIELD_CLASSIFICATION_ID.getKey().equals(d.getKey())) {
                            typeID = 3;
                        } else if (Tickets.FIELD_ITIL_ID.getKey().equals(d.getKey())) {
                            typeID = 7;
                        } else if (Tickets.FIELD_PRIORITY_ID.getKey().equals(d.getKey())) {
                            typeID = 2;
                        }
                        final int typeIdForLambda = typeID;
                        // Options on this path are returned without applying the filter text.
                        return options.stream()
                                .map(o -> entryFrom(o.getValue(), o.getLabel(), typeIdForLambda, 0))
                                .collect(Collectors.toList());
                    }
                }
            }
            // When no select definition matches, the caller receives null, not an empty list.
            return null;
        } else {
            // Case-insensitive substring match on the label. An empty filter keeps every entry,
            // and filter must not be null here.
            return allEntries.stream().filter(e -> e.getLabel().toLowerCase().contains(filter.toLowerCase())).collect(Collectors.toList());
        }
    }

    /**
     * Searches the users matching the given filter.
     * @param filter to search on the users
     * @param additionalExpressions additional search expressions
     * @return the matching users as DataEntry objects
     */
    protected List<DataEntry> searchUsers(String filter, ArrayList<SearchExpression> additionalExpressions) {
        // Each hit becomes an entry keyed by the account GUID as a string, labelled with its first
        // result line converted from HTML to plain text.
        SearchResult<GUID> search = UserManager.getInstance().searchAsUser(filter, additionalExpressions, new ArrayList<>(), 50, null);
        return search.getEntries().stream().map(e -> {
            // The avatar image bytes are base64-encoded into an inline PNG data URI, so the client
            // needs no separate image request.
            String icon = "data:image/png;base64," + Base64.getEncoder().encodeToString(UserAvatar.getCircleAvatar(e.getId(), 32));
            return new DataEntry(e.getId() + "", HtmlConverter.html2text(e.getFirstResultLine()), icon, 0);
        }).collect(Collectors.toList());
    }

    /**
     * Get entries for a field.
     * @param fieldType identifier for the field
     * @return a list of DataEntry objects
     */
    private List<DataEntry> getAllEntriesFor(String fieldType) {
        // Maps a lookup key to a fixed entry list. Unknown keys, and the device type key when the
        // inventory plugin is absent, return null so that getEntriesFor can try the dynamic ticket
        // fields.
        switch (fieldType) {
            case PROPERTY_CATEGORY:
                return getCategoryKeys();
            case PROPERTY_CUSTOMER_LOCATION:
                return getCustomerLocationKeys();
            case PROPERTY_RESOURCE:
                return getResourceKeys(true, true);
            case PROPERTY_RESOURCE + PROPERTY_RESOURCE_NO_NONE_ENTRY_SUFFIX:
                return getResourceKeys(true, false);
            case PROPERTY_RESOURCE + PROPERTY_RESOURCE_NO_CUSTOM_ENTRY_SUFFIX:
                return getResourceKeys(false, false);
            case "statusFilter":
                return getStatusKeys();
            case "deviceTypeFilter":
                if(ServerPluginManager.getInstance().isPluginLoaded("inventory")) {
                    return getDeviceTypeKeys();
                } else {
                    return null;
                }
            case PROPERTY_TICKET_CHANNEL:
                return getTicketChannelDataEntries();
            case "PROPERTY_ACTION_TO_TRIGGER_ON":
                return getActionKeys();
            case "PROPERTY_ACTION_TO_APPLY":
                // For the apply-action lookup, internal actions and those matched by the exclusion
                // predicate are dropped. The rest are sorted by localized name and use the
                // action's status ID as icon key; an empty name is shown as the "novalue" text.
                Predicate<ActionVO> toExclude = getActionsToExcludeForApply();
                return getActionsForApply().stream()
                        .filter(actionVO -> !actionVO.isInternal() && !toExclude.test(actionVO))
                        .sorted((a1, a2) -> getCollator().compare(a1.getDisplayValue(), a2.getDisplayValue()))
                        .map(e -> {
                            String displayName = "".equals(e.getDisplayValue()) ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue") : e.getDisplayValue();
                            return entryFrom("" + e.getId(), "" + e.getStatusID(), displayName, 0, 0);
                        }).collect(Collectors.toList());
            default:
                return null;
        }
    }

    /**
     * @return the list of ticket channel keys used for the ticket channel filter.
     */
    public ArrayList<LocalizedKey> getTicketChannelKeys() {
        // Delegates to TicketChannelFilterSupport, which also supplies the icon for each key in
        // getTicketChannelDataEntries.
        return TicketChannelFilterSupport.getChannelKeys();
    }

    private List<DataEntry> getTicketChannelDataEntries() {
        return getTicketChannelKeys().stream()
                .map(key -> new DataEntry(key.getKey(), key.getDisplayName(), TicketChannelFilterSupport.getIcon(key.getKey()), 0))
                .collect(Collectors.toList());
    }

    private static List<ActionVO> getActionsForApply() {
        // Copies the manager's actions into a new list, then adds the actions each
        // TicketActionExtensionFactory contributes for system components.
        List<ActionVO> actions = new ArrayList<>(ActionManager.getInstance().getAll(true));
        for (TicketActionExtensionFactory factory : ServerPluginManager.getInstance().get(TicketActionExtensionFactory.class)) {
            actions.addAll(factory.additionalActionsForSystemComponents());
        }
        return actions;
    }

    private static Predicate<ActionVO> getActionsToExcludeForApply() {
        // The returned predicate is true for actions to hide: the fixed IDs in this set, any
        // action whose status is the manually escalated one, and the signing action while the
        // "ticketlist" plugin is not loaded.
        Set<Integer> excludeIds = new HashSet<>();
        excludeIds.add(Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT);
        excludeIds.add(Actions.AKTION_ANLAGE_LOESCHEN);
        excludeIds.add(Actions.AKTION_ESKALIEREN);
        excludeIds.add(Actions.AKTION_MANUELL_ESKALIEREN);
        excludeIds.add(Actions.AKTION_BUENDELN);
        excludeIds.add(Actions.AKTION_ENTBUENDELN);
        excludeIds.add(TicketProcessManager.ACTION_APPLY_PROCESS);
        excludeIds.add(TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS);
        excludeIds.add(Actions.AKTION_FREIGABEN_AENDERN);
        return action -> excludeIds.contains(action.getId())
                || action.getStatusID() == Status.MANUELL_ESKALIERT
                || (action.getId() == TicketSigningData.ACTION_ID && !ServerPluginManager.getInstance().isPluginLoaded("ticketlist"));
    }

    /**
     * Convenience overload with an empty filter, which keeps all fixed entries.
     */
    public List<DataEntry> getEntriesFor(String fieldType) {
        return getEntriesFor(fieldType, "", "");
    }

    private List<DataEntry> getDeviceTypeKeys() {
        List<AssetTypeVO> all = AssetTypeManager.getInstance().getAll(true);
        // Asset types are sorted by localized name. The "any" entry, with an empty key and no
        // icon, is appended after them at the end of the list.
        ArrayList<DataEntry> keys = all.stream().sorted((a1, a2) -> {
            return getCollator().compare(a1.getDisplayValue(), a2.getDisplayValue());
        }).map(e -> {
            String displayName = "".equals(e.getDisplayValue()) ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue"): e.getDisplayValue();
            return entryFrom("" + e.getId(), displayName, 14, 0);
        }).collect(Collectors.toCollection(ArrayList::new));
        keys.add(new DataEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowFilter.any"), null, 0));
        return keys;
    }

    /**
     * Clearing first drops the lists of every language. Only the current thread's language is
     * rebuilt at once; the others refill on their next generate call.
     */
    private void regenerateFilterableFieldList() {
        filterTypeValues.clear();
        generateFilterableFieldList(true);
    }

    /**
     * Generate the field list (including None)
     * @return the list of fields
     */
    public List<Field> generateFilterableFieldList() {
        return generateFilterableFieldList(true);
    }

    /**
     * Generate the field list without additional filter types.
     * @param includeNone indicates whether None field shall be included
     * @return the list of fields
     */
    public List<Field> generateFilterableFieldList(boolean includeNone) {
        return generateFilterableFieldList(includeNone, Set.of());
    }

    /**
     * Generate the field list.
     * @param includeNone indicates whether None field shall be included
     * @param additionalFilterTypes filter types to offer in addition to the default ones
     * @return the list of fields
     */
    public List<Field> generateFilterableFieldList(boolean includeNone, Set<String> additionalFilterTypes) {
        // The default filter types; callers can add more through additionalFilterTypes, such as
        // the action step text type.
        Set<String> filterTypes = new HashSet<>(Arrays.asList(PROPERTY_FILTER_TYPE_RESOURCE, PROPERTY_FILTER_TYPE_CATEGORY,
                PROPERTY_FILTER_TYPE_INQUIRY_TEXT, PROPERTY_FILTER_TYPE_READ_STATUS, PROPERTY_FILTER_TYPE_OWNER_FIELD, PROPERTY_FILTER_TYPE_CUSTOMER_LOCATION, PROPERTY_FILTER_TYPE_PROCESS_FILTER,
            PROPERTY_FILTER_TYPE_TICKET_CHANNEL, PROPERTY_FILTER_TYPE_LAST_MODIFIED, PROPERTY_FILTER_TYPE_CREATED));
        filterTypes.addAll(additionalFilterTypes);
        List<Field> fields = new ArrayList<>();

        // Starts from the cached keys of this language, if any, and merges freshly built ones into
        // them in generateFieldChooserKeys.
        ArrayList<LocalizedKey> keysWeHave = filterTypeValues.getOrDefault(currentLanguage(), new ArrayList<>());
        ArrayList<LocalizedKey> localizedFilterTypes = generateFieldChooserKeys(keysWeHave, filterTypes);
        // keysWeHave now refers to the same list as localizedFilterTypes, so the removals below
        // also shape the options of both type selects built from it.
        keysWeHave = localizedFilterTypes;

        // AdditionalAccess is not offered as a filter type
        localizedFilterTypes.removeIf(l -> Tickets.FIELD_ADDITIONAL_ACCESS.getKey().equals(l.getKey()));
        // Without the users-and-groups manager permission the owner field is not offered as a
        // filter type; the owner value select further down is likewise built only with that
        // permission.
        if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
            localizedFilterTypes.removeIf(l -> Tickets.FIELD_OWNER_GUID.getKey().equals(l.getKey()));
        }
        // The list stored for this language reflects the permission of the user whose request
        // built it.
        filterTypeValues.put(currentLanguage(), localizedFilterTypes);
        filterType = new SelectField(PROPERTY_FILTER_TYPE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterTypeLabel"), keysWeHave);
        filterType.setValue(PROPERTY_FILTER_TYPE_NONE);
        fields.add(filterType);

        // With includeNone false, ".noNoneEntry" is appended to the resource property key so that
        // its lookup omits the no-resource entry; "Resource.noNoneEntry" is served by
        // getResourceKeys(true, false).
        String suffix = includeNone ? "" : PROPERTY_RESOURCE_NO_NONE_ENTRY_SUFFIX;
        addSelectionFields("", "", suffix, filterType, filterTypes, fields);
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_LAST_MODIFIED)) {
            // Date filter fields follow the selection fields and are gated by the first type
            // select.
            addDateFilterFields("", filterType, PROPERTY_FILTER_TYPE_LAST_MODIFIED, "LastModified", fields);
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_CREATED)) {
            addDateFilterFields("", filterType, PROPERTY_FILTER_TYPE_CREATED, "Created", fields);
        }

        ArrayList<LocalizedKey> andOrNone = new ArrayList<>();
        andOrNone.add(new LocalizedKey(PROPERTY_SECOND_FILTER_NONE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_SECOND_FILTER_NONE)));
        andOrNone.add(new LocalizedKey(PROPERTY_SECOND_FILTER_AND, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_SECOND_FILTER_AND)));
        andOrNone.add(new LocalizedKey(PROPERTY_SECOND_FILTER_OR, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_SECOND_FILTER_OR)));

        // The and/or/none select starts at None and is shown only once a first filter type other
        // than None is chosen.
        secondFilterAndOrNone = new SelectField(PROPERTY_SECOND_FILTER_AND_OR_NONE, "", andOrNone);
        secondFilterAndOrNone.setValue(PROPERTY_SECOND_FILTER_NONE);
        List<FieldCondition> showSecondFilterAndOrNone = new ArrayList<>();
        showSecondFilterAndOrNone.add(FieldCondition.visible(filterType, FieldCondition.OP.notequal, PROPERTY_FILTER_TYPE_NONE));
        secondFilterAndOrNone.setConditions(showSecondFilterAndOrNone);
        fields.add(secondFilterAndOrNone);

        secondFilterType = new SelectField(PROPERTY_SECOND_FILTER_TYPE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SecondFilterTypeLabel"), keysWeHave);
        secondFilterType.setValue(PROPERTY_FILTER_TYPE_NONE);
        List<FieldCondition> showSecondFilterType = new ArrayList<>();
        showSecondFilterType.add(FieldCondition.visible(filterType, FieldCondition.OP.notequal, PROPERTY_FILTER_TYPE_NONE));
        // The second type select is visible under the same rule as the and/or select, and disabled
        // while that select stays at None.
        showSecondFilterType.add(FieldCondition.disabled(secondFilterAndOrNone, FieldCondition.OP.equals, PROPERTY_SECOND_FILTER_NONE));
        secondFilterType.setConditions(showSecondFilterType);
        fields.add(secondFilterType);

        // Records where the second filter's fields start, so that only they receive the extra
        // disabled condition below.
        int fieldIndex = fields.size();

        addSelectionFields("", PROPERTY_SECOND_PROPERTY_PREFIX, suffix, secondFilterType, filterTypes, fields);
        // A new list is built before adding, so the field's existing condition list, often a
        // fixed-size one from Arrays.asList, is never modified; a null list counts as empty.
        fields.subList(fieldIndex, fields.size()).forEach(field -> {
            List<FieldCondition> conditions = field.getConditions();
            List<FieldCondition> conds = new ArrayList<>(conditions == null ? new ArrayList<>() : conditions);
            conds.add(FieldCondition.disabled(secondFilterAndOrNone, FieldCondition.OP.equals, PROPERTY_SECOND_FILTER_NONE));
            field.setConditions(conds);
        });

        // The second filter's date fields are appended after the pass above, so they carry only
        // their visibility condition on the second type select.
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_LAST_MODIFIED)) {
            addDateFilterFields(PROPERTY_SECOND_PROPERTY_PREFIX, secondFilterType, PROPERTY_FILTER_TYPE_LAST_MODIFIED, "LastModified", fields);
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_CREATED)) {
            addDateFilterFields(PROPERTY_SECOND_PROPERTY_PREFIX, secondFilterType, PROPERTY_FILTER_TYPE_CREATED, "Created", fields);
        }

        return fields;
    }

    /**
     * Adds the date-range UI fields for a date-based filter type (last modified / created):
     * a mode dropdown (within / before) and a period dropdown. Both fields are
     * only visible when the given filter type field selects the given filter type.
     */
    private void addDateFilterFields(String propertyKeyPrefix, SelectField filterType, String filterTypeConstant,
            String baseName, List<Field> fields) {
        // Both fields depend only on the given type select, so the same method serves the first
        // filter and, with the "Second." prefix, the second one. The mode key is prefix + baseName
        // + "DateMode", e.g. "Second.CreatedDateMode".
        ArrayList<LocalizedKey> modeOptions = new ArrayList<>();
        modeOptions.add(new LocalizedKey("within", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("dateFilter.mode.within")));
        modeOptions.add(new LocalizedKey("before", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("dateFilter.mode.before")));
        SelectField modeField = new SelectField(propertyKeyPrefix + baseName + "DateMode", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("dateFilter.mode.label"), modeOptions);
        modeField.setValue("within");
        modeField.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, filterTypeConstant)));
        fields.add(modeField);

        // Any baseName other than "LastModified" maps to the created date property key.
        String dateChoicesKey = propertyKeyPrefix + (baseName.equals("LastModified") ? PROPERTY_LAST_MODIFIED_DATE_VALUE : PROPERTY_CREATED_DATE_VALUE);
        SelectField dateChoicesField = FilterableFieldListGenerator.generateDateChoicesPicker(dateChoicesKey, "");
        dateChoicesField.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, filterTypeConstant)));
        fields.add(dateChoicesField);
    }

    /**
     * Generate the list of keys for the filter type select-box.
     * @param keysWeHave list of already translated keys
     * @param filterTypes the filter types to offer
     * @return an ArrayList of LocalizedKeys
     */
    public ArrayList<LocalizedKey> generateFieldChooserKeys(ArrayList<LocalizedKey> keysWeHave, Set<String> filterTypes) {
        // Collects the keys in a set seeded with the cached keys. None is always added; every
        // other type is added only when it is requested in filterTypes.
        Set<LocalizedKey> currList = new HashSet<>(keysWeHave);
        currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_NONE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.None")));
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_RESOURCE)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_RESOURCE, Tickets.FIELD_RESOURCE_GUID.getLabel()));
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_CUSTOMER_LOCATION)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_CUSTOMER_LOCATION, HDUsersAndGroups.FIELD_LOCATION_ID.getLabel()));
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_CATEGORY)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_CATEGORY, Tickets.FIELD_CATEGORY_ID.getLabel()));
        }
        
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_INQUIRY_TEXT)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_INQUIRY_TEXT, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.inquiryText")));
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_ACTION_STEP_TEXT)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_ACTION_STEP_TEXT, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.actionStepText")));
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_READ_STATUS)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_READ_STATUS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.readStatus")));
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_OWNER_FIELD)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_OWNER_FIELD, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ownerfield.choose")));
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_TICKET_CHANNEL)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_TICKET_CHANNEL, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.ticketChannel")));
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_LAST_MODIFIED)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_LAST_MODIFIED, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.lastModified")));
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_CREATED)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_CREATED, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.created")));
        }

        // The process filter type additionally requires the ticketprocess plugin to be loaded.
        if (ServerPluginManager.getInstance().isPluginLoaded("ticketprocess") && filterTypes.contains(PROPERTY_FILTER_TYPE_PROCESS_FILTER)) {
            currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_PROCESS_FILTER, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ProcessFilter.choose")));
        }

        addDynamicTicketFields(currList);
        // Additional access is always added here; generateFilterableFieldList removes it again
        // before use.
        currList.add(new LocalizedKey(Tickets.FIELD_ADDITIONAL_ACCESS.getKey(), Tickets.FIELD_ADDITIONAL_ACCESS.getLabel()));
        // None is sorted first, and the rest are ordered by display name with a secondary-strength
        // collator, so a difference in case alone does not decide the order.
        ArrayList<LocalizedKey> localizedFilterTypes = currList.stream().sorted((o1, o2) -> {
            if (o1.getKey().equals(PROPERTY_FILTER_TYPE_NONE)) {
                return -1;
            } else if (o2.getKey().equals(PROPERTY_FILTER_TYPE_NONE)) {
                return 1;
            } else {
                return getCollator().compare(o1.getDisplayName(), o2.getDisplayName());
            }
        }).collect(Collectors.toCollection(ArrayList::new));
        // The set may still hold an action step text key from the cache of an earlier call that
        // requested it, so that key is dropped when the current call does not ask for it.
        localizedFilterTypes.removeIf((key) -> {
            return PROPERTY_FILTER_TYPE_ACTION_STEP_TEXT.equals(key.getKey()) && !filterTypes.contains(PROPERTY_FILTER_TYPE_ACTION_STEP_TEXT);
        });
        return localizedFilterTypes;
    }

    /**
     * Select-like fields are offered only when they have at least one option, and they take their
     * label from the TicketField. The scalar display types listed further down are offered with
     * the definition's label; display types not named in the switch are skipped.
     */
    private void addDynamicTicketFields(Set<LocalizedKey> currList) {
        // adds the ticket fields which can be filtered, see generateFieldsFor
        List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
        Collections.sort(fieldDefs, Comparator.comparingInt(TicketFieldDefinition::getPriority));
        for (TicketFieldDefinition d : fieldDefs) {
            FieldEditDefinition edit = d.getEditDefinition();
            // Only fields whose edit definition is available for system components can become
            // filter types.
            if (edit == null || !edit.isAvailableForSystemComponents()) {
                continue;
            }
            if (Tickets.FIELD_CATEGORY_ID.getKey().equals(edit.getFieldKey())
                    || Tickets.FIELD_RESOURCE_GUID.getKey().equals(edit.getFieldKey())) {
                // category and resource have their own filter types
                continue;
            }
            String displayType = edit.getDisplayType();
            switch (displayType) {
                case "select":
                case "selecteditable":
                case "selectmulti":
                case "itilselect":
                    if (edit instanceof SelectEditDefinition) {
                        SelectOptionResult selectOptions = ((SelectEditDefinition)edit).getSelectOptions(new ArrayList<>(), "", 10000, 0);
                        List<SelectOption> options = selectOptions.getOptions();
                        if (options.size() > 0) {
                            TicketField<Object> field = getByKey(edit);
                            currList.add(new LocalizedKey(edit.getFieldKey(), field.getLabel()));
                        }
                    }
                    break;
                case "integer":
                case "double":
                case "currency":
                case "datevalue":
                case "dateonlyvalue":
                case "timeonlyvalue":
                case "textinput":
                case "textarea":
                case "boolean":
                case "rating":
                case "ticketowner":
                    getByKey(edit);
                    currList.add(new LocalizedKey(edit.getFieldKey(), d.getLabel()));
                    break;
            }
        }
    }

    /**
     * Gets the TicketField which is associated with the given TicketFieldEditDefinition
     * @param edit the dynamic TicketFieldEditDefinition 
     * @return a TicketField which matches the passed FieldEditDefinitions 
     */
    protected TicketField<Object> getByKey(FieldEditDefinition edit) {
        // Protected, so a subclass can override how the field is resolved; here the field is
        // looked up in Tickets by the edit definition's field key.
        return Tickets.getFieldByKey(edit.getFieldKey());
    }

    /**
     * Add selection fields with no prefix to the property keys.
     * @param labelKeyPrefix
     * @param propertyKeySuffix
     * @param filterType
     * @param filterTypes
     * @param fields
     */
    public void addSelectionFields(String labelKeyPrefix, String propertyKeySuffix, SelectField filterType, Set<String> filterTypes, List<Field> fields) {
        // Passes an empty property key prefix, so the built fields use the first filter's property
        // keys.
        addSelectionFields(labelKeyPrefix, "", propertyKeySuffix, filterType, filterTypes, fields);
    }

    /**
     * Add selection fields using prefix for property keys.
     * @param labelKeyPrefix
     * @param propertyKeyPrefix
     * @param propertyKeySuffix
     * @param filterType
     * @param filterTypes
     * @param fields
     */
    public void addSelectionFields(String labelKeyPrefix, String propertyKeyPrefix, String propertyKeySuffix, SelectField filterType, Set<String> filterTypes, List<Field> fields) {
        // Each block adds the value fields of one filter type, visible only while filterType
        // selects that type. Property keys are propertyKeyPrefix plus the base key, and label
        // message keys are labelKeyPrefix plus the base key.
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_RESOURCE)) {
            SelectInputField field = new SelectInputField(propertyKeyPrefix + PROPERTY_RESOURCE + propertyKeySuffix, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(labelKeyPrefix + PROPERTY_RESOURCE), 1);
            field.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_RESOURCE)));
            field.setAllowCustomValues(true);
            // The default is the first resource group in sorted order, taken from a list built
            // without the custom entries.
            ArrayList<DataEntry> resourceKeys = getResourceKeys(false, false);
            if (resourceKeys.size() > 0) {
                String resId = resourceKeys.get(0).getValue();
                field.setValue(resId);
                field.setDisplay(resourceKeys.get(0).getLabel());
            }
            BooleanField includeSub = new BooleanField(propertyKeyPrefix + PROPERTY_INCLUDE_SUB_RESOURCES, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_INCLUDE_SUB_RESOURCES));
            List<FieldCondition> resConditions = Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_RESOURCE));
            includeSub.setConditions(resConditions);
            fields.add(field);
            fields.add(includeSub);
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_CUSTOMER_LOCATION)) {
            List<LocationVO> locations = LocationManager.getInstance().getAll(true);
            SelectInputField field = new SelectInputField(propertyKeyPrefix + PROPERTY_CUSTOMER_LOCATION, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(labelKeyPrefix + PROPERTY_CUSTOMER_LOCATION), 5);
            field.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_CUSTOMER_LOCATION)));
            field.setAllowCustomValues(true);
            // With at least one location, the first one the manager returns is preselected; with
            // none, the field starts empty.
            if (locations.size() > 0) {
                LocationVO locationVO = locations.get(0);
                field.setValue(locationVO.getId()+"");
                field.setDisplay(locationVO.getDisplayValue());
            }
            fields.add(field);
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_CATEGORY)) {
            List<CategoryVO> all = CategoryManager.getInstance().getAll(true);
            SelectInputField field = new SelectInputField(propertyKeyPrefix + PROPERTY_CATEGORY, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(labelKeyPrefix + PROPERTY_CATEGORY), 4);
            List<FieldCondition> catConditions = Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_CATEGORY));
            field.setAllowCustomValues(true);
            field.setConditions(catConditions);
            if (all.size() > 0) {
                String label = all.get(0).getDisplayValue();
                field.setValue(""+all.get(0).getId());
                field.setDisplay(label.isEmpty() ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue") : label);
            }
            BooleanField includeSub = new BooleanField(propertyKeyPrefix + PROPERTY_INCLUDE_SUB_CATEGORIES, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_INCLUDE_SUB_CATEGORIES));

            // The subcategory checkbox has no filter type condition of its own. It follows the
            // category field and hides when category "0" is chosen, the ID that
            // getRecursiveChildren treats as the top of the tree; it starts checked.
            List<FieldCondition> onlyIfNotEmpty = Arrays.asList(FieldCondition.visible(field, FieldCondition.OP.notequal, "0"));
            includeSub.setConditions(onlyIfNotEmpty);
            includeSub.setValue("true");
            
            fields.add(field);
            fields.add(includeSub);
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_INQUIRY_TEXT)) {
            TextField inquiryField = new TextField(propertyKeyPrefix + PROPERTY_INQUIRY_TEXT,
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("inquiryText.contains"));
            inquiryField.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_INQUIRY_TEXT)));
            fields.add(inquiryField);
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_ACTION_STEP_TEXT)) {
            TextField actionStepTextField = new TextField(propertyKeyPrefix + PROPERTY_ACTION_STEP_TEXT,
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("actionStepText.contains"));
            actionStepTextField.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_ACTION_STEP_TEXT)));
            fields.add(actionStepTextField);
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_READ_STATUS)) {
            ArrayList<LocalizedKey> readStatusValues = new ArrayList<>();
            readStatusValues.add(new LocalizedKey(READ_STATUS_UNREAD, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ReadStatus.unread")));
            readStatusValues.add(new LocalizedKey(READ_STATUS_READ, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ReadStatus.read")));
            SelectField readStatusField = new SelectField(propertyKeyPrefix + PROPERTY_READ_STATUS_VALUE,
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.readStatus"), readStatusValues);
            readStatusField.setValue(READ_STATUS_UNREAD);
            readStatusField.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_READ_STATUS)));
            fields.add(readStatusField);
        }
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_TICKET_CHANNEL)) {
            ArrayList<LocalizedKey> ticketChannelKeys = getTicketChannelKeys();
            SelectField ticketChannelField = new SelectField(propertyKeyPrefix + PROPERTY_TICKET_CHANNEL,
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.ticketChannel"), ticketChannelKeys);
            if (!ticketChannelKeys.isEmpty()) {
                ticketChannelField.setValue(ticketChannelKeys.get(0).getKey());
            }
            ticketChannelField.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_TICKET_CHANNEL)));
            fields.add(ticketChannelField);
        }
        // Owner field filter: a select of eligible user fields, a text field for non-date fields
        // and a date period picker for date fields. The text field and the picker each get one
        // visible condition per matching field key.
        if (filterTypes.contains(PROPERTY_FILTER_TYPE_OWNER_FIELD)) {
            List<FieldDefinition> fieldDefinitions = getEligibleUserFieldDefinitions();
            ArrayList<LocalizedKey> data = fieldDefinitions.stream()
                    .map(f -> new LocalizedKey(f.getFieldKey(), f.getLabel()))
                    .collect(Collectors.toCollection(ArrayList::new));
            // Overwritten on each call, so after generateFilterableFieldList it holds the list
            // from the second-filter pass.
            ownerFieldKeys = data;
            SelectField s = new SelectField(propertyKeyPrefix + PROPERTY_OWNER_FIELD, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ownerfield.choose"), data);
            s.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_OWNER_FIELD)));
            s.setValue("" + data.get(0).getKey());
            fields.add(s);
        
            List<FieldDefinition> dateFields = fieldDefinitions.stream().filter((f) -> {
                return "fieldtype_date".equals(f.getDisplayType()) || "fieldtype_date_time".equals(f.getDisplayType());
            }).collect(Collectors.toList());
            // Removing the date fields leaves fieldDefinitions with the non-date ones, which drive
            // the text field's conditions; the select above has already received its full option
            // list.
            fieldDefinitions.removeAll(dateFields);
            
            List<FieldCondition> dateConditions = dateFields.size() > 0 ? dateFields.stream().map(f -> FieldCondition.visible(s, FieldCondition.OP.equals, f.getFieldKey())).collect(Collectors.toList()) :
                // if there are no date fields in the system visibility will never be set to true because there is no field in the system which matches this key:
                List.of(FieldCondition.visible(s, FieldCondition.OP.equals, "somethingwhichiscertainlyNOTafieldkey"));
            List<FieldCondition> notDateConditions = fieldDefinitions.stream().map(f -> FieldCondition.visible(s, FieldCondition.OP.equals, f.getFieldKey())).collect(Collectors.toList());
            
            TextField ownerField = new TextField(propertyKeyPrefix + PROPERTY_OWNER_FIELD_VALUE,
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ownerfield.contains"));
            ownerField.setConditions(notDateConditions);
            fields.add(ownerField);
            
            SelectField dateChoicesPicker = FilterableFieldListGenerator.generateDateChoicesPicker(propertyKeyPrefix + PROPERTY_OWNER_FIELD_DATE_VALUE,
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("withinWeeksLabel"));
            dateChoicesPicker.setConditions(dateConditions);
            fields.add(dateChoicesPicker);
        }

        // The process block depends only on the ticketprocess plugin being loaded, not on
        // filterTypes; its fields stay hidden unless the process filter type is selected.
        if (ServerPluginManager.getInstance().isPluginLoaded("ticketprocess")) {
            ArrayList<LocalizedKey> pFilterTypeValues = new ArrayList<>();

            pFilterTypeValues.add(new LocalizedKey(PROPERTY_PROCESS_FILTER_ANY, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_PROCESS_FILTER_ANY)));
            pFilterTypeValues.add(new LocalizedKey(PROPERTY_PROCESS_FILTER_NONE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_PROCESS_FILTER_NONE)));
            pFilterTypeValues.add(new LocalizedKey(PROPERTY_PROCESS_FILTER_SPECIFIC, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_PROCESS_FILTER_SPECIFIC)));

            SelectField processField = new SelectField(propertyKeyPrefix + PROPERTY_FILTER_TYPE_PROCESS_FILTER,
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ProcessFilter.name"), pFilterTypeValues);
            processField.setValue(PROPERTY_PROCESS_FILTER_ANY);
            processField.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_PROCESS_FILTER)));

            ArrayList<LocalizedKey> values = new ArrayList<>();

            SelectField specificProcessField = new SelectField(propertyKeyPrefix + PROPERTY_PROCESS,
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ProcessFilter.specific.whichprocess"), values);
            // getTPMInstance may return null; the process list is then empty, and the no-processes
            // label is added instead of the process select.
            TicketProcessManager ticketProcessManager = getTPMInstance();
            List<TicketProcess> processes =
                    ticketProcessManager != null
                            ? ticketProcessManager.getProcesses().stream()
                                    .sorted(new Comparator<TicketProcess>() {
                                        @Override
                                        public int compare(TicketProcess o1, TicketProcess o2) {
                                            Collator collator = Collator.getInstance();
                                            collator.setStrength(Collator.SECONDARY);
                                            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
                                            return collator.compare(o1.getName(), o2.getName());
                                        }
                                    })
                                    .collect(Collectors.toList())
                            : new ArrayList<>();
            List<FieldCondition> visibleCondition = Arrays.asList(FieldCondition.visible(processField, FieldCondition.OP.equals, PROPERTY_PROCESS_FILTER_SPECIFIC));
            specificProcessField.setConditions(visibleCondition);

            processes.forEach(p -> values.add(new LocalizedKey(p.getId().toString(), p.getName())));
            fields.add(processField);

            // When processes are available, the first one in name order is preselected, and each
            // process gets its own activity select, shown only while that process is chosen.
            if (values.size() > 0) {
                specificProcessField.setValue(values.get(0).getKey());
                fields.add(specificProcessField);
                values.forEach(k -> {
                    TicketProcess process =
                            processes.stream().filter(p -> p.getId().toString().equals(k.getKey())).findFirst().orElse(null);
                    if (process == null) {
                        return;
                    }
                    ArrayList<LocalizedKey> activityValues = new ArrayList<>();
                    // The process's own activities come first, followed by the activities of its
                    // parallel tickets, labelled with both the activity name and the ticket name.
                    // The "any activity" entry, with an empty key, is inserted at index 0 and
                    // preselected.
                    process.getActivities()
                            .forEach(activity -> activityValues.add(new LocalizedKey(activity.getId().toString(), activity.getName())));
                    process.getParallelTickets()
                            .forEach(t -> t.getActivities()
                                    .forEach(activity -> activityValues.add(new LocalizedKey(activity.getId().toString(),
                                            HelpDeskTaskPlannerServerPlugin.MSG.getMsg(
                                                    "ProcessFilter.specific.activityInParallelTicket",
                                                    activity.getName(),
                                                    t.getName())))));

                    activityValues.add(0, new LocalizedKey("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ProcessFilter.anyactivity")));

                    // The key puts the process ID between the prefix and PROPERTY_ACTIVITY, e.g.
                    // ".<id>.PropActivity" for the first filter and "Second..<id>.PropActivity"
                    // for the second.
                    SelectField activityField = new SelectField(propertyKeyPrefix + "." + process.getId() + "." + PROPERTY_ACTIVITY,
                            HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ProcessFilter.specific.whichactivity"), activityValues);
                    List<FieldCondition> activityVisibleCondition =
                            Arrays.asList(FieldCondition.visible(specificProcessField, FieldCondition.OP.equals, k.getKey()));
                    activityField.setValue("");
                    activityField.setConditions(activityVisibleCondition);
                    fields.add(activityField);
                });
            } else {
                LabelField label = new LabelField("noprocesses", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ProcessFilter.specific.whichprocess"), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StartProcess.NoProcessesAvailable"));
                label.setConditions(visibleCondition);
                fields.add(label);
            }
        }

        // The ".noCustomEntry" suffix turns off both the dynamic ticket field filters and the
        // owner select.
        if (!PROPERTY_RESOURCE_NO_CUSTOM_ENTRY_SUFFIX.equals(propertyKeySuffix)) {
            List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
            Collections.sort(fieldDefs, Comparator.comparingInt(TicketFieldDefinition::getPriority));
            for (TicketFieldDefinition d : fieldDefs) {
                FieldEditDefinition edit = d.getEditDefinition();
                if (edit == null || !edit.isAvailableForSystemComponents()) {
                    continue;
                }
                if (Tickets.FIELD_CATEGORY_ID.getKey().equals(edit.getFieldKey())
                        || Tickets.FIELD_RESOURCE_GUID.getKey().equals(edit.getFieldKey())
                        || Tickets.FIELD_OWNER_GUID.getKey().equals(edit.getFieldKey())) {
                    // category and resource have their own filter types
                    // owner is handled separately below
                    continue;
                }
                // generateFieldsFor can return a number operator plus a value field. Each of them
                // gets a condition list tying it to the type select holding this field's key.
                List<Field> customFieldFields = generateFieldsFor(propertyKeyPrefix, edit);
                for (Field customField : customFieldFields) {
                    // only visible if this ticket field is chosen as filter type:
                    customField.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, edit.getFieldKey())));
                    fields.add(customField);
                }
            }

            // owner selection with custom values, only for users and groups managers
            if (SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
                // The key "fflg." + prefix + owner key is what getEntriesFor recognizes by suffix
                // and what updateOwnerDisplayValueIfNecessary reads; custom values are allowed.
                SelectInputField ownerSelect = new SelectInputField(
                    "fflg." + propertyKeyPrefix + Tickets.FIELD_OWNER_GUID.getKey(),
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg(labelKeyPrefix + "Owner"), 13);
                ownerSelect.setPlaceholder(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("owner.placeholder"));
                ownerSelect.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, Tickets.FIELD_OWNER_GUID.getKey())));
                ownerSelect.setValue("");
                ownerSelect.setAllowCustomValues(true);
                fields.add(ownerSelect);
            }
        }
    }

    /**
     * Check if a restriction map contains an account id as member.
     *
     * @param restrictedTo the restriction map with type of 'user' or 'group' as key
     *                     and contains a set of account GUIDs as value
     * @return true if the restriction map contains the current account id as member
     */
    public static boolean isAllowedForCurrentUser(@Nonnull Map<Type, Set<GUID>> restrictedTo) {
        // Without a current account the result is false, and an empty map also yields false.
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        if (accountID != null) {
            for (Map.Entry<Type, Set<GUID>> selectedMember : restrictedTo.entrySet()) {
                // User entries are checked by direct membership. Every other type is treated as a
                // set of group IDs and matched against the groups of the current account.
                if (selectedMember.getKey() == Type.user) {
                    if (selectedMember.getValue().contains(accountID)) {
                        return true;
                    }
                } else {
                    Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser(accountID);
                    if (groupsForUser.stream().anyMatch(g -> selectedMember.getValue().contains(g.getID()))) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the user field definitions which may serve as owner filter fields.
     * @return the eligible field definitions
     */
    List<FieldDefinition> getEligibleUserFieldDefinitions() {
        // Keeps only user field definitions that have a key and a non-blank label, are available
        // to the current account, and have a takeout data renderer other than the empty one,
        // looked up by display type. The result is ordered by priority.
        List<FieldDefinition> fieldDefinitionsRaw = DynamicExtensionManager.getInstance().get(FieldDefinition.class);
        List<FieldDefinition> fieldDefinitions = fieldDefinitionsRaw.stream()
                .sorted(Comparator.comparingInt(FieldDefinition::getPriority))
                .filter(f -> {
            if (!(f instanceof UserFieldDefinition && f.getFieldKey() != null && f.getLabel() != null && !f.getLabel().isBlank())) {
                    return false;
            }
            if (!((UserFieldDefinition) f).isAvailable(UserManager.getInstance().getCurrentUserAccount())) {
                return false;
            }
            TakeoutDataRenderer dataRenderer = ServerPluginManager.getInstance().getSingleInstanceByName(TakeoutDataRenderer.class, f.getDisplayType(), true);
            return !(dataRenderer instanceof EmptyTakeoutDataRenderer);
        }).collect(Collectors.toList());
        return fieldDefinitions;
    }

    // generates the fields to enter the filter value for the given ticket field
    protected List<Field> generateFieldsFor(String propertyKeyPrefix, FieldEditDefinition edit) {
        List<Unit> howOftenOnlyHoursMinutesUnits = new ArrayList<>();
        howOftenOnlyHoursMinutesUnits.add(new Unit(1/*h*/ / 60.0, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.hours")));
        howOftenOnlyHoursMinutesUnits.add(new Unit(1, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.minutes")));

        List<Unit> howOftenUnits = new ArrayList<>(howOftenOnlyHoursMinutesUnits);
        howOftenUnits.add(0, new Unit(1 / (24.0/*hours*/ * 60/*minutes*/), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.days")));
        howOftenUnits.add(0, new Unit(1 / (24.0/*hours*/ * 60/*minutes*/ * 7/*days*/), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.weeks")));
        howOftenUnits.add(0, new Unit(1 / (24.0/*hours*/ * 60/*minutes*/ * 7/*days*/ * 4/*weeks*/), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.months")));

        // All value fields for a ticket field use "fflg." + prefix + field key, e.g.
        // "fflg.Second." plus the key; the number operator select appends ".prebox" to that key.
        String uniquePrefix = "fflg." + propertyKeyPrefix;
        String key = uniquePrefix + edit.getFieldKey();
        String displayType = edit.getDisplayType();
        ArrayList<LocalizedKey> numberPreBoxValues = new ArrayList<>();
        numberPreBoxValues.add(new LocalizedKey(
                NUMBERPREBOX_EQUAL,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("numberPre.equal")));
        numberPreBoxValues.add(new LocalizedKey(
                NUMBERPREBOX_NOTEQUAL,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("numberPre.notequal")));
        numberPreBoxValues.add(new LocalizedKey(
                NUMBERPREBOX_GREATER,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("numberPre.greater")));
        numberPreBoxValues.add(new LocalizedKey(
                NUMBERPREBOX_LESSTHAN,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("numberPre.lessthan")));
        // The operator select is built on every call but returned only with number, currency and
        // rating fields, where it defaults to equal.
        SelectField preBox = new SelectField(key + ".prebox",
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("numberPre"), numberPreBoxValues);
        preBox.setValue(NUMBERPREBOX_EQUAL);
        switch (displayType) {
            case "double":
                FloatField floatField = new FloatField(key, "");
                floatField.setValue("");
                return List.of(preBox, floatField);
            case "integer":
                NumberField intField = new NumberField(key, "");
                intField.setValue("");
                return List.of(preBox, intField);
            case "currency":
                CurrencyField currField = new CurrencyField(key, "");
                currField.setValue("");
                return List.of(preBox, currField);
            case "timeonlyvalue":
                TimeField timeField = new TimeField(key, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("if_value_is"));
                timeField.setValue("");
                return List.of(timeField);
            case "boolean":
                BooleanField booleanField = new BooleanField(key, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("if_value_is"));
                booleanField.setValue("false");
                return List.of(booleanField);
            case "textinput":
                TextField textField = new TextField(key, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("if_value_contains"));
                textField.setValue("");
                return List.of(textField);
            case "textarea":
                TextAreaField textAreaField = new TextAreaField(key, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("if_value_contains"));
                textAreaField.setValue("");
                return List.of(textAreaField);
            // Date fields use the period picker instead of a value input.
            case "datevalue":
            case "dateonlyvalue":
                SelectField dateChoicesPicker = FilterableFieldListGenerator.generateDateChoicesPicker(key, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("withinWeeksLabel"));
                return List.of(dateChoicesPicker);
            case "rating":
                RatingField ratingField = new RatingField(key, "");
                ratingField.setValue(getRatingDefaultValue(edit));
                return List.of(preBox, ratingField);
            case "select":
            case "selecteditable":
            case "selectmulti":
            case "itilselect":
                if (edit instanceof SelectEditDefinition) {
                    SelectOptionResult selectOptions = ((SelectEditDefinition)edit).getSelectOptions(new ArrayList<>(), "", 10000, 0);
                    List<SelectOption> options = selectOptions.getOptions();
                    // This type ID is passed to the select input field unchanged.
                    int typeID = -12345;
                    SelectInputField selectValueField = new SelectInputField(key, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("if_value_is"), typeID);
                    selectValueField.setAllowCustomValues(true);
                    if (options.size() > 0) {
                        TicketField<Object> ticketField = getByKey(edit);
                        Object defaultValueToPick = null;
                        if (ticketField != null) {
                            defaultValueToPick = ticketField.getDefaultValue();
                        }
                        SelectOption selectedOption;
                        // The ticket field's default value is preselected when it equals an option
                        // value. Otherwise, or when there is no default, the first option is
                        // preselected; with no options the field starts without a value.
                        if (defaultValueToPick != null) {
                            Object pickedDefaultValue = defaultValueToPick;
                            selectedOption = options.stream().filter(o -> pickedDefaultValue.equals(o.getValue()))
                                .findFirst().orElse(options.get(0));
                        } else {
                            selectedOption = options.get(0);
                        }
                        selectValueField.setValue(selectedOption.getValue());
                        selectValueField.setDisplay(selectedOption.getLabel());
                    }
                    return List.of(selectValueField);
                }
                break;
        }
        // Display types not listed above, and select types without a SelectEditDefinition, yield a
        // single label saying the type is unknown.
        return List.of(new LabelField("unknown", "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("unknownType")));
    }

    /**
     * Returns the ticket field's default as text only if RatingField accepts it and it is not
     * empty; in every other case it returns an empty string.
     */
    private String getRatingDefaultValue(FieldEditDefinition edit) {
        TicketField<Object> ticketField = getByKey(edit);
        if (ticketField != null) {
            Object defaultValue = ticketField.getDefaultValue();
            if (defaultValue != null) {
                String value = String.valueOf(defaultValue);
                if (RatingField.isValidValue(value) && value.length() > 0) {
                    return value;
                }
            }
        }
        return "";
    }
    
    /**
     * Thirteen periods in increasing length, so the month entry sits among the weeks: 1 to 4
     * weeks, 1 month, 5 to 8 weeks, then 3 and 6 months, 1 year and 3 years. One week is
     * preselected.
     */
    private static SelectField generateDateChoicesPicker(String key, String pickerLabel) {
        ArrayList<LocalizedKey> values = new ArrayList<>();
        values.add(new LocalizedKey(DATE_PERIOD_1_WEEK, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("weeks", 1)));
        values.add(new LocalizedKey(DATE_PERIOD_2_WEEKS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("weeks", 2)));
        values.add(new LocalizedKey(DATE_PERIOD_3_WEEKS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("weeks", 3)));
        values.add(new LocalizedKey(DATE_PERIOD_4_WEEKS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("weeks", 4)));
        values.add(new LocalizedKey(DATE_PERIOD_1_MONTH, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("months", 1)));
        values.add(new LocalizedKey(DATE_PERIOD_5_WEEKS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("weeks", 5)));
        values.add(new LocalizedKey(DATE_PERIOD_6_WEEKS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("weeks", 6)));
        values.add(new LocalizedKey(DATE_PERIOD_7_WEEKS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("weeks", 7)));
        values.add(new LocalizedKey(DATE_PERIOD_8_WEEKS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("weeks", 8)));
        values.add(new LocalizedKey(DATE_PERIOD_3_MONTHS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("months", 3)));
        values.add(new LocalizedKey(DATE_PERIOD_6_MONTHS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("months", 6)));
        values.add(new LocalizedKey(DATE_PERIOD_1_YEAR, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("years", 1)));
        values.add(new LocalizedKey(DATE_PERIOD_3_YEARS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("years", 3)));
        SelectField dateChoicesPicker = new SelectField(key, pickerLabel, values);
        dateChoicesPicker.setValue(DATE_PERIOD_1_WEEK);
        return dateChoicesPicker;
    }
    
    /**
     * Package-visible override; when it is set, getTPMInstance returns it instead of the plugin
     * manager's optional instance.
     */
    static TicketProcessManager tpmInstance = null;

    private static TicketProcessManager getTPMInstance() {
        if (tpmInstance != null) {
            return tpmInstance;
        }
        return ServerPluginManager.getInstance().getOptionalInstance(TicketProcessManager.class);
    }

    /**
     * Category tree roots are the entries with ID 0. The list is built in depth-first order, with
     * each child placed directly below its parent.
     */
    private static ArrayList<DataEntry> getRecursiveChildren(List<CategoryVO> treedata) {
        ArrayList<DataEntry> result = new ArrayList<>();
        addRecursiveChildren(treedata, treedata.stream().filter(v -> v.getId() == 0).collect(Collectors.toList()), result, 0);
        return result;
    }

    private static void addRecursiveChildren(List<CategoryVO> alldata, List<CategoryVO> currentLevelData, ArrayList<DataEntry> to, int level) {
        currentLevelData.forEach(e -> {
            String label = e.getDisplayValue();
            label = label.isEmpty() ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue"): label;
            to.add(entryFrom("" + e.getId(), label, 4, level));
            // Children are entries whose parent ID equals the current ID, excluding ID 0 and any
            // entry naming itself as parent, which would otherwise recurse without end. Example:
            // root 0 is at level 0, category 5 with parent 0 at level 1, and category 9 with
            // parent 5 at level 2.
            addRecursiveChildren(alldata, alldata.stream().filter(v -> v.getId() != 0
                    && v.getParentCategoryID() == e.getId() && v.getParentCategoryID() != v.getId()
            ).collect(Collectors.toList()), to, level+1);
        });
    }

    /**
     * Sorts resource groups so that a parent precedes its children and siblings follow name order.
     * Each group then becomes an entry keyed by its resource field ID, with its full group name as
     * label and its depth as level.
     */
    private ArrayList<DataEntry> getRecursiveChildren(Set<UserGroupInfo> resourceData) {
        Map<GUID, String> guidToDisplayNames = new HashMap<>();
        resourceData.forEach(r -> guidToDisplayNames.put(r.getID(), r.getDisplayName()));
        return resourceData.stream().sorted((o1, o2) -> {
            Collator collator = getCollator();
            final GUID parent1 = o1.getParentID();
            final GUID parent2 = o2.getParentID();
            // Example: top-level groups A and B, and A1 under A. A vs A1 returns -1 because A is
            // A1's parent. A1 vs B compares the parent name "A" with "B", so A1 lands before B.
            if ((parent1 == null && parent2 == null) || (parent1 != null && parent1.equals(parent2))) {
                return collator.compare(o1.getDisplayName(), o2.getDisplayName());
            }
            if (o2.getID().equals(parent1)) {
                return 1;
            }
            if (o1.getID().equals(parent2)) {
                return -1;
            }

            String name1 = o1.getDisplayName();
            if (parent1 != null) {
                String parentName = guidToDisplayNames.get(parent1);
                name1 = parentName == null ? name1 : parentName;
            }
            String name2 = o2.getDisplayName();
            if (parent2 != null) {
                String parentName = guidToDisplayNames.get(parent2);
                name2 = parentName == null ? name2 : parentName;
            }

            return collator.compare(name1, name2);
        }).map(u -> {
            int level = levelFor(u);
            return entryFrom(u.getValue(HDUsersAndGroups.RES_FIELD_ID) + "", UsersAndGroups.getFullGroupDisplayName(u), 1, level);
        }).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Secondary strength ignores case but respects accents; canonical decomposition lets composed
     * and decomposed forms of a character compare as equal.
     */
    private static Collator getCollator() {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        return collator;
    }

    /**
     * Counts ancestors by walking the parent IDs through the group manager; a top-level group gets
     * level 0.
     */
    private int levelFor(UserGroupInfo u) {
        UserGroupManager groupManager = HelpDeskUserGroupManager.getInstance();
        int level = 0;
        while (u.getParentID() != null) {
            level++;
            u = groupManager.getGroup(u.getParentID());
        }
        return level;
    }

    public ArrayList<DataEntry> getCategoryKeys() {
        List<CategoryVO> all = CategoryManager.getInstance().getAll(true);
        // Backslashes in the path become newlines, which sort before all printable characters, so
        // "Net\x" sorts before "Net-x"; with the backslash kept, '-' would come first.
        all.sort((o1, o2) -> o1.getPath().replace('\\', '\n').compareToIgnoreCase(o2.getPath().replace('\\', '\n')));
        return getRecursiveChildren(all);
    }

    public ArrayList<DataEntry> getResourceKeys(boolean withCustomEntry, boolean withNoneEntry) {
        Set<UserGroupInfo> groups = HelpDeskUserGroupManager.getInstance().getGroups(HDUsersAndGroups.RESOURCE);
        ArrayList<DataEntry> entries = getRecursiveChildren(groups);
        // Both entries are inserted at index 0, so with both flags set the order is no resource,
        // only my resources, then the groups.
        if (withCustomEntry) {
            entries.add(0, entryFrom(ONLY_MY_RESOURCES_DATA_ENTRY_ID, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeries.onlymyresources"), 1, 0));
        }
        if (withNoneEntry) {
            entries.add(0, entryFrom(NO_RESOURCE_DATA_ENTRY_ID, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeries.noresource"), 1, 0));
        }
        return entries;
    }

    public ArrayList<DataEntry> getCustomerLocationKeys() {
        List<LocationVO> all = LocationManager.getInstance().getAll(true);
        // Entries are sorted by label after mapping, using the locale collator.
        return all.stream()
                .map(l -> entryFrom(""+l.getId(), l.getDisplayValue(), 5, 0))
                .sorted((o1, o2) -> getCollator().compare(o1.getLabel(), o2.getLabel()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public ArrayList<DataEntry> getClassificationKeys() {
        List<ClassificationVO> all = ClassificationManager.getInstance().getAll(true);
        return all.stream().map(e -> {
            // A missing or empty display value is shown as the "novalue" text.
            String displayName = e.getDisplayValue() != null && !"".equals(e.getDisplayValue()) ? e.getDisplayValue() : HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue");
            return entryFrom("" + e.getId(), displayName, 3, 0);
        }).sorted((o1, o2) -> getCollator().compare(o1.getLabel(), o2.getLabel())).collect(Collectors.toCollection(ArrayList::new));
    }

    public ArrayList<DataEntry> getPriorityKeys() {
        List<PriorityVO> all = PriorityManager.getInstance().getAll(true);
        // Priorities are ordered by ID from high to low.
        return all.stream().sorted(Comparator.comparingInt(FieldVO::getId).reversed()).map(e -> {
            String displayName = "".equals(e.getDisplayValue()) ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue") : e.getDisplayValue();
            return entryFrom("" + e.getId(), displayName, 2, 0);
        }).collect(Collectors.toCollection(ArrayList::new));
    }

    public ArrayList<DataEntry> getStatusKeys() {
        List<StatusVO> allStatuses = StatusManager.getInstance().getAll(true);
        // Two fixed status IDs are excluded, and the rest are ordered by ascending ID.
        return allStatuses.stream().filter(e -> {
            return e.getId() != -100 && e.getId() != -200;
        }).sorted(Comparator.comparingInt(FieldVO::getId)).map(e -> {
            String displayName = "".equals(e.getDisplayValue()) ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue") : e.getDisplayValue();
            return entryFrom("" + e.getId(), displayName, 0, 0);
        }).collect(Collectors.toCollection(ArrayList::new));
    }

    public ArrayList<DataEntry> getItilKeys() {
        List<ItilVO> all = ItilManager.getInstance().getAll(true);
        // Only ITIL types the current user may use are kept. Non-master types come first because
        // Boolean orders false before true; within each group they are ordered by name.
        ArrayList<DataEntry> keys = all.stream()
            .filter(e -> isAllowedForCurrentUser(e.getRestrictedTo()))
            .sorted(Comparator.comparing(ItilVO::isMasterType)
                .thenComparing((i1, i2) -> getCollator().compare(i1.getDisplayValue(), i2.getDisplayValue())))
                .map(e -> {
            String displayName = "".equals(e.getDisplayValue()) ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue") : e.getDisplayValue();
            return entryFrom("" + e.getId(), displayName, 7, 0);
        }).collect(Collectors.toCollection(ArrayList::new));
        return keys;
    }

    public ArrayList<DataEntry> getActionKeys() {
        // Actions on this list are not offered as triggers. The rest are sorted by name and use
        // their status ID as icon key.
        List<Integer> excludeIds = new ArrayList<>();
        excludeIds.add(Actions.AKTION_KATEGORIE_AENDERN);
        excludeIds.add(Actions.AKTION_TICKET_FELD_AENDERN);
        excludeIds.add(Actions.AKTION_ANFRAGEN);
        excludeIds.add(Actions.AKTION_BENUTZER_AENDERN);
        excludeIds.add(Actions.AKTION_BETREFF_AENDERN);
        excludeIds.add(Actions.AKTION_DEADLINE_AENDERN);
        excludeIds.add(Actions.AKTION_ITIL_AENDERN);
        excludeIds.add(Actions.AKTION_KENNUNG_AENDERN);
        excludeIds.add(Actions.AKTION_KLASSIFIZIERUNG_AENDERN);
        excludeIds.add(Actions.AKTION_PRIORITAET_AENDERN);
        excludeIds.add(Actions.AKTION_SOLLZEIT_AENDERN);
        excludeIds.add(Actions.AKTION_TICKETLINK_AENDERN);
        excludeIds.add(TicketProcessManager.ACTION_CHANGE_ACTIVITY);
        excludeIds.add(Actions.AKTION_FREIGABEN_AENDERN);
        excludeIds.add(Actions.AKTION_STOPUHR);
        List<ActionVO> all = ActionManager.getInstance().getAll(true);
        return all.stream()
                .filter(a -> !excludeIds.contains(a.getId()))
                .sorted((a1, a2) -> {
                    return getCollator().compare(a1.getDisplayValue(), a2.getDisplayValue());
                }).map(e -> {
                    String displayName = "".equals(e.getDisplayValue()) ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue") : e.getDisplayValue();
            return entryFrom("" + e.getId(), "" + e.getStatusID(), displayName, 0, 0);
        }).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns null for a language whose list has not been generated yet.
     */
    public ArrayList<LocalizedKey> getFilterTypeValues() {
        return filterTypeValues.get(currentLanguage());
    }

    /**
     * Returns the live cache, not a copy, so changes made by the caller affect later generate
     * calls.
     */
    public Map<String, ArrayList<LocalizedKey>> getFilterTypeValuesMap() {
        return filterTypeValues;
    }

    /**
     * Get the keys of all eligible user fields.
     * @return list of LocalizedKeys
     */
    public List<LocalizedKey> getOwnerFieldKeys() {
        return ownerFieldKeys;
    }

    /**
     * Returns the first-filter type select from the most recent generate call, or null before any
     * call.
     */
    public SelectField getFilterTypeSelectField() {
        return filterType;
    }
}
