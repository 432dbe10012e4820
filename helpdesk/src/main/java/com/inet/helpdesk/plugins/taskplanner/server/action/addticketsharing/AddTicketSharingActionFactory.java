/*
 * Builds the task planner configuration for granting extra read or write access on tickets.
 * getInformation lays out three fields: ticket IDs, a read/write select and a user-and-group
 * receiver field whose value is JSON. validate requires ticket IDs and receiver JSON that parses
 * with at least one user or group. getSummary renders the chosen receivers as counts or names
 * depending on the viewer's permissions, and createInstanceFrom copies the three raw properties
 * into an AddTicketSharingAction. The action is offered only to logged-in supporters.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action.addticketsharing;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the AddTicketSharingAction.
 * Provides the UI for adding additional ticket access permissions (read or write) for users or groups.
 */
public class AddTicketSharingActionFactory extends ResultActionFactory<AddTicketSharingAction> {

    /** Extension name used by the plugin framework. */
    public static final String EXTENSION_NAME = "result.addticketsharing";

    /** Field identifier for access type selection. */
    public static final String PROPERTY_ACCESS_TYPE = "accessType";
    /** Field identifier for receiver selection (JSON string). */
    public static final String PROPERTY_RECEIVER = "ticketSharingReceiver";

    /**
     * Creates a new instance of this factory.
     */
    public AddTicketSharingActionFactory() {
        // The extension name registers the factory, and getInformation reports it back through
        // getExtensionName.
        super(EXTENSION_NAME);
    }

    public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition resultActionDefinition) {
        return Arrays.asList(ResultFlavor.NONE);
    }

    /**
     * Delegates with no definition, so a new action's receiver field starts as the empty JSON
     * object.
     */
    @Override
    public ResultActionInfo getInformation(@Nullable GUID taskID) {
        return getInformation(null, taskID);
    }

    /**
     * Creates information for UI based on an existing definition.
     *
     * @param definition the definition, may be {@code null}
     * @param taskID the task identifier, may be {@code null}
     * @return the information object
     */
    @Override
    public ResultActionInfo getInformation(@Nullable ResultActionDefinition definition, @Nullable GUID taskID) {
        String alias = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Name");
        String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Description");
        URL iconURL = this.getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/ticket_share_32.png");
        String wikiEntry = "taskplanner.action.add-ticket-sharing";

        List<Field> fields = new ArrayList<>();

        // Ticket IDs
        TextField ticketIDs = new TextField("Ticket ID", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketIDLabel"));
        // Enables task-dependent placeholders in the ticket ID field, so IDs can come from job
        // results.
        HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction(taskID, ticketIDs);
        fields.add(ticketIDs);

        // Access Type (read/write)
        List<LocalizedKey> accessTypes = new ArrayList<>();
        accessTypes.add(new LocalizedKey("read", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.ReadAccessLabel")));
        accessTypes.add(new LocalizedKey("write", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.WriteAccessLabel")));
        SelectField accessTypeField = new SelectField(PROPERTY_ACCESS_TYPE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.AccessTypeLabel"), accessTypes);
        // Read access is preselected, so a new definition grants the narrower permission unless
        // the user changes it.
        accessTypeField.setValue("read");
        fields.add(accessTypeField);

        // Receiver selection (custom field)
        UserAndGroupSelectField receiverField = new UserAndGroupSelectField(PROPERTY_RECEIVER);
        // An existing definition's receiver JSON is put back into the field so editing keeps the
        // earlier selection; without one, "{}" is used, which validate rejects because it names no
        // receiver.
        String receiverValue = definition != null ? definition.getProperty(PROPERTY_RECEIVER) : null;
        receiverField.setValue(receiverValue != null ? receiverValue : "{}");
        fields.add(receiverField);

        return new ResultActionInfo(getExtensionName(), alias, description, iconURL, wikiEntry, fields);
    }

    @Override
    protected void validate(@Nonnull ResultActionDefinition definition, @Nullable GUID taskID) throws ValidationException {
        // Problems are collected rather than thrown one by one, so a definition with no ticket IDs
        // and no receivers reports both messages at once.
        List<String> errors = new ArrayList<>();
        String ticketIDs = definition.getProperty("Ticket ID");
        definition.getProperty(PROPERTY_ACCESS_TYPE);
        String receiverJson = definition.getProperty(PROPERTY_RECEIVER);

        // trim() makes a whitespace-only entry count as missing.
        if (ticketIDs == null || ticketIDs.trim().isEmpty()) {
            errors.add(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Error.NoTicketIds"));
        }

        // Validate receiver JSON and that at least one receiver is selected
        try {
            // The receiver JSON is read as a map from "user" and "group" to lists of ID strings,
            // and the two list sizes are added. For example, {"user":["a"],"group":[]} gives count
            // 1 and passes, and "{}" gives 0 and yields NoReceiver. A parse failure yields
            // InvalidReceiver instead of NoReceiver.
            Map<String, List<String>> receivers = (Map<String, List<String>>) (Map) new Json().fromJson(receiverJson, new JsonParameterizedType(HashMap.class, new Type[]{String.class, ArrayList.class}));
            int count = 0;
            if (receivers.get("user") != null) {
                count += receivers.get("user").size();
            }
            if (receivers.get("group") != null) {
                count += receivers.get("group").size();
            }
            if (count == 0) {
                errors.add(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Error.NoReceiver"));
            }
        } catch (JsonException e) {
            errors.add(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Error.InvalidReceiver"));
        }

        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
    }

    @Override
    public SummaryInfo getSummary(@Nonnull ResultActionDefinition definition) {
        List<SummaryEntry> summary = new ArrayList<>();
        String ticketIDs = definition.getProperty("Ticket ID");
        String accessType = definition.getProperty(PROPERTY_ACCESS_TYPE);
        String receiverJson = definition.getProperty(PROPERTY_RECEIVER);

        summary.add(new SummaryEntry(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.TicketIds"), ticketIDs));
        // Any access type other than exactly "read", null included, is shown with the write label.
        summary.add(new SummaryEntry(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.AccessType"), "read".equals(accessType) ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.ReadAccessLabel") : HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.WriteAccessLabel")));

        // Starts as an empty map, so when the JSON is empty or fails to parse (the exception is
        // swallowed), both sets below are empty and the receiver line falls back to the NoReceiver
        // text.
        Map<com.inet.usersandgroups.api.ui.Type, Set<GUID>> receivers = new HashMap<>();
        if (!StringFunctions.isEmpty(receiverJson)) {
            try {
                // Unlike validate, this parse keys the map by the user/group Type enum and reads
                // the IDs as a HashSet of GUIDs, so the receiver JSON must fit both shapes.
                receivers = (Map<com.inet.usersandgroups.api.ui.Type, Set<GUID>>) (Map) new Json().fromJson(receiverJson, new JsonParameterizedType(HashMap.class, new Type[]{com.inet.usersandgroups.api.ui.Type.class, new JsonParameterizedType(HashSet.class, new Type[]{GUID.class})}));
            } catch (JsonException e) {
            }
        }
        StringBuilder sb = new StringBuilder();
        UserManager um = UserManager.getInstance();
        UserGroupManager gm = UserGroupManager.getInstance();
        // A missing key becomes an empty set, so a JSON holding only groups still yields a user
        // count of 0.
        Set<GUID> users = receivers.get(com.inet.usersandgroups.api.ui.Type.user) == null ? new HashSet<>() : receivers.get(com.inet.usersandgroups.api.ui.Type.user);
        Set<GUID> groups = receivers.get(com.inet.usersandgroups.api.ui.Type.group) == null ? new HashSet<>() : receivers.get(com.inet.usersandgroups.api.ui.Type.group);
        // Both counts start at the raw set sizes; the name-resolving branch below lowers them for
        // entries that no longer resolve.
        int UsersCount = users.size();
        int GroupsCount = groups.size();
        String firstUser = "";
        String firstGroup = "";
        // Without the users-and-groups manager plugin or the matching permission, the summary
        // shows only counts. For example, 2 users and 3 groups give UserCount, then And, then
        // GroupCount, and no account or group is looked up.
        if (!ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager") || !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
            if (UsersCount > 0) {
                sb.append(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.UserCount", UsersCount));
            }
            if (GroupsCount > 0) {
                if (UsersCount > 0) {
                    sb.append(" ");
                    sb.append(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.And"));
                    sb.append(" ");
                }
                sb.append(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.GroupCount", GroupsCount));
            }
        } else {
            // Only entries whose account still exists are counted. The first one found gives the
            // name to display, in HashSet iteration order, which is unspecified.
            for (GUID user : users) {
                if (user != null) {
                    UserAccount ua = um.getUserAccount(user);
                    if (ua != null) {
                        if (firstUser.isEmpty()) {
                            firstUser = ua.getDisplayName();
                        }
                    } else {
                        UsersCount--;
                    }
                }
            }
            // Unknown groups and inactive groups are both taken out of the count, and only an
            // active group can supply the displayed name.
            for (GUID group : groups) {
                if (group != null) {
                    UserGroupInfo gi = gm.getGroup(group);
                    if (gi != null && gi.isActive()) {
                        if (firstGroup.isEmpty()) {
                            firstGroup = gi.getDisplayName();
                        }
                    } else {
                        GroupsCount--;
                    }
                }
            }
            // In this branch groups come before users, the reverse of the count-only branch. For
            // example, groups {g1 active, g2 inactive} and users {u1, u2 both present} give
            // GroupsCount 1 and UsersCount 2. The text is then SingleGroup(g1's name), then And,
            // then UserAndMore(first user's name, 1).
            if (GroupsCount > 0) {
                if (GroupsCount == 1) {
                    sb.append(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.SingleGroup", firstGroup));
                } else {
                    sb.append(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.GroupAndMore", firstGroup, GroupsCount - 1));
                }
                if (UsersCount > 0) {
                    sb.append(" ");
                    sb.append(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.And"));
                    sb.append(" ");
                }
            }
            if (UsersCount > 0) {
                if (UsersCount == 1) {
                    sb.append(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.SingleUser", firstUser));
                } else {
                    sb.append(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.UserAndMore", firstUser, UsersCount - 1));
                }
            }
        }
        // If every receiver failed to resolve, or none was given, the receivers line shows the
        // NoReceiver text instead of an empty value.
        if (sb.length() == 0) {
            sb.append(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Error.NoReceiver"));
        }
        summary.add(new SummaryEntry(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddTicketSharingAction.Summary.Receivers"), sb.toString()));

        return new SummaryInfo(summary);
    }

    /**
     * Passes the properties through unparsed; the action itself splits the ticket ID string and
     * parses the receiver JSON when it runs.
     */
    @Override
    protected AddTicketSharingAction createInstanceFrom(ResultActionDefinition definition, GUID taskID) {
        String ticketIDs = definition.getProperty("Ticket ID");
        String accessType = definition.getProperty(PROPERTY_ACCESS_TYPE);
        String receiverJson = definition.getProperty(PROPERTY_RECEIVER);
        return new AddTicketSharingAction(ticketIDs, accessType, receiverJson, taskID);
    }

    /**
     * Requires both a current user and supporter status; a request without a logged-in account
     * gets false.
     */
    public boolean isAvailable() {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        return userAccount != null && HDUsersAndGroups.isSupporter(userAccount);
    }
}
