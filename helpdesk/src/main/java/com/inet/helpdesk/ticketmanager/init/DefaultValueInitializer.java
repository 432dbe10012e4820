/*
 * Makes sure that every configured default value for a ticket or user field refers to an existing
 * record, and runs each time a database connection is created. Priority, category, ITIL,
 * classification, location, user class and resource are handled in turn: each is looked up by its
 * configured default id, and a placeholder record is added under that id only when the lookup
 * returns null, so repeated calls add nothing new. A resource is created as a user group, and the
 * resource field's default setting is then rewritten to the new group's GUID. The first
 * SQLException stops the remaining steps.
 */
package com.inet.helpdesk.ticketmanager.init;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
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
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

/**
 * helper to initialize the default values
 *
 */
public class DefaultValueInitializer implements ConnectionCreationListener
{
    @Override
    public void connectionCreated()
    {
        try
        {
            // A null default means the field has no configured default, so the check is skipped
            // and nothing is created for it.
            Integer defaultValue = Tickets.FIELD_PRIORITY_ID.getDefaultValue();
            if (defaultValue != null)
            {
                PriorityManager pm = PriorityManager.getInstance();
                // The placeholder is added only when no record exists under the configured id,
                // which keeps an existing record and its settings untouched.
                if (pm.get(defaultValue) == null)
                {
                    pm.add(new PriorityVO(defaultValue, "Default Priority"));
                }
            }

            // The same pattern as for the priority follows for category, ITIL, classification,
            // location and user class, each using its own manager and a fixed placeholder name.
            defaultValue = Tickets.FIELD_CATEGORY_ID.getDefaultValue();
            if (defaultValue != null)
            {
                CategoryManager pm = CategoryManager.getInstance();
                if (pm.get(defaultValue) == null)
                {
                    pm.add(new CategoryVO(defaultValue, "Default Category", 0, 0, true, false, null));
                }
            }

            defaultValue = Tickets.FIELD_ITIL_ID.getDefaultValue();
            if (defaultValue != null)
            {
                ItilManager pm = ItilManager.getInstance();
                if (pm.get(defaultValue) == null)
                {
                    pm.add(new ItilVO(defaultValue, "Default ITIL", null, false, false, false, 0, "Created as default value", 0, null, null));
                }
            }

            defaultValue = Tickets.FIELD_CLASSIFICATION_ID.getDefaultValue();
            if (defaultValue != null)
            {
                ClassificationManager pm = ClassificationManager.getInstance();
                if (pm.get(defaultValue) == null)
                {
                    pm.add(new ClassificationVO(defaultValue, "Default classification", "Created as default value", null));
                }
            }

            // Location and user class defaults come from the user fields, unlike the ticket fields
            // above.
            defaultValue = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
            if (defaultValue != null)
            {
                LocationManager pm = LocationManager.getInstance();
                if (pm.get(defaultValue) == null)
                {
                    pm.add(new LocationVO(defaultValue, "Default location", "Created as default value", null, null, 0, false));
                }
            }

            defaultValue = HDUsersAndGroups.FIELD_CLASS_ID.getDefaultValue();
            if (defaultValue != null)
            {
                UserClassManager pm = UserClassManager.getInstance();
                if (pm.get(defaultValue) == null)
                {
                    pm.add(new UserClassVO(defaultValue, "Default userclass", 0, 0, false));
                }
            }

            // The resource default is a GUID rather than an integer id, and its lookup goes
            // through the user group manager.
            GUID defaultRess = Tickets.FIELD_RESOURCE_GUID.getDefaultValue();
            if (defaultRess != null)
            {
                UserGroupManager pm = UserGroupManager.getInstance();
                if (pm.getGroup(defaultRess) == null)
                {
                    MutableUserGroupData groupData = new MutableUserGroupData();
                    // The placeholder resource gets working hours only on Monday, from 00:00 to
                    // 10:00. The Map.of result is copied into a HashMap, giving a mutable map
                    // rather than the immutable one Map.of returns.
                    ResourceFieldWorkingHours.WorkingHours workingHours =
                            new ResourceFieldWorkingHours.WorkingHours(new HashMap<>(Map.of(DayOfWeek.MONDAY, new ResourceFieldWorkingHours.HourRange(LocalTime.of(0, 0), LocalTime.of(10, 0)))));
                    groupData.put(HDUsersAndGroups.RES_FIELD_WORKING_HOURS, workingHours);
                    // createGroup returns the GUID of the new group, and the steps below store
                    // that GUID as the field's default.
                    GUID guid = pm.createGroup("Default resource", HDUsersAndGroups.RESOURCE, groupData);
                    TicketFieldSettingsManager manager = TicketFieldSettingsManager.getInstance();
                    GenericFieldSetting setting = manager.getSetting(Tickets.FIELD_RESOURCE_GUID.getKey());
                    // The current setting is read as a string map so that only the default
                    // selection entry is replaced and the other entries are written back
                    // unchanged.
                    Map<String, String> map = setting.toMap(manager);
                    // The default is stored as JSON of a LocalizedKey that pairs the GUID string
                    // with the display name "Default resource".
                    map.put("fieldsettingsDefaultValueSelect", new Json().toJson(new LocalizedKey(guid.toString(), "Default resource")));
                    manager.updateSetting(Tickets.FIELD_RESOURCE_GUID.getKey(), map);
                }
            }
        }
        catch (SQLException e)
        {
            // connectionCreated declares no checked exceptions, so the SQLException is wrapped in
            // an unchecked one. Any later fields are left unchecked.
            throw new IllegalStateException(e);
        }
    }
}
