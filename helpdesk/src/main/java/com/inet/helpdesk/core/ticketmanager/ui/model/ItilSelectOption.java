package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

/**
 * The custom select option data for itil.
 */
@JsonData
public class ItilSelectOption extends SelectOption {

    private String info;

    private String parent;
    
    /**
     * Leaves info and parent null. Neither field has an accessor here; they only travel with the
     * serialized option.
     */
    private ItilSelectOption() {
    }

    /**
     * @param value the value, cannot be null
     * @param label   the caption to display in the dropdown
     * @param iconKey optional iconKey which should be displayed for the option value in the dropdown box
     * @param info    optinal information about the select option
     * @param parent  optional information about the parent element
     */
    public ItilSelectOption(String value, String label, String iconKey, String info, String parent) {
        super(value, label, iconKey);
        this.info = info;
        this.parent = parent;
    }
    
}
