/*
 * Supplies the default layout's settings to the ticket list: its key, its localized texts, a block
 * size, a limit on additional columns and its layout and preview template URLs. Fixed and
 * additional columns are each taken from the user's saved column list when one exists, resolving
 * every saved key against the available-column map and adding the clone made with the saved
 * display type and width. Without a saved list, a built-in order is used. Fixed columns then get
 * the mandatory flag for subject, preview and ticketid, whichever path built them.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketlistlayout;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.ColumnDisplayType;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnSetting;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutSpecificSettingsModel;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Contains layout specific paths and default configurations for the default
 * layout.
 */
public class DefaultTicketListLayout implements TicketListLayout {

    @Override
    public String getKey() {
        return "default";
    }

    @Override
    public String getDisplayName() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.layout.default");
    }

    @Override
    public String getDescription() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.layout.default.description");
    }

    @Override
    public int getTicketListBlockSize() {
        return 30;
    }

    @Override
    public @Nonnull
    List<TicketListColumnDescription> getFixedColumns(final Map<String, TicketListColumnDescription> allAvailableColumns,
                                                      final TicketListLayoutSpecificSettingsModel userSpecificSettings) {
        // The preview column is created fresh on each call. It is used only as a fallback for a
        // saved preview key that the map does not hold, and as the fifth default fixed column.
        final TicketListColumnDescription previewColumn = new TicketListColumnDescription(
                TicketFieldDefinition.FIELD_GROUPING.TICKET.name(), TicketFieldDefinition.FIELD_GROUPING.TICKET.getDisplayName(), "preview",
                TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.column.preview"), null, ColumnDisplayType.text,
                null, true, false);
        // These keys decide which returned columns are flagged mandatory at the end of the method.
        Set<String> mandatoryKeys = new HashSet<>();
        mandatoryKeys.add(Tickets.FIELD_SUBJECT.getKey());
        mandatoryKeys.add("preview");
        mandatoryKeys.add("ticketid");

        ArrayList<TicketListColumnDescription> fixedColumns = new ArrayList<>();
        // A null settings model and a null saved list both fall through to the defaults. A
        // non-null empty list returns an empty fixed-column list.
        ArrayList<TicketListColumnSetting> fixedColumnSettings =
                userSpecificSettings != null ? userSpecificSettings.getFixedColumSettings() : null;
        if (fixedColumnSettings != null) {
            for (TicketListColumnSetting columnSetting : fixedColumnSettings) {
                TicketListColumnDescription colDescr = allAvailableColumns.get(columnSetting.getColumnKey());
                // The local preview column is consulted only when the map lookup failed and the
                // saved key equals its key. Any other unknown key stays null and is dropped below.
                if (colDescr == null && previewColumn.getKey().equals(columnSetting.getColumnKey())) {
                    colDescr = previewColumn;
                }
                if (colDescr != null) {
                    // The clone, not the map entry itself, goes into the list. Its display type
                    // and width come from the saved setting.
                    fixedColumns.add(colDescr.clone(columnSetting.getDisplayType(), columnSetting.getWidth()));
                }
            }
        } else {
            // This layout's default order starts with subject and places the preview before
            // ticketid. The card layout uses a different order.
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.FIELD_SUBJECT.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.FIELD_PRIORITY_ID.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_STATUS_ID.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_EMAIL_EINGANG.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, previewColumn, ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get("ticketid"), ColumnDisplayType.visible);
        }
        // Flagging happens on the returned list in both branches. A saved list that omits subject,
        // for instance, simply has no subject column to flag.
        fixedColumns.forEach(c -> {
            if (mandatoryKeys.contains(c.getKey())) {
                c.setMandatory(true);
            }
        });
        return fixedColumns;
    }

    @Override
    public @Nonnull
    List<TicketListColumnDescription> getAdditionalColumns(
            final Map<String, TicketListColumnDescription> allAvailableColumns,
            final TicketListLayoutSpecificSettingsModel userSpecificSettings) {
        ArrayList<TicketListColumnDescription> additionalColumns = new ArrayList<>();
        // Additional columns follow the same null rules as fixed columns, but have no preview
        // fallback and no mandatory flag.
        ArrayList<TicketListColumnSetting> additionalColumnSettings =
                userSpecificSettings != null ? userSpecificSettings.getAdditionalColumSettings() : null;
        if (additionalColumnSettings != null) {
            for (TicketListColumnSetting columnSetting : additionalColumnSettings) {
                // Saved keys missing from allAvailableColumns are skipped, so the result can be
                // shorter than the saved list.
                TicketListColumnDescription colDesrc = allAvailableColumns.get(columnSetting.getColumnKey());
                if (colDesrc != null) {
                    additionalColumns.add(colDesrc.clone(columnSetting.getDisplayType(), columnSetting.getWidth()));
                }
            }
        } else {
            // Six defaults fill exactly the maximum returned by getMaximumAdditionalColumnCount.
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_ATTACHMENTS.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_LAST_CHANGED.getKey()));
            cloneAndAddDescription(additionalColumns,
                    allAvailableColumns.get(Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_ITIL_ID.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_CATEGORY_ID.getKey()));
        }
        return additionalColumns;
    }

    @Override
    public int getMaximumAdditionalColumnCount() {
        return 6;
    }

    @Override
    public URL getLayoutTemplate() {
        // Resolved from the classpath root because of the leading slash. The result is null if the
        // HTML resource is absent.
        return getClass()
                .getResource("/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/defaultlayout.html");
    }

    @Override
    public URL getPreviewTemplate() {
        return getClass()
                .getResource("/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/defaultpreview.html");
    }
}
