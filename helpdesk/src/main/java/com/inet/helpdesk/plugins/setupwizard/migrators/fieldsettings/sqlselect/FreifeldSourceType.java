package com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * Types of freifelder value assignees.
 */
public enum FreifeldSourceType
{
    /**
     * Keys such as custom1 repeat across ticket, user and asset constants. The constant's group,
     * not the key, decides which field settings manager gets the setting.
     */
    auftrag1("custom1"),
    auftrag2("custom2"),
    auftrag3("custom3"),
    auftrag4("custom4"),
    auftrag5("custom5"),
    auftrag6("custom6"),
    auftrag7("custom7"),
    kennung(Tickets.FIELD_IDENTIFIER.getKey()),
    benutzer1("custom1"),
    benutzer2("custom2"),
    benutzer3("custom3"),
    benutzer4("custom4"),
    benutzer5("custom5"),
    geraet1("custom1"),
    geraet2("custom2"),
    geraet3("custom3"),
    geraet4("custom4"),
    geraet5("custom5"),
    geraet6("custom6"),
    geraet7("custom7"),
    geraet8("custom8"),
    geraet9("custom9"),
    abteilung("department");

    private String fieldKey;

    FreifeldSourceType(String fieldKey)
    {
        this.fieldKey = fieldKey;
    }

    /**
     * Obtains the field key to use for the field.
     * 
     * @return The field key for this source type.
     */
    String getFieldKey()
    {
        return fieldKey;
    }

}
