/*
 * Option entry holding a value, label, icon and level, all set once by the public constructor. It
 * has no getters or setters.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

/**
 * A select entry with value, label, icon and level.
 */
@JsonData
public class DataEntry {

    private String value;
    private String label;
    private String icon;
    private int level;

    @SuppressWarnings("unused")
    private DataEntry()
    {}

    public DataEntry(String value, String label, String icon, int level) {
        this.value = value;
        this.label = label;
        this.icon = icon;
        this.level = level;
    }

}
