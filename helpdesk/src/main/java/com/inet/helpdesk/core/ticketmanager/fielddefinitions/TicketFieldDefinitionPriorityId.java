/*
 * Defines the ticket priority field, backed by the priority manager through the generic-fields
 * base and configurable for default value and mandatory status. Its select edit definition passes
 * the priority as a JSON SelectOption stored under the field key. updateCurrentValue fills in the
 * ticket's priority, or for a new ticket the owner's default priority. getSelectOptions serves
 * filtered pages of all priorities, and updateTicketData parses the chosen ID back into the ticket
 * data. setDefaultValue converts a stored string through the field's type.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Implementation of the ticket field priority.
 */
public class TicketFieldDefinitionPriorityId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
        implements ConfigurableDefaultValue, ConfigurableMandatoryField<Integer>
{
    /**
     * Creates an instance.
     */
    public TicketFieldDefinitionPriorityId(int prio)
    {
        super(Tickets.FIELD_PRIORITY_ID, PriorityManager.getInstance(), prio);
    }

    @Override
    public URL getColumnIcon(Integer iconSize)
    {
        // Chooses an icon by requested size: up to 16 gives the base image, 17 to 32 the @2x
        // image, and anything larger the @3x image. For example, 24 returns the @2x image.
        if (iconSize <= 16)
        {
            return getClass().getResource("/com/inet/helpdesk/images/ticketfield/column_prio_16.png");
        }
        if (iconSize <= 32)
        {
            return getClass().getResource("/com/inet/helpdesk/images/ticketfield/column_prio_16@2x.png");
        }
        return getClass().getResource("/com/inet/helpdesk/images/ticketfield/column_prio_16@3x.png");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new SelectEditDefinition(this)
        {

            @Override
            public void updateTicketData(final MutableTicketData ticketData, final Map<String, String> values)
            {
                String value = values.get(getFieldKey());
                // An empty entry or empty inner value leaves the priority unchanged; unlike the
                // owner field, there is no way to clear it. The inner value is parsed with
                // Integer.valueOf, so non-numeric text throws NumberFormatException.
                if (!StringFunctions.isEmpty(value))
                {
                    SelectOption fromJson = new Json().fromJson(value, SelectOption.class);
                    String valueString = fromJson.getValue();
                    if (!StringFunctions.isEmpty(valueString))
                    {
                        Integer prioId = Integer.valueOf(valueString);
                        if (prioId != null)
                        {
                            ticketData.put(Tickets.FIELD_PRIORITY_ID, prioId);
                        }
                    }
                }
            }

            @Override
            public void updateCurrentValue(final TicketVO ticket, final GUID ownerId, final Map<String, String> values)
            {
                // Starts at 0. An existing ticket supplies its own priority; a new ticket takes
                // the default for the owner's account. If no default is configured, the value
                // stays 0.
                int prioId = 0;
                if (ticket != null)
                {
                    prioId = ticket.getPriorityID();
                }
                else
                {
                    // The defaults manager is fetched as a plugin single instance. A null owner
                    // GUID passes a null account to getDefaultPriorityID.
                    DefaultValuesManager defaultValuesManager = ServerPluginManager.getInstance()
                                                                                   .getSingleInstance(DefaultValuesManager.class);
                    UserAccount ownerAccount = ownerId == null ? null
                                                               : UserManager.getInstance().getUserAccount(ownerId);
                    Integer defaultPriorityID = defaultValuesManager.getDefaultPriorityID(ownerAccount);
                    if (defaultPriorityID != null)
                    {
                        prioId = defaultPriorityID;
                    }
                }
                // The empty option stays when the priority manager has no entry for the ID, such
                // as the starting 0 when no priority 0 exists.
                SelectOption valueO = new SelectOption(null, "");

                PriorityVO priorityVO = PriorityManager.getInstance().get(prioId);
                if (priorityVO != null)
                {
                    valueO = new SelectOption(String.valueOf(prioId), priorityVO.getDisplayValue(),
                                              String.valueOf(priorityVO.getId()));
                }
                values.put(getFieldKey(), new Json().toJson(valueO));
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionPriorityId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionPriorityId.this.getDisplayName();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public SelectOptionResult getSelectOptions(List<TicketVO> ticket, String filter, int chunkSize,
                                                       int currentSize)
            {
                ArrayList<SelectOption> list = new ArrayList<>();
                // Sorts by descending ID (o2 minus o1), so IDs 1, 3, 2 are listed as 3, 2, 1.
                final Comparator<PriorityVO> comparator = new Comparator<PriorityVO>()
                {
                    @Override
                    public int compare(PriorityVO o1, PriorityVO o2)
                    {
                        return o2.getId() - o1.getId();
                    }
                };
                List<PriorityVO> prios = PriorityManager.getInstance().getAll(true);
                prios.sort(comparator);
                for (PriorityVO priorityVO : prios)
                {
                    String priorityDisplayValue = priorityVO.getDisplayValue();
                    // A null display name becomes "" so both the filter and the label can use it.
                    if (priorityDisplayValue == null)
                    {
                        priorityDisplayValue = "";
                    }
                    // Case-insensitive substring match, and a null filter keeps every priority.
                    // For example, the filter "hi" matches "High".
                    if (filter == null || priorityDisplayValue.toLowerCase().contains(filter.toLowerCase()))
                    {
                        list.add(new SelectOption(String.valueOf(priorityVO.getId()), priorityDisplayValue,
                                                  String.valueOf(priorityVO.getId())));
                    }
                }
                // currentSize is the number of options already delivered. If fewer matches exist
                // than that, an empty result with total 0 is returned.
                if (list.size() < currentSize)
                {
                    return new SelectOptionResult(0, new ArrayList<>());
                }

                // Returns the page from currentSize up to currentSize plus chunkSize, capped at
                // the list size, and reports the full match count. For example, 7 matches with
                // currentSize 5 and chunkSize 5 give options 5 and 6 with total 7.
                List<SelectOption> subList = list.subList(currentSize, Math.min(list.size(), currentSize + chunkSize));
                return new SelectOptionResult(list.size(), subList);
            }
        };
    }

    @Override
    public void setDefaultValue(final @Nullable String defaultValue)
    {
        // The text is converted through the field type's valueOf before it becomes the field's
        // default.
        getField().setDefaultValue(getField().getFieldType().valueOf(defaultValue));
    }
}
