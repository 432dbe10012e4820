package com.inet.helpdesk.ticketmanager.internal;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.IllegalStateExceptionWithErrorCode;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.ticketmanager.TicketManipulatorInternal;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Date;

import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Manager for creating new default ticket values
 */
public class DefaultValueManagerImpl implements DefaultValuesManager
{

    /**
     * 1 selects the SLA by location and 2 by user class. Any other value means the plain default
     * priority.
     */
    private static ConfigValue<Integer> CONF_PRIO_SELECTION = new ConfigValue<Integer>(HDConfigKeys.DEFAULT_PRIO_SELECTION);

    private static ConfigValue<String> CONF_IDENTIFIER_SELECTION = new ConfigValue<String>(HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION);

    /**
     * @return the requested instance of this singleton object
     */
    public static DefaultValueManagerImpl getInstance()
    {
        // The cast requires that the registered DefaultValuesManager is this class. Any other
        // implementation causes a ClassCastException.
        return (DefaultValueManagerImpl)ServerPluginManager.getInstance().getSingleInstance(DefaultValuesManager.class);
    }

    /**
     * Returns the configured value for the PriorityID in the Settings
     *
     * @return the default priority id
     */
    @Override
    public Integer getPriorityDefault()
    {
        return Tickets.FIELD_PRIORITY_ID.getDefaultValue();
    }

    /**
     * Checks if the default settings for the SLA NumberRange field is set
     *
     * @return true if a settings is set, otherwise false
     */
    @Override
    public boolean hasSlaSettings()
    {
        Integer val = CONF_PRIO_SELECTION.get();
        // Both null and values at or below zero count as no SLA setting.
        return val != null && val > 0;
    }

    /**
     * Returns the configured settings for the default SLA NumberRange
     *
     * @return 1 as location definition, 2 if it is set as userclass definition.
     */
    @Override
    public Integer getSlaSettings()
    {
        return CONF_PRIO_SELECTION.get();
    }

    /**
     * Returns the user field that is configured as source for the ticket identifier, if set.
     *
     * @return the configured identifier field, or null if none is configured
     */
    @Override
    public UserField<Object> getFieldForIdentifierValue()
    {
        String fieldKey = CONF_IDENTIFIER_SELECTION.get();
        // A null or empty key means no identifier field is configured.
        if (StringFunctions.isEmpty(fieldKey))
        {
            return null;
        }
        return UsersAndGroups.getFieldByKey(fieldKey);
    }

    /**
     * Determines the id of the SLA to be used for a ticket dependent of the user's class/location.
     *
     * @param userAccount the user account, may be null
     * @return the priority id to use
     */
    @Override
    public Integer getDefaultPriorityID(UserAccount userAccount)
    {
        // Resolution order: take the SLA priority from the location (setting 1) or the user class
        // (setting 2). If none is found, or that priority is missing or deleted, fall back to the
        // global default. Example: setting 1, location SLA priority 5, priority 5 deleted, so
        // getPriorityDefault() is returned.
        Integer slaPrid = null;
        int slaSettings = 0;
        Integer integer = CONF_PRIO_SELECTION.get();
        if (integer != null)
        {
            slaSettings = integer;
        }
        if (slaSettings == 1)
        {
            // With setting 1 and no user account, the global default is used.
            if (userAccount != null)
            {
                Integer locationID = userAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
                if (locationID != null)
                {
                    LocationVO location = LocationManager.getInstance().get(locationID);
                    if (location != null)
                    {
                        slaPrid = location.getSLA_PriID();
                    }
                }
            }
        }
        else if (slaSettings == 2 && userAccount != null)
        {
            Integer usergroupID = userAccount.getValue(HDUsersAndGroups.FIELD_CLASS_ID);
            if (usergroupID != null)
            {
                UserClassVO userGroup = UserClassManager.getInstance().get(usergroupID);
                if (userGroup != null)
                {
                    slaPrid = userGroup.getSLAID();
                }
            }
        }
        if (slaPrid != null)
        {
            PriorityVO privo = PriorityManager.getInstance().get(slaPrid);
            // Deleted priorities are rejected so that they are never assigned to new tickets.
            if (privo != null
                    && !privo.isDeleted())
            {
                return slaPrid;
            }
        }
        return getPriorityDefault();
    }

    /**
     * Write the default value and needed fields for creating a ticket
     *
     * @param ticketText    the text to be used for the first step
     * @param ticketData    the ticket with the user given info
     * @param ticketOwner   the owner of the ticket
     */
    @Override
    public void setDefaultValuesForNewTicket(ReaStepTextVO ticketText,
                                             MutableTicketData ticketData,
                                             UserAccount ticketOwner)
    {

        // An explicitly given priority is kept. A null owner gets the global default. No default
        // at all is reported as a corrupted setting.
        if (!ticketData.hasValue(Tickets.FIELD_PRIORITY_ID))
        {

            Integer defaultPrio = ticketOwner == null ? getPriorityDefault() : getDefaultPriorityID(ticketOwner);
            if (defaultPrio == null)
            {
                throw new IllegalStateExceptionWithErrorCode(Tickets.MSG.getMsg("error.noDefaultPrioSet"),
                                                             HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_CORRUPTED_SETTING);
            }
            ticketData.put(Tickets.FIELD_PRIORITY_ID, defaultPrio);
        }

        // set the identifier of the ticket
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        // An identifier is derived only when all of these hold: the current user is neither
        // dispatcher nor supporter, an owner exists, no identifier was given, and an identifier
        // field is configured.
        if (!HDUsersAndGroups.isDispatcher(currentUser)
            && ticketOwner != null && !HDUsersAndGroups.isSupporter(currentUser)
            && !ticketData.hasValue(Tickets.FIELD_IDENTIFIER)
            && getFieldForIdentifierValue() != null)
        {
            UserField<Object> field = getFieldForIdentifierValue();
            String identifier = field.getFieldType().asString(ticketOwner.getValue(field));
            // A null or empty string from the field type is not stored.
            if (identifier != null && identifier.length() > 0)
            {
                ticketData.put(Tickets.FIELD_IDENTIFIER, identifier);
            }
        }

        // add resource from category if a resource was selected for a category
        if (!ticketData.hasValue(Tickets.FIELD_RESOURCE_GUID))
        {
            if (CategoryManager.RESOURCE_TAKEOVER_SETTING.get() != CategoryManager.RESOURCE_TAKEOVER.never)
            {
                // add the resource of the category, or when not been set use the resource of the parent category:
                Integer categoryID = ticketData.get(Tickets.FIELD_CATEGORY_ID);
                if (categoryID != null)
                {
                    CategoryVO category;
                    // Walks up the parent chain and stops at the first category whose resource is
                    // active. A category with an inactive resource passes on to its parent. The
                    // walk also ends at a missing category or at a parent id that is null or not
                    // above zero.
                    while (categoryID != null && categoryID > 0)
                    {
                        category = CategoryManager.getInstance().get(categoryID);
                        if (category != null && category.getResourceID() > 0)
                        {
                            UserGroupInfo resourceGroup = HDUsersAndGroups.getResource(category.getResourceID());
                            if (resourceGroup.isActive())
                            {
                                ticketData.put(Tickets.FIELD_RESOURCE_GUID, resourceGroup.getID());
                                break;
                            }
                        }
                        if (category == null)
                        {
                            break;
                        }
                        categoryID = category.getParentCategoryID();
                    }
                }
            }
        }

        // add resource if user class provides an authorization resource:
        if (!ticketData.hasValue(Tickets.FIELD_RESOURCE_GUID) && ticketOwner != null)
        {
            // Fallback used only when the category chain supplied no resource, so the category
            // resource takes precedence over the user class.
            Integer bgrObj = ticketOwner.getValue(HDUsersAndGroups.FIELD_CLASS_ID);
            UserClassVO usergroup = UserClassManager.getInstance().get(bgrObj);
            if (usergroup != null && usergroup.getDefaultAuthorisationResource() > 0)
            {
                UserGroupInfo resourceGroup = HDUsersAndGroups.getResource(usergroup.getDefaultAuthorisationResource());
                if (resourceGroup.isActive())
                {
                    ticketData.put(Tickets.FIELD_RESOURCE_GUID, resourceGroup.getID());
                }
            }
        }

        // calculate a default deadline
        if (!ticketData.hasValue(Tickets.FIELD_DEADLINE)
            && ticketData.containsKey(Tickets.FIELD_RESOURCE_GUID))
        {
            // Runs after the priority and resource steps, because calcDeadline needs both. A
            // missing resource group is only logged and the ticket stays without a deadline.
            GUID resUUID = ticketData.get(Tickets.FIELD_RESOURCE_GUID);
            if (resUUID != null)
            {
                UserGroupInfo res = UserGroupManager.getInstance().getGroup(resUUID);
                if (res == null)
                {
                    HDLogger.error(new IllegalArgumentException("User Group representing resource with ID =\"" + resUUID
                            + "\" could not be found."));
                }
                else
                {
                    int resIntID = res.getValue(HDUsersAndGroups.RES_FIELD_ID);
                    ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
                    Date deadline = rtm.calcDeadline(resIntID, ticketData.get(Tickets.FIELD_PRIORITY_ID));
                    if (deadline != null)
                    {
                        // The deadline is stored as epoch milliseconds.
                        ticketData.put(Tickets.FIELD_DEADLINE, deadline.getTime());
                    }
                }
            }
        }

        // Generic field defaults run after the specific steps. setDefaultValue fills only fields
        // that are still empty, so values set above are kept.
        for (TicketField<?> field : DynamicExtensionManager.getInstance().get(TicketField.class))
        {
            setDefaultValue(ticketData, field);
        }

        // The subject is always written with the result of createSubjectIfMissing, which receives
        // the current subject, the step text and whether that text is HTML.
        String subject = TicketManipulatorInternal.createSubjectIfMissing(ticketData.get(Tickets.FIELD_SUBJECT), ticketText.getText(),
                                                                          ticketText.hasHtmlContent());
        ticketData.put(Tickets.FIELD_SUBJECT, subject);
    }

    /**
     * sets the default value of a field
     *
     * @param ticketData the ticket data to fill
     * @param field the field whose default value is set if it has no value yet
     */
    private <T> void setDefaultValue(MutableTicketData ticketData, TicketField<T> field)
    {
        // A field whose default is null stays empty.
        if (!ticketData.hasValue(field))
        {
            T defaultValue = field.getDefaultValue();
            if (defaultValue != null)
            {
                ticketData.put(field, defaultValue);
            }
        }
    }


}
