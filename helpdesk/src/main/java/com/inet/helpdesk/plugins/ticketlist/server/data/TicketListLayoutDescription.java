/*
 * Snapshot of one ticket list layout combining the layout's own properties with a user's
 * per-layout settings. fromTicketListLayout builds it: it resolves the layout's fixed, additional
 * and identifier columns against the full column catalog, validates the stored preview position,
 * defaults grouping, and records whether any width was customized. The private constructor serves
 * deserialization, and the getters are what the layout manager reads when saving settings back.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.TicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.ColumnDisplayType;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutSpecificSettingsModel;
import com.inet.lib.util.StringFunctions;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A descriptor for a {@link TicketListLayout} including the layout specific settings
 */
@JsonData
public class TicketListLayoutDescription {

    private String layoutKey;

    private String description;

    private String displayName;

    private int ticketListBlockSize;

    private List<TicketListColumnDescription> fixedColumns;

    private Map<String, ColumnDisplayType> fixedColumnsDisplayTypes;

    private List<String> mandatoryColumnKeys;

    private List<TicketListColumnDescription> additionalColumns;

    /**
     * Both column counts are copied from the layout; nothing in this class checks
     * additionalColumns against them.
     */
    private int maximumAdditionalColumnCount;

    private int minimumAdditionalColumnCount;

    private List<TicketListColumnDescription> identifierColumns;

    private int maximumIdentifierColumnCount;

    private String previewLayout;

    private boolean grouping;

    private String identifierColumnWidth;

    /**
     * Set only in fromTicketListLayout, from the widths present at build time.
     */
    private boolean hasWidthsSet;

    /**
     * Deserialization Constructor
     */
    private TicketListLayoutDescription() {
    }

    /**
     * @return A unique identifier for this layout
     */
    public String getLayoutKey() {
        return layoutKey;
    }

    /**
     * @return the layout where the preview is displayed
     */
    public String getPreviewLayout() {
        return previewLayout;
    }

    /**
     * @return true if grouping should be enabled
     */
    public boolean isGrouping() {
        return grouping;
    }

    /**
     * @return the width of the identifier column
     */
    public String getIdentifierColumnWidth() {
        return identifierColumnWidth;
    }

    /**
     * @return the fixed columns of this layout
     */
    public List<TicketListColumnDescription> getFixedColumns() {
        return fixedColumns;
    }

    /**
     * @return A list of columns that have been chosen by the user
     */
    public List<TicketListColumnDescription> getAdditionalColumns() {
        return additionalColumns;
    }

    /**
     * @return the columns that will be displayed on the identifiers
     */
    public List<TicketListColumnDescription> getIdentifierColumns() {
        return identifierColumns;
    }

    /**
     * Create a descriptor from a {@link TicketListLayout}
     * 
     * @param ticketListLayout the list layout to create the descriptor from
     * @param layoutSpecificSettings the specific settings for this layout
     * @return the created descriptor
     */
    public static TicketListLayoutDescription fromTicketListLayout(TicketListLayout ticketListLayout, TicketListLayoutSpecificSettingsModel layoutSpecificSettings) {
        // The catalog comes from getAllAvailableColumns(false), so it reflects the current
        // thread's user: for an end user it holds only end-user fields. Column keys must be
        // unique, otherwise Collectors.toMap throws IllegalStateException.
        Map<String, TicketListColumnDescription> allAvailableColumns = TicketListLayoutManager.getInstance().getAllAvailableColumns(false).stream().collect(Collectors.toMap(TicketListColumnDescription::getKey, tlcd -> tlcd));
        TicketListLayoutDescription descr = new TicketListLayoutDescription();
        descr.layoutKey = ticketListLayout.getKey();
        descr.description = ticketListLayout.getDescription();
        descr.displayName = ticketListLayout.getDisplayName();
        descr.ticketListBlockSize = ticketListLayout.getTicketListBlockSize();
        // The layout picks and configures its columns from the catalog and the settings, which may
        // be null.
        descr.fixedColumns = ticketListLayout.getFixedColumns(allAvailableColumns, layoutSpecificSettings);
        // Built once from fixedColumns; a duplicate key among the fixed columns would make toMap
        // throw, and later changes to the list are not reflected here.
        descr.fixedColumnsDisplayTypes = descr.fixedColumns.stream().collect(Collectors.toMap(TicketListColumnDescription::getKey, TicketListColumnDescription::getDisplayType));
        descr.additionalColumns = ticketListLayout.getAdditionalColumns(allAvailableColumns, layoutSpecificSettings);
        descr.maximumAdditionalColumnCount = ticketListLayout.getMaximumAdditionalColumnCount();
        descr.minimumAdditionalColumnCount = ticketListLayout.getMinimumAdditionalColumnCount();
        descr.identifierColumns = ticketListLayout.getIdentifierColumns(allAvailableColumns, layoutSpecificSettings);
        descr.maximumIdentifierColumnCount = ticketListLayout.getMaximumIdentifierColumnCount();

        String previewLayout = null;
        // A stored preview layout is kept only if it names a PreviewPosition constant; an unknown
        // name makes valueOf throw, is discarded, and the layout's default position is used
        // instead.
        if (layoutSpecificSettings != null) {
            previewLayout = layoutSpecificSettings.getPreviewLayout();
            if (previewLayout != null) {
                try {
                    TicketListLayout.PreviewPosition.valueOf(previewLayout);
                } catch (IllegalArgumentException iae) {
                    previewLayout = null;
                }
            }
        }

        if (previewLayout == null) {
            previewLayout = ticketListLayout.getDefaultPreviewPosition().name();
        }
        descr.previewLayout = previewLayout;
        // Grouping defaults to on when no settings exist; otherwise the stored flag applies.
        boolean grouping = true;
        if (layoutSpecificSettings != null) {
            grouping = layoutSpecificSettings.isGrouping();
        }
        descr.grouping = grouping;
        // Without settings the identifier column width stays null.
        if (layoutSpecificSettings != null) {
            descr.identifierColumnWidth = layoutSpecificSettings.getIdentifierColumnWidth();
        }
        // True when the identifier column width or any fixed or additional column width is
        // non-empty; widths of identifier columns are not checked. For example, a single
        // additional column with a non-empty width sets it even if every other width is empty.
        boolean hasWidthsSet = false;
        if (!StringFunctions.isEmpty(descr.identifierColumnWidth)) {
            hasWidthsSet = true;
        } else if (descr.fixedColumns != null && descr.fixedColumns.stream()
                .anyMatch(c -> !StringFunctions.isEmpty(c.getWidth()))) {
            hasWidthsSet = true;
        } else if (descr.additionalColumns != null && descr.additionalColumns.stream()
                .anyMatch(c -> !StringFunctions.isEmpty(c.getWidth()))) {
            hasWidthsSet = true;
        }

        descr.hasWidthsSet = hasWidthsSet;
        return descr;
    }
}
