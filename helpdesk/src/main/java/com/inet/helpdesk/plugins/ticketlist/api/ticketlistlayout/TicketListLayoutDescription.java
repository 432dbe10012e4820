/*
 * Turns a ticket list layout plus optional per-layout user settings into one description for
 * clients. The static factory fromTicketListLayout maps every available column by key and passes
 * that map, with the settings, to the layout to resolve its fixed, additional and identifier
 * columns. It then takes the preview position, grouping flag and identifier width from the
 * settings, falling back to layout defaults, and records whether any width is set. The private
 * constructor leaves that factory as the only builder here.
 */
package com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.TicketListLayout;
import com.inet.lib.util.StringFunctions;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A description of a ticket list layout that can be used by clients to display and customize the ticket list layout.
 */
@JsonData
public class TicketListLayoutDescription {
    private String layoutKey;
    private String description;
    private String displayName;
    private int ticketListBlockSize;
    private List<TicketListColumnDescription> fixedColumns;
    /**
     * Built from fixedColumns in the factory, mapping each fixed column key to its resolved
     * display type.
     */
    private Map<String, ColumnDisplayType> fixedColumnsDisplayTypes;
    private List<String> mandatoryColumnKeys;
    private List<TicketListColumnDescription> additionalColumns;
    private int maximumAdditionalColumnCount;
    private int minimumAdditionalColumnCount;
    private List<TicketListColumnDescription> identifierColumns;
    private int maximumIdentifierColumnCount;
    /**
     * Holds the name of a TicketListLayout.PreviewPosition constant, taken either from the
     * settings or from the layout default.
     */
    private String previewLayout;
    private boolean grouping;
    private String layoutSettingsGroup;
    private String identifierColumnWidth;
    /**
     * True when the identifier column width or any fixed or additional column width is non-empty.
     */
    private boolean hasWidthsSet;

    private TicketListLayoutDescription() {
    }

    public String getLayoutKey() {
        return layoutKey;
    }

    public String getPreviewLayout() {
        return previewLayout;
    }

    public boolean isGrouping() {
        return grouping;
    }

    public String getIdentifierColumnWidth() {
        return identifierColumnWidth;
    }

    public String getLayoutSettingsGroup() {
        return layoutSettingsGroup;
    }

    public List<TicketListColumnDescription> getFixedColumns() {
        return fixedColumns;
    }

    public List<TicketListColumnDescription> getAdditionalColumns() {
        return additionalColumns;
    }

    public List<TicketListColumnDescription> getIdentifierColumns() {
        return identifierColumns;
    }

    /**
     * Create a TicketListLayoutDescription from a TicketListLayout instance and a TicketListLayoutSpecificSettingsModel as settings
     *
     * @param ticketListLayout        the ticket list layout
     * @param layoutSpecificSettings  the layout specific settings or null if default values or no specific settings should be used
     * @return a TicketListLayoutDescription instance that can be used by the clients and proxies to display and
     * update the layout
     */
    public static TicketListLayoutDescription fromTicketListLayout(TicketListLayout ticketListLayout, TicketListLayoutSpecificSettingsModel layoutSpecificSettings) {
        // Collectors.toMap throws IllegalStateException if two available columns share a key. The
        // same map is passed to the layout for all three column groups.
        Map<String, TicketListColumnDescription> allAvailableColumns = TicketListLayoutManager.getInstance().getAllAvailableColumns(false).stream().collect(Collectors.toMap(TicketListColumnDescription::getKey, tlcd -> tlcd));
        TicketListLayoutDescription descr = new TicketListLayoutDescription();
        descr.layoutKey = ticketListLayout.getKey();
        descr.description = ticketListLayout.getDescription();
        descr.displayName = ticketListLayout.getDisplayName();
        descr.ticketListBlockSize = ticketListLayout.getTicketListBlockSize();
        descr.fixedColumns = ticketListLayout.getFixedColumns(allAvailableColumns, layoutSpecificSettings);
        // toMap throws on a duplicate fixed column key. Because it merges into a HashMap, it also
        // throws on a null display type.
        descr.fixedColumnsDisplayTypes = descr.fixedColumns.stream().collect(Collectors.toMap(TicketListColumnDescription::getKey, TicketListColumnDescription::getDisplayType));
        descr.additionalColumns = ticketListLayout.getAdditionalColumns(allAvailableColumns, layoutSpecificSettings);
        descr.maximumAdditionalColumnCount = ticketListLayout.getMaximumAdditionalColumnCount();
        descr.minimumAdditionalColumnCount = ticketListLayout.getMinimumAdditionalColumnCount();
        descr.identifierColumns = ticketListLayout.getIdentifierColumns(allAvailableColumns, layoutSpecificSettings);
        descr.maximumIdentifierColumnCount = ticketListLayout.getMaximumIdentifierColumnCount();
        String previewLayout = null;
        if (layoutSpecificSettings != null) {
            previewLayout = layoutSpecificSettings.getPreviewLayout();
            // A stored name is kept only if PreviewPosition.valueOf accepts it. An unknown name
            // throws IllegalArgumentException and is reset to null, so it falls back to the layout
            // default below.
            if (previewLayout != null) {
                try {
                    TicketListLayout.PreviewPosition.valueOf(previewLayout);
                } catch (IllegalArgumentException iae) {
                    previewLayout = null;
                }
            }
        }
        // Reached when there are no settings, no stored preview, or a name that failed validation.
        if (previewLayout == null) {
            previewLayout = ticketListLayout.getDefaultPreviewPosition().name();
        }
        descr.previewLayout = previewLayout;
        descr.layoutSettingsGroup = ticketListLayout.getLayoutSettingsGroup();
        // Grouping is on unless settings exist and say otherwise.
        boolean grouping = true;
        if (layoutSpecificSettings != null) {
            grouping = layoutSpecificSettings.isGrouping();
        }
        descr.grouping = grouping;
        // Without settings the identifier width stays null.
        if (layoutSpecificSettings != null) {
            descr.identifierColumnWidth = layoutSpecificSettings.getIdentifierColumnWidth();
        }
        // The checks run in the order identifier width, fixed columns, additional columns and stop
        // at the first hit; identifier column widths are not inspected. Example: with no
        // identifier width, all fixed widths empty and one additional column of width 120px, the
        // result is true.
        boolean hasWidthsSet = false;
        if (!StringFunctions.isEmpty(descr.identifierColumnWidth)) {
            hasWidthsSet = true;
        } else if (descr.fixedColumns != null && descr.fixedColumns.stream().anyMatch(c -> !StringFunctions.isEmpty(c.getWidth()))) {
            hasWidthsSet = true;
        } else if (descr.additionalColumns != null && descr.additionalColumns.stream().anyMatch(c -> !StringFunctions.isEmpty(c.getWidth()))) {
            hasWidthsSet = true;
        }
        descr.hasWidthsSet = hasWidthsSet;
        return descr;
    }
}
