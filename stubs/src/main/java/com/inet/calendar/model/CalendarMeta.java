// Stand-in for the platform's calendar description, written from the program's calls; not the maker's code.
package com.inet.calendar.model;

import java.util.List;

import com.inet.id.GUID;

/**
 * A calendar: its id, name, color, owner, type, shares and source.
 */
public class CalendarMeta {

    private final GUID id;
    private final String name;
    private final String color;
    private final String description;
    private final GUID ownerId;
    private final boolean readOnly;
    private final CalendarType type;
    private final List<ShareEntry> shares;
    private final ExternalSourceConfig source;
    private final boolean visible;

    /**
     * @param id the id
     * @param name the name
     * @param color the color
     * @param description the description or null
     * @param ownerId the owner or null
     * @param readOnly whether the events can't be changed
     * @param type where the events come from
     * @param shares with whom it is shared
     * @param source the source
     * @param visible whether it is shown
     */
    public CalendarMeta( GUID id, String name, String color, String description, GUID ownerId, boolean readOnly, CalendarType type,
                         List<ShareEntry> shares, ExternalSourceConfig source, boolean visible ) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.description = description;
        this.ownerId = ownerId;
        this.readOnly = readOnly;
        this.type = type;
        this.shares = shares;
        this.source = source;
        this.visible = visible;
    }

    /**
     * @return the id
     */
    public GUID getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the description or null
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return where the events come from
     */
    public CalendarType getType() {
        return type;
    }
}
