/*
 * Decides whether a ticket matches one or two filter conditions stored as string properties of a
 * task, and joins the two results with AND or OR. The constructor parses the property map once
 * into condition objects; the second condition reads the same keys with a "Second." prefix. Each
 * check call then tests every condition against the ticket, the acting user and an action step
 * text that has already been turned into plain text. A condition branches on its filter type to
 * category, text, resource, location, owner field, process, date, read status, channel or custom
 * ticket field tests, and looks up categories, users, resources and field definitions when the
 * check runs. Date periods are coded strings for a number of weeks, months or years, applied to
 * the current time in the system default zone.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the parsed first condition, the optional second condition and the rule that joins them, so
 * one instance can be reused to check many tickets against the same task properties.
 */
public class TicketFilterChecker {
    
    /**
     * One parsed filter condition. The constructor copies every relevant property into fields,
     * even those that have nothing to do with the chosen filter type, and check reads only the
     * fields that its filter type uses. Because the raw map is kept as well, a few settings such
     * as the date mode are read only when a check runs.
     */
    private static class TicketFilterCondition {
        private String                   filterType;                                   // the filter type
                                                                                       
        private GUID                     resId;                                        // if applicable: the resource ID to
                                                                                       // check
        private boolean                  includeSubResources;                          // if applicable: whether to also check
                                                                                       // subresources of the resId
        private boolean                  onlymyresources;                              // if applicable whether onlymyresources
                                                                                       // is checked
        private boolean                  noresource;                                   // if applicable whether no resource is
                                                                                       // checked
        private Integer                  locationId;                                   // if applicable: the CVL ID of the
                                                                                       // location to check
        private String                   categoryId;                                   // if applicable: the category ID to
                                                                                       // check
        private boolean                  includeSubCategories;                         // if applicable: whether to also check
                                                                                       // subcategories of categoryId
        private String                   inquiryText;                                  // if applicable: the inquiry text to
                                                                                       // search for
        private String                   actionStepText;                               // if applicable: the action step text to
                                                                                       // search for
        private String                   ownerFieldKey;                                // if applicable: the owner field key
                                                                                       // whose contents should be checked
        private String                   ownerValue;                                   // if applicable: the owner field value to
                                                                                       // search for
        private String                   ownerDateValue;                               // if applicable: the relative
                                                                                       // date/time period to check

        private String                   processFilterType;                            // whether this filter a) checks only for
                                                                                       // any running process or no running
                                                                                       // process at all or b) for a specific
                                                                                       // running process + activity
                                                                                       // combination
                                                                                       
        private String                   specificProcessId;                            // if applicable: the ID of the specific
                                                                                       // ticket process to check if it is
                                                                                       // running on the ticket
                                                                                       
        private String                   specificActivityId;                           // if applicable: the ID of the specific
                                                                                       // ticket activity to check if it is
                                                                                       // running on the ticket
                                                                                       
        private String                   dynamicValue;                                 // dynamic values (inet custom fields)
        private String                   dynamicValue2;                                // dynamic values (inet custom fields),
                                                                                       // second filter, if applicable
        private String                   dynamicOperator;
        /**
         * Comparison operator for dynamicValue2, read from the ".prebox" key of the second filter;
         * it defaults to "numberprebox.equal" when that key is missing.
         */
        private String                   dynamicOperator2;
        
        /**
         * Period code such as "2" or "3months" for the last-modified filter; it must be one of the
         * codes that calculatePeriodAgo accepts.
         */
        private String                   lastModifiedWeeks;
        /**
         * Period code for the created-date filter, in the same code set as lastModifiedWeeks.
         */
        private String                   createdWeeks;
        /**
         * Either "read" or "unread"; any other value makes the read status filter fail for every
         * ticket.
         */
        private String                   readStatusValue;
        /**
         * Channel value passed unchanged to TicketChannelFilterSupport.matches.
         */
        private String                   ticketChannel;
        
        /**
         * The full task property map, kept so check can read the date mode keys, with or without
         * the "Second." prefix, when it runs.
         */
        private Map<String, String>      properties;
        
        /**
         * Shared across all conditions; getTPMInstance returns it when it is set and otherwise
         * asks the plugin manager each time.
         */
        static TicketProcessManager      tpmInstance;

        /**
         * read and parse all properties into object fields
         */
        private TicketFilterCondition(boolean first, Map<String, String> properties) {
            // The same map serves both conditions, so the second condition's fields come only from
            // keys that carry its prefix.
            this.properties = properties;
            // An empty prefix reads the first filter's keys; "Second." reads keys such as
            // "Second.FilterType" for the second filter.
            String propPrefix = first ? "" : "Second.";
            // The "Resource" key wins over "Resource.noCustomEntry", and "-1" is used when both
            // are absent.
            String resIdString = properties.getOrDefault(propPrefix + "Resource",
                                                         properties.getOrDefault(propPrefix + "Resource.noCustomEntry", "-1"));
            // getOrDefault returns null when a key is present with a null value, so null is mapped
            // to the "-1" default here.
            resIdString = resIdString == null ? "-1" : resIdString;
            String locationIdString = properties.getOrDefault(propPrefix + "CustomerLocation", "-1");
            locationIdString = locationIdString == null ? "-1" : locationIdString;
            
            inquiryText = properties.getOrDefault(propPrefix + "InquiryText", "");
            actionStepText = properties.getOrDefault(propPrefix + "ActionStepText", "");
            actionStepText = actionStepText == null ? "" : actionStepText;
            categoryId = properties.get(propPrefix + "Category");
            // A missing location becomes -1, which the location check treats as no location
            // selected. A non-numeric value throws NumberFormatException while the task is being
            // constructed.
            locationId = Integer.valueOf(locationIdString);
            // A mapped null is replaced by "" below, so check never sees a null filter type from
            // this constructor.
            filterType = properties.getOrDefault(propPrefix + "FilterType", "");
            if (filterType == null) {
                HDLogger.error("filter type is null which is not supported => will not trigger");
                HDLogger.debug("for task with the following props: " + new Json().toJson(properties));
                filterType = "";
            }
            // Finds the custom ticket field whose key equals the filter type and reads its compare
            // value and operator. The list is sorted by ascending priority and the loop does not
            // stop at a match, so if several definitions share a key, the one with the highest
            // priority value writes last.
            List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
            Collections.sort(fieldDefs, Comparator.comparingInt(TicketFieldDefinition::getPriority));
            for (TicketFieldDefinition d : fieldDefs) {
                if (d.getFieldKey() != null && d.getFieldKey().equals(filterType)) {
                    // For the second filter and field key "x", the value comes from
                    // "fflg.Second.x" and the operator from "fflg.Second.x.prebox".
                    String dynamicValue = properties.getOrDefault("fflg." + propPrefix + d.getFieldKey(), "");
                    if (first) {
                        this.dynamicValue = dynamicValue;
                        this.dynamicOperator = properties.getOrDefault("fflg." + propPrefix + d.getFieldKey() + ".prebox",
                                                                        "numberprebox.equal");
                    } else {
                        this.dynamicValue2 = dynamicValue;
                        this.dynamicOperator2 = properties.getOrDefault("fflg." + propPrefix + d.getFieldKey() + ".prebox",
                                                                        "numberprebox.equal");
                    }
                }
            }
            // Two marker strings replace a numeric resource id: one means the user's own resources
            // and the other means tickets without a resource. Any other value is parsed as an
            // integer id and converted to the group GUID.
            if (filterType.equals("FilterTypeResource")) {
                if (resIdString.equals("OnlyMyResourcesDataEntryId")) {
                    this.onlymyresources = true;
                } else if (resIdString.equals("NoResourceDataEntryId")) {
                    this.noresource = true;
                } else {
                    resId = HDUsersAndGroups.getResourceGroupUUID(Integer.valueOf(resIdString));
                }
            }
            // Only the exact string "true" turns on subcategory matching; a missing key or any
            // other text leaves it off.
            this.includeSubCategories = "true".equals(properties.get(propPrefix + "IncludeSubcategories"));
            this.includeSubResources = "true".equals(properties.get(propPrefix + "IncludeSubresources"));
            this.ownerFieldKey = properties.getOrDefault(propPrefix + "OwnerField", "");
            this.ownerValue = properties.getOrDefault(propPrefix + "OwnerFieldValue", "");
            this.ownerDateValue = properties.getOrDefault(propPrefix + "OwnerFieldDateValue", "");
            this.processFilterType = properties.getOrDefault(propPrefix + "FilterTypeProcessFilter", "");
            this.specificProcessId = properties.getOrDefault(propPrefix + "PropProcess", "");
            // The activity key includes the selected process id. For the first filter with process
            // id P the key is ".P.PropActivity", and for the second it is
            // "Second..P.PropActivity".
            this.specificActivityId = properties.getOrDefault(propPrefix + "." + this.specificProcessId + ".PropActivity", "");
            this.lastModifiedWeeks = properties.getOrDefault(propPrefix + "LastModifiedDateValue", "");
            this.createdWeeks = properties.getOrDefault(propPrefix + "CreatedDateValue", "");
            this.readStatusValue = properties.getOrDefault(propPrefix + "ReadStatusValue", "");
            this.ticketChannel = properties.getOrDefault(propPrefix + "TicketChannel", "");
        }

        /**
         * check whether the given ticket matches defined values
         */
        private boolean check(ServerValuesConnector svc, TicketVO ticket, UserAccount user) {
            // Passes an empty action step text, so an action step text condition matches only if
            // its own search text is also empty ("".contains("") is true).
            return check(svc, ticket, user, false, "");
        }
        
        /**
        * check whether the given ticket matches defined values
        */
        private boolean check(ServerValuesConnector svc, TicketVO ticket, UserAccount user, boolean isSecondFilter) {
            // Also passes an empty action step text; isSecondFilter picks the second set of
            // dynamic values and the "Second." mode keys.
            return check(svc, ticket, user, isSecondFilter, "");
        }

        /**
        * check whether the given ticket matches defined values
        */
        private boolean check(ServerValuesConnector svc, TicketVO ticket, UserAccount user, boolean isSecondFilter, String actionStepTextPlain) {
            // A missing ticket never matches, whatever the filter type.
            if (ticket == null) {
                return false;
            }
            // The two resource marker flags are handled before the switch. Only the resource
            // filter type sets them, so on success they decide the result directly.
            if (onlymyresources) {
                // Collects the GUIDs of every resource group the user belongs to, including
                // deactivated groups, so a ticket in a deactivated resource the user is still a
                // member of still counts.
                Set<GUID> resourceIds = HelpDeskUserGroupManager.getInstance().getGroupsForUserIncludingDeactivated(user.getID())
                                                                .stream()
                                                                .filter(g -> g.getType() == HDUsersAndGroups.RESOURCE)
                                                                .map(UserGroupInfo::getID)
                                                                .collect(Collectors.toSet());
                GUID resId = ticket.getValue(Tickets.FIELD_RESOURCE_GUID);
                if (resId == null) {
                    // does not fulfill condition if it has no resource at all
                    return false;
                }
                HelpDeskUserGroupManager ugm = HelpDeskUserGroupManager.getInstance();
                // The ticket's resource must still be known to the group manager; a resource GUID
                // that cannot be resolved does not match.
                UserGroupInfo resInfo = ugm.getGroup(resId);
                if (resInfo == null) {
                    return false;
                }
                if (!resourceIds.contains(resInfo.getID())) {
                    return false;
                }
                if ("FilterTypeResource".equals(filterType)) {
                    return true;
                }
            } else if (noresource) {
                GUID resId = ticket.getValue(Tickets.FIELD_RESOURCE_GUID);
                return resId == null;
            }

            if (filterType == null) {
                HDLogger.error("filter type is null which is not supported => will not trigger");
                HDLogger.debug("when checking for ticket "+ ticket.getID() + " - is the problem the second filter? " + (isSecondFilter ? "yes" : "no"));
                return false;
            }
            
            // Cases that end in break have passed their test and reach the final return true.
            // Cases that return decide the result themselves.
            switch (filterType) {
                case "FilterTypeCategory":
                     // The ticket's category path stays "" when it has no category or the category
                     // cannot be found, so only the subcategory prefix test can still apply, and
                     // it fails.
                     Integer ticketCategoryKey = ticket.getCategoryID();
                     String ticketCategory = "";
                     if (ticketCategoryKey != null) {
                         CategoryVO categoryVO = CategoryManager.getInstance().get(ticketCategoryKey);
                         if (categoryVO != null) {
                             ticketCategory = categoryVO.getPath();
                         }
                     }
                    // The configured category is resolved to its path at check time, so renaming
                    // or moving a category changes which tickets match.
                    Integer catId = Integer.valueOf(categoryId);
                    CategoryVO categoryVO = CategoryManager.getInstance().get(catId);
                    if (categoryVO == null) {
                        return false;
                    }
                    // Without subcategories only an exact path match passes; with subcategories an
                    // exact match passes too and descendants are tested next.
                    if (!includeSubCategories && !categoryVO.getPath().equals(ticketCategory)) {
                        return false;
                    }
                    if (categoryVO.getPath().equals(ticketCategory)) {
                        return true;
                    }
                    String categoryPath = categoryVO.getPath();
                    // Adds the separator before the prefix test. For filter path "Hardware",
                    // ticket path "Hardware\Printer" matches the prefix "Hardware\", but
                    // "HardwareOld" does not, as it would with a bare "Hardware" prefix.
                    if (!categoryPath.endsWith("\\")) {
                        categoryPath = categoryPath + "\\";
                    }
                    if (!ticketCategory.startsWith(categoryPath)) {
                        return false;
                    }
                    break;

                case "FilterTypeInquiryText":
                    try {
                        // Reads the ticket's first step text. The read can throw
                        // AccessDeniedException, which is logged and treated as no match.
                        ReaStepTextVO inquiryTextVO = TicketManager.getReader().getReaStepText(ticket.getInitialReaStepID());
                        if (inquiryTextVO == null) {
                            // With no stored inquiry text, only a blank search text matches.
                            return this.inquiryText.isBlank();
                        }
                        // HTML content is turned into plain text first so markup does not take
                        // part in the match. The search is a case-insensitive substring test, so
                        // an empty search text matches any inquiry.
                        String text = inquiryTextVO.hasHtmlContent() ? TicketTextFunctions.convertToPlainText(inquiryTextVO.getText()) : inquiryTextVO.getText();
                        if (!text.toLowerCase().contains(this.inquiryText.toLowerCase())) {
                            return false;
                        }
                    } catch (AccessDeniedException e) {
                        HDLogger.warn("Access denied when reading inquiry text for ticket " + ticket.getID() + ": " + e.getMessage());
                        return false;
                    }
                    break;

                case "FilterTypeActionStepText":
                    // The text comes from the outer check, where null is already replaced by "";
                    // the search is case-insensitive, for example "Printer" matches "the printer
                    // is down".
                    if (actionStepTextPlain == null) {
                        return false;
                    }
                    return actionStepTextPlain.toLowerCase().contains(this.actionStepText.toLowerCase());

                case "FilterTypeResource":
                    // A null resId means the resource marker flags were used or no resource id was
                    // set; neither matches here.
                    if (this.resId == null) {
                        return false;
                    }
                    if (!this.resId.equals(ticket.getResourceID())) {
                        if (includeSubResources) {
                            // Only runs when the ticket's resource differs from the selected one,
                            // so it tests ancestors, starting with the parent.
                            GUID currentGUID = ticket.getResourceID();
                            if (currentGUID == null) {
                                return false;
                            }
                            // Walks up the parent chain. For a ticket in resource C whose parent
                            // is B, whose parent is A, a filter on A tests B and then A and
                            // returns true. If the root is reached without a match, the result is
                            // false.
                            UserGroupInfo r = HDUsersAndGroups.getResource(HDUsersAndGroups.getResourceId(currentGUID));
                            // we go from child to parent in the chain
                            while (r.getParentID() != null) {
                                if (this.resId.equals(r.getParentID())) {
                                    return true;
                                }
                                r = HDUsersAndGroups.getResource(HDUsersAndGroups.getResourceId(r.getParentID()));
                            }
                        }
                        return false;
                    }
                    break;

                case "FilterTypeCustomerLocation":
                    GUID owner = ticket.getOwnerID();
                    // -1 is the constructor's value for no selected location, and tickets without
                    // an owner cannot have one.
                    if (owner == null || this.locationId == -1) {
                        return false;
                    }
                    UserAccount userAccount = UserManager.getRecoveryEnabledInstance().getUserAccount(owner);
                    // Compares the owner's location field with equals on Integer, so an owner with
                    // no location value never matches.
                    Integer loc = userAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
                    if (!this.locationId.equals(loc)) {
                        return false;
                    }
                    break;

                case "FilterTypeOwnerField":
                    // Picks the first user field with the configured key and a non-blank label,
                    // lowest priority first. Fields with blank labels are skipped even when their
                    // key matches.
                    List<FieldDefinition> fieldDefinitionsRaw = DynamicExtensionManager.getInstance().get(FieldDefinition.class);
                    FieldDefinition field = fieldDefinitionsRaw.stream()
                                                               .sorted(Comparator.comparingInt(FieldDefinition::getPriority))
                                                               .filter(f -> f instanceof UserFieldDefinition
                                                                            && f.getFieldKey() != null
                                                                            && f.getLabel() != null
                                                                            && !f.getLabel().isBlank()
                                                                            && f.getFieldKey().equals(this.ownerFieldKey))
                                                               .findFirst()
                                                               .orElse(null);
                    GUID ownerID = ticket.getOwnerID();
                    if (ownerID == null || field == null) {
                        return false;
                    }
                    UserAccount ownerAccount = UserManager.getInstance().getUserAccount(ownerID);
                    FieldValue fieldValue = ((UserFieldDefinition)field).getFieldValue(ownerAccount);
                    if (fieldValue == null || fieldValue.getValue() == null) {
                        return false;
                    }
                    // Date and date-time owner fields are tested against ownerDateValue as a
                    // window from now into the future, not with text search. An unknown or blank
                    // period code throws IllegalArgumentException, which is logged and treated as
                    // no match.
                    if ("fieldtype_date".equals(field.getDisplayType())
                        || "fieldtype_date_time".equals(field.getDisplayType())) {
                        try {
                            return isWithinNextDatePeriod(Long.valueOf(fieldValue.getValue()), this.ownerDateValue);
                        } catch (IllegalArgumentException e) {
                            HDLogger.error("invalid date period: " + this.ownerDateValue);
                            return false;
                        }
                    }
                    // Other field types are rendered with the renderer registered under the
                    // display type name, then searched case-insensitively for ownerValue; a
                    // missing renderer yields null and no match.
                    String v = getStringRendererForFieldValue(field.getDisplayType(), fieldValue);
                    return v != null && v.toLowerCase().contains(this.ownerValue.toLowerCase());

                case "FilterTypeProcessFilter":
                    // Without the ticket process plugin, every process condition fails, including
                    // "ProcessFilter.none".
                    if (!ServerPluginManager.getInstance().isPluginLoaded("ticketprocess")) {
                        return false;
                    }
                    TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket(ticket);
                    switch (this.processFilterType) {
                        case "ProcessFilter.anyprocess":
                            return processOfTicket != null;
                        case "ProcessFilter.none":
                            return processOfTicket == null;
                        case "ProcessFilter.specific":
                            // An empty activity id means any activity of the selected process
                            // matches; otherwise both the process GUID and the current activity
                            // GUID must be equal.
                            if ("".equals(this.specificActivityId)) {
                                // check only if the ticket is running the selected process regardless of activity
                                return processOfTicket != null && processOfTicket.getId().equals(GUID.valueOf(this.specificProcessId));
                            }
                            Activity activityOfTicket = TicketProcessManager.getActivityOfTicket(ticket);
                            return processOfTicket != null
                                    && processOfTicket.getId().equals(GUID.valueOf(this.specificProcessId))
                                    && activityOfTicket != null
                                    && activityOfTicket.getId().equals(GUID.valueOf(this.specificActivityId));
                        default:
                            HDLogger.error("unexpected process filter type: " + this.processFilterType);
                            return false;
                    }

                case "FilterTypeLastModified":
                    // A missing last-changed time or a blank period never matches.
                    Long lastChanged = ticket.getAttribute(Tickets.ATTRIBUTE_LAST_CHANGED);
                    if (lastChanged == null || this.lastModifiedWeeks == null || this.lastModifiedWeeks.isBlank()) {
                        return false;
                    }
                    // The mode is read from the raw map with the prefix of the condition being
                    // checked; it defaults to "within", and any mode other than "within" or
                    // "before" never matches.
                    String mode = properties.getOrDefault((isSecondFilter ? "Second." : "") + "LastModifiedDateMode", "within");
                    if ("within".equals(mode)) {
                        try {
                            // "within" includes both ends. With period "2", a change exactly two
                            // weeks ago or exactly now matches, and a change three weeks ago does
                            // not.
                            return isWithinLastDatePeriod(lastChanged, this.lastModifiedWeeks);
                        } catch (IllegalArgumentException e) {
                            HDLogger.error("invalid date period: " + this.lastModifiedWeeks);
                            return false;
                        }
                    } else if ("before".equals(mode)) {
                        // "before" is strictly older than the period start. With period "2", only
                        // changes made more than two weeks before now match.
                        ZonedDateTime now = ZonedDateTime.now();
                        ZonedDateTime periodAgo = calculatePeriodAgo(now, this.lastModifiedWeeks);
                        ZonedDateTime targetTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastChanged), ZoneId.systemDefault());
                        return targetTime.isBefore(periodAgo);
                    }
                    return false;

                case "FilterTypeCreated":
                    // Uses the inquiry date attribute as the creation time, with the same within
                    // and before rules as the last-modified case.
                    Long created = ticket.getAttribute(Tickets.ATTRIBUTE_INQUIRY_DATE);
                    if (created == null || this.createdWeeks == null || this.createdWeeks.isBlank()) {
                        return false;
                    }
                    String createdMode = properties.getOrDefault((isSecondFilter ? "Second." : "") + "CreatedDateMode", "within");
                    if ("within".equals(createdMode)) {
                        try {
                            return isWithinLastDatePeriod(created, this.createdWeeks);
                        } catch (IllegalArgumentException e) {
                            HDLogger.error("invalid date period: " + this.createdWeeks);
                            return false;
                        }
                    } else if ("before".equals(createdMode)) {
                        ZonedDateTime now = ZonedDateTime.now();
                        ZonedDateTime periodAgo = calculatePeriodAgo(now, this.createdWeeks);
                        ZonedDateTime targetTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(created), ZoneId.systemDefault());
                        return targetTime.isBefore(periodAgo);
                    }
                    return false;

                case "FilterTypeReadStatus":
                    GUID ownerId = ticket.getOwnerID();
                    // A null user or a ticket without an owner makes the supporter read state
                    // apply.
                    boolean currentUserIsOwner = (ownerId != null) && (user != null) && ownerId.equals(user.getID());
                    if (currentUserIsOwner) {
                        // an owner with supporter access to the ticket gets the supporter read status
                        TicketPermissionChecker checker = TicketManager.getTicketPermissionChecker();
                        TicketPermissionContext ticketPermissionInfo = checker.getTicketPermissionInfo(ticket.getID());
                        if (ticketPermissionInfo != null && ticketPermissionInfo.hasSupporterAccessToTicket()) {
                            currentUserIsOwner = false;
                        }
                    }
                    // End users and supporters have separate unread flags; the one chosen above
                    // decides.
                    boolean isUnread = (currentUserIsOwner) ? ticket.isUnreadForEnduser() : ticket.isUnreadForSupporter();
                    if ("unread".equals(this.readStatusValue)) {
                        return isUnread;
                    }
                    if ("read".equals(this.readStatusValue))
                        return !isUnread;
                    return false;

                case "FilterTypeTicketChannel":
                    return TicketChannelFilterSupport.matches(ticket, this.ticketChannel);

                // Matches every ticket; the outer check also returns true right away when the
                // first condition has this type.
                case "FilterTypeNone":
                    return true;

                default: {
                    // Any other filter type is taken as a custom ticket field key; the first
                    // definition with that key, lowest priority first, decides the result, and no
                    // matching definition means false.
                    List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
                    Collections.sort(fieldDefs, Comparator.comparingInt(TicketFieldDefinition::getPriority));
                    boolean foundField = false;
                    for (TicketFieldDefinition d : fieldDefs) {
                        if (d.getFieldKey().equals(this.filterType)) {
                            foundField = true;
                            
                            // ticketValue is the field's string form, with Booleans as "true" or
                            // "false" and null values as ""; the text, time and fallback tests use
                            // it.
                            TicketField<Object> ticketField = Tickets.getFieldByKey(d.getFieldKey());
                            Object value = ticket.getValue(ticketField);
                            String ticketValue = "";
                            if (value != null) {
                                if (value instanceof Boolean) {
                                    ticketValue = value.toString();
                                } else {
                                    ticketValue = ticketField.valueToString(value);
                                    if (ticketValue == null) {
                                        ticketValue = "";
                                    }
                                }
                            }
                            
                            // Each condition stores its dynamic value in dynamicValue or
                            // dynamicValue2 depending on whether it was parsed as first or second,
                            // so isSecondFilter must match how this condition was built.
                            String toCheck = isSecondFilter ? this.dynamicValue2 : this.dynamicValue;
                            String dynamicOp = isSecondFilter ? this.dynamicOperator2 : this.dynamicOperator;
                            String displayType = d.getEditDefinition().getDisplayType();
                            if (displayType.equals("textarea") || displayType.equals("textinput")) {
                                // Text fields match on a case-insensitive substring, so an empty
                                // compare value matches every ticket, even one with no value.
                                return toCheck != null && ticketValue.toLowerCase().contains(toCheck.toLowerCase());
                            } else if (displayType.equals("integer")) {
                                // Integer fields go through matchesIntegerOperator; the raw value
                                // must be an Integer or null for this cast.
                                return matchesIntegerOperator((Integer) value, toCheck, dynamicOp);
                            } else if (displayType.equals("double") || displayType.equals("currency")) {
                                // Both "" and "null" as the compare value mean empty, so "equal"
                                // then matches tickets whose value is empty or "null".
                                if (toCheck != null && (toCheck.equals("") || toCheck.equals("null")))
                                    toCheck = null;
                                Double dValue = value == null || value.equals("") || value.equals("null") ? null : Double.valueOf("" + value);
                                switch (dynamicOp) {
                                    case "numberprebox.equal":
                                        // Uses Double.compare, so a value of 2.5 equals the filter
                                        // "2.50". Greater and less than need both sides present,
                                        // while not equal is true when exactly one side is empty
                                        // or both differ.
                                        return ((dValue != null && toCheck != null && Double.compare(dValue, Double.valueOf(toCheck)) == 0)
                                                || (dValue == null && toCheck == null));
                                    case "numberprebox.greater":
                                        return (dValue != null && toCheck != null && dValue > Double
                                                                                                     .valueOf(toCheck));
                                    case "numberprebox.lessthan":
                                        return (dValue != null && toCheck != null && dValue < Double
                                                                                                     .valueOf(toCheck));
                                    case "numberprebox.notequal":
                                        return ((dValue == null && toCheck != null) || (dValue != null && toCheck == null)
                                                || (dValue != null && toCheck != null
                                                    && Double.compare(dValue, Double.valueOf(toCheck)) != 0));
                                    default:
                                        return false;
                                }
                            } else if (displayType.equals("datevalue") || displayType.equals("dateonlyvalue")) {
                                try {
                                    // Dates are stored in milliseconds and match when they fall
                                    // between now and now plus the period; an unknown period code
                                    // is logged and does not match.
                                    return value != null && toCheck != null
                                           && isWithinNextDatePeriod(Long.valueOf("" + value), toCheck);
                                } catch (IllegalArgumentException e) {
                                    HDLogger.error("invalid date period: " + toCheck);
                                    return false;
                                }
                            } else if (displayType.equals("timeonlyvalue")) {
                                // The compare value holds milliseconds; FieldTypeTime turns it
                                // into the same time string format that the ticket field produces,
                                // and the two strings must be equal.
                                return toCheck != null && FieldTypeTime.fromMillisSince1970(Long.valueOf(toCheck)).equals(ticketValue);
                            } else if (displayType.equals("select") || displayType.equals("selecteditable")
                                       || displayType.equals("selectmulti") || displayType.equals("itilselect")) {
                                // Select values compare the raw value's string form exactly; a
                                // null compare value matches only an empty or null field.
                                return ((toCheck != null && toCheck.equals(String.valueOf(value)))
                                        || (toCheck == null && (value == null || value.toString().isEmpty())));
                            } else if (displayType.equals("rating")) {
                                // Ratings are parsed from their string form and then compared like
                                // integers with the configured operator.
                                Integer ratingValue = value == null ? null : Integer.valueOf(String.valueOf(value));
                                return matchesIntegerOperator(ratingValue, toCheck, dynamicOp);
                            }

                            if (displayType.equals("ticketowner")) {
                                // An empty compare value for an owner field matches only tickets
                                // without an owner.
                                if (toCheck == null || toCheck.isEmpty()) {
                                    return value == null;
                                }
                                return value != null && toCheck.equals(String.valueOf(value));
                            }

                            // Any other display type falls back to a case-insensitive comparison
                            // of the whole string.
                            return toCheck != null && toCheck.equalsIgnoreCase(ticketValue);
                        }
                    }
                    if (!foundField) {
                        return false;
                    }
                }
            }
            // Reached only by cases that ended in break, meaning the category, inquiry text,
            // resource, location or custom-field test passed.
            return true;
        }
        
        /**
         * True when the time lies strictly between now and now plus the period, or equals now.
         * With period "1" a time three days ahead matches, while a past time or one eight days
         * ahead does not.
         */
        private static boolean isWithinNextDatePeriod(long timestampMillis, String datePeriod) {
            ZonedDateTime now = ZonedDateTime.now();
            ZonedDateTime targetTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestampMillis), ZoneId.systemDefault());
            ZonedDateTime periodFromNow = calculatePeriodFromNow(now, datePeriod);
            return (targetTime.isBefore(periodFromNow) && targetTime.isAfter(now)) || targetTime.isEqual(now);
        }
        
        /**
         * Both ends are inclusive. With period "1month", any time from one calendar month ago up
         * to now matches, while future times do not.
         */
        private static boolean isWithinLastDatePeriod(long timestampMillis, String datePeriod) {
            ZonedDateTime now = ZonedDateTime.now();
            ZonedDateTime targetTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestampMillis), ZoneId.systemDefault());
            ZonedDateTime periodAgo = calculatePeriodAgo(now, datePeriod);
            return (targetTime.isAfter(periodAgo) || targetTime.isEqual(periodAgo))
                    && (targetTime.isBefore(now) || targetTime.isEqual(now));
        }
        
        /**
         * Accepts "1" to "8" as weeks, plus "1month", "3months", "6months", "1year" and "3years".
         * Anything else, blank or null throws IllegalArgumentException, which callers catch and
         * log.
         */
        private static ZonedDateTime calculatePeriodFromNow(ZonedDateTime now, String datePeriod) {
            if (datePeriod == null || datePeriod.isBlank()) {
                throw new IllegalArgumentException("invalid date period");
            }
            switch (datePeriod) {
                case "1":
                    return now.plusWeeks(1);
                case "2":
                    return now.plusWeeks(2);
                case "3":
                    return now.plusWeeks(3);
                case "4":
                    return now.plusWeeks(4);
                case "5":
                    return now.plusWeeks(5);
                case "6":
                    return now.plusWeeks(6);
                case "7":
                    return now.plusWeeks(7);
                case "8":
                    return now.plusWeeks(8);
                case "1month":
                    return now.plusMonths(1);
                case "3months":
                    return now.plusMonths(3);
                case "6months":
                    return now.plusMonths(6);
                case "1year":
                    return now.plusYears(1);
                case "3years":
                    return now.plusYears(3);
                default:
                    throw new IllegalArgumentException("invalid date period");
            }
        }

        /**
         * Returns the stored tpmInstance when set, otherwise the single TicketProcessManager
         * instance registered with the plugin manager.
         */
        private static TicketProcessManager getTPMInstance() {
            if (tpmInstance != null) {
                return tpmInstance;
            } else {
                return ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
            }
        }

        /**
         * Finds the renderer registered under the display type name. A lookup failure that raises
         * IllegalStateException is logged and returns null, which the owner field test treats as
         * no match.
         */
        private static String getStringRendererForFieldValue(String type, FieldValue value) {
            TakeoutDataRenderer renderer = null;

            try {
                renderer = ServerPluginManager.getInstance().getSingleInstanceByName(TakeoutDataRenderer.class, type, true);
            } catch (IllegalStateException e) {
                UsersAndGroups.LOGGER.error(e);
                return null;
            }

            return renderer.render(value);
        }

        /**
         * Fills the map with each entry id and its display path, joining parent and child names
         * with a backslash. For parent "A" with child "B", the map gets "A" and "A\B", in the same
         * form as the category paths.
         */
        private void addRecursiveChildren(ArrayList<Entry> data, Map<Integer, String> to, String parentPrefix) {
            data.forEach(e -> {
                to.put(e.getId(), parentPrefix + e.getDisplayName());
                addRecursiveChildren(e.getChildren(), to, parentPrefix + e.getDisplayName() + "\\");
            });
        }
    }
    
    /**
     * Always present; it is built from the unprefixed keys.
     */
    private TicketFilterCondition first;
    /**
     * "SecondFilterNone" when the key is missing. "SecondFilterAnd" requires both conditions, and
     * any other value ORs them.
     */
    private String andOrNoneProp;
    /**
     * Null unless the combine setting asks for a second condition.
     */
    private TicketFilterCondition second;
    
    /**
     * read all relevant properties from a task entry
     */
    public TicketFilterChecker(Map<String, String> properties) {
        // Parsing also loads field definitions and resolves resource ids, so building a checker
        // costs more than a single check; reuse one per task.
        this.first = new TicketFilterCondition(true, properties);
        this.andOrNoneProp = properties.getOrDefault("SecondFilterAndOrNone", "SecondFilterNone");
        if (!andOrNoneProp.equals("SecondFilterNone")) {
            this.second = new TicketFilterCondition(false, properties);
        }
    }
    
    /**
     * check whether the ticket matches properties (this method does not check against an action step text)
     */
    public boolean check(ServerValuesConnector svc, TicketVO ticket, UserAccount user) {
        // The empty action step text means a first or second action step text condition matches
        // only when its own search text is empty.
        return check(svc, ticket, user, "");
    }

    /**
     * check whether the ticket matches properties and - if applicable - the action step text
     */
    public boolean check(ServerValuesConnector svc, TicketVO ticket, UserAccount user, ReaStepTextVO actionStepText) {
        // A null step text counts as empty, and its HTML flag decides whether markup is removed
        // before matching.
        String text = actionStepText == null ? "" : actionStepText.getText();
        return check(svc, ticket, user, text, actionStepText != null && actionStepText.hasHtmlContent());
    }

    /**
    * check whether the ticket matches properties and - if applicable - the action step text
    */
    public boolean check(ServerValuesConnector svc, TicketVO ticket, UserAccount user, String actionStepText, boolean actionStepTextIsHtml) {
        // The plain text conversion is done once here and shared by both conditions.
        String actionStepTextPlain = toPlainActionStepText(actionStepText, actionStepTextIsHtml);
        return check(svc, ticket, user, actionStepTextPlain);
    }

    /**
    * check whether the ticket matches properties and - if applicable - the action step text
    */
    public boolean check(ServerValuesConnector svc, TicketVO ticket, UserAccount user, String actionStepTextPlain) {
        // Turns null into "" so the action step text condition treats a missing text as empty
        // instead of failing.
        if (actionStepTextPlain == null) {
            actionStepTextPlain = "";
        }
        // The first condition is always evaluated, even when its type is FilterTypeNone and the
        // result is then true anyway.
        boolean firstCheck = this.first.check(svc, ticket, user, false, actionStepTextPlain);
        // A FilterTypeNone first condition matches every ticket and skips the second condition
        // entirely.
        if ("FilterTypeNone".equals(this.first.filterType)) {
            return true;
        } else if (this.second != null && !"SecondFilterNone".equals(this.andOrNoneProp)) {
            // The second condition reads its "Second." mode keys and dynamic values because
            // isSecondFilter is true.
            boolean secondCheck = this.second.check(svc, ticket, user, true, actionStepTextPlain);
            if (this.andOrNoneProp.equals("SecondFilterAnd")) {
                return firstCheck && secondCheck;
            } else {
                // Every setting other than "SecondFilterAnd" and "SecondFilterNone" combines with
                // OR.
                return firstCheck || secondCheck;
            }
        }
        return firstCheck;
    }

    /**
     * Converts HTML text to plain text only when flagged, and returns "" for null so later
     * contains calls have a value.
     */
    private static String toPlainActionStepText(String actionStepText, boolean actionStepTextIsHtml) {
        if (actionStepText == null) {
            return "";
        }
        return actionStepTextIsHtml ? TicketTextFunctions.convertToPlainText(actionStepText) : actionStepText;
    }

    /**
     * Empty or "null" compare values become null. "equal" is true when both values are equal or
     * both missing; "greater" and "lessthan" need both. For example, value 5 with filter "3" and
     * "numberprebox.greater" is true, and value null with filter "" under "equal" is also true.
     */
    private static boolean matchesIntegerOperator(Integer intValue, String toCheck, String dynamicOp) {
        Integer compareValue = parseIntegerFilterValue(toCheck);
        // A missing operator defaults to equality, matching the constructor's default for the
        // ".prebox" key.
        String operator = dynamicOp == null ? "numberprebox.equal" : dynamicOp;
        switch (operator) {
            case "numberprebox.equal":
                return ((intValue != null && compareValue != null && Integer.compare(intValue, compareValue) == 0)
                        || (intValue == null && compareValue == null));
            case "numberprebox.greater":
                return (intValue != null && compareValue != null && intValue > compareValue);
            case "numberprebox.lessthan":
                return (intValue != null && compareValue != null && intValue < compareValue);
            case "numberprebox.notequal":
                return (intValue == null && compareValue != null) || (intValue != null && compareValue == null)
                        || (intValue != null && compareValue != null && Integer.compare(intValue, compareValue) != 0);
            default:
                return false;
        }
    }

    /**
     * A non-numeric value that is not "", "null" or null makes Integer.valueOf throw
     * NumberFormatException.
     */
    private static Integer parseIntegerFilterValue(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return null;
        }
        return Integer.valueOf(value);
    }

    /**
     * The mirror of calculatePeriodFromNow, using the same codes. It is public and static, so it
     * can be called without a checker; months and years follow calendar rules of java.time, not a
     * fixed number of days.
     */
    public static ZonedDateTime calculatePeriodAgo(ZonedDateTime now, String datePeriod) {
        if (datePeriod == null || datePeriod.isBlank()) {
            throw new IllegalArgumentException("invalid date period");
        }
        switch (datePeriod) {
            case "1":
                return now.minusWeeks(1);
            case "2":
                return now.minusWeeks(2);
            case "3":
                return now.minusWeeks(3);
            case "4":
                return now.minusWeeks(4);
            case "5":
                return now.minusWeeks(5);
            case "6":
                return now.minusWeeks(6);
            case "7":
                return now.minusWeeks(7);
            case "8":
                return now.minusWeeks(8);
            case "1month":
                return now.minusMonths(1);
            case "3months":
                return now.minusMonths(3);
            case "6months":
                return now.minusMonths(6);
            case "1year":
                return now.minusYears(1);
            case "3years":
                return now.minusYears(3);
            default:
                throw new IllegalArgumentException("invalid date period");
        }
    }
    
}
