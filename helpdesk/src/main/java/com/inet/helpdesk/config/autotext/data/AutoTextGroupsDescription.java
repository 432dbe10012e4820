package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * The groups that an auto text is shared with, as the JSON value of the group selection of the editor.
 */
@JsonData
public class AutoTextGroupsDescription {

    private String  value;

    private boolean enabled;

    /**
     * @return the selected groups as JSON list of target entries
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the selected groups as JSON list of target entries
     */
    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * @param enabled whether the selection can be changed
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }
}
