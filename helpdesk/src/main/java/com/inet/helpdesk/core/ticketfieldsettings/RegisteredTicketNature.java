/*
 * Adapts one TicketFieldDefinition to the field settings nature API. The settings type comes from
 * the definition's display type, and the select options come from the ticket field that Tickets
 * finds by the definition's field key. For the resource field, option labels are rewritten to show
 * the full chain of parent user groups. Other select fields pass their options through unchanged.
 */
package com.inet.helpdesk.core.ticketfieldsettings;

import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.RegisteredNature;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Registered Nature of a TicketField Definition
 */
public class RegisteredTicketNature extends RegisteredNature<TicketFieldDefinition> {

    /**
     * Definition wrapped by this nature; it is set in the constructor and returned by
     * getDefinition.
     */
    private TicketFieldDefinition registeredField;


    /**
     * Create the Registered Nature of a TicketField Definition
     * @param registeredField Registered Field Definition
     */
    public RegisteredTicketNature(TicketFieldDefinition registeredField) {
        this.registeredField = registeredField;
    }

    @Override
    public List<SelectOption> getSelectOptions(String key, GenericFieldSetting fieldSettings) {
        // Resolve the live field by the definition's field key; an unknown key yields an empty
        // list instead of an error.
        TicketField<?> field = Tickets.getFieldByKey(registeredField.getFieldKey());
        if (field == null) {
            return List.of();
        }
        FieldType<?> fieldType = field.getFieldType();
        // Only select field types carry options; any other field type falls through to an empty
        // list.
        if (fieldType instanceof FieldTypeSelect) {
            List<SelectOption> list = ((FieldTypeSelect)fieldType).getSelectOptions(false);
            // Resource options are copied into a new list with path labels; other select fields
            // return the type's list as is.
            if (registeredField.getKey().equals(Tickets.FIELD_RESOURCE_GUID.getKey())) {
                UserGroupManager groupManager = UserGroupManager.getInstance();
                ArrayList<SelectOption> newList = new ArrayList<>();
                list.forEach(option -> {
                    if (option.getValue() == null) {
                        newList.add(option); // do not modify special entries
                    } else {
                        UserGroupInfo ressourceGroup = groupManager.getGroup(GUID.valueOf(option.getValue()));
                        String displayName = option.getLabel();
                        // If the option's group is unknown, parentID stays null and the original
                        // label is kept.
                        GUID parentID = ressourceGroup != null ? ressourceGroup.getParentID() : null;
                        // Walk up the parent chain, prefixing each ancestor's display name; the
                        // walk ends at a group without a parent or at an ID the manager does not
                        // know. Example: label Printers under IT under Hardware becomes Hardware \
                        // IT \ Printers.
                        while (parentID != null) {
                            UserGroupInfo parent = groupManager.getGroup(parentID);
                            if (parent == null) {
                                break;
                            }
                            displayName = parent.getDisplayName() + " \\ " + displayName;
                            parentID = parent.getParentID();
                        }
                        // The rebuilt option keeps value, icon, level, header and disabled flags;
                        // only the label changes.
                        newList.add(new SelectOption(option.getValue(), displayName, option.getIcon(), option.getLevel(), option.isHeader(), option.isDisabled()));
                    }
                });
                return newList;
            }
            return list;
        }
        return Collections.emptyList();
    }

    @Override
    public FieldSettingsType getType() {
        return getTypeForDefinition(registeredField);
    }

    /**
     * Returns the the field settings type for the given definition.
     *
     * @param definition The given field definition
     * @return The specific {@link FieldSettingsType}
     */
    public static FieldSettingsType getTypeForDefinition(TicketFieldDefinition definition) {
        FieldSettingsType displayType = definition.getDisplayType();
        // A definition without a display type cannot be mapped to a settings type, so it is
        // rejected instead of returning null.
        if (displayType == null) {
            throw new IllegalArgumentException("unsupported type:" + definition.getClass().getName());
        }
        return displayType;
    }

    @Override
    public TicketFieldDefinition getDefinition() {
        return registeredField;
    }
}
