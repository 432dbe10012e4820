/*
 * Supplies the card layout's settings to the ticket list: its key, its localized name and
 * description, a block size, a column limit and the classpath URLs of its HTML templates. The two
 * column methods work the same way. If the user's layout settings hold a saved column list, each
 * saved key is looked up in the map of available columns, and the clone made with the saved
 * display type and width is added. Otherwise a fixed default order is used. Saved keys that no
 * longer resolve are skipped, so a saved list only shrinks when columns vanish from the map.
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
 * Contains layout specific paths and default configurations for the card
 * layout.
 */
public class CardTicketListLayout implements TicketListLayout {

    @Override
    public String getKey() {
        return "card";
    }

    @Override
    public String getDisplayName() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.layout.card");
    }

    @Override
    public String getDescription() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.layout.card.description");
    }

    @Override
    public int getTicketListBlockSize() {
        return 15;
    }

    @Override
    public @Nonnull
    List<TicketListColumnDescription> getFixedColumns(final Map<String, TicketListColumnDescription> allAvailableColumns,
                                                      final TicketListLayoutSpecificSettingsModel userSpecificSettings) {
        // The preview column is built on every call rather than taken from allAvailableColumns. It
        // serves two cases: a saved key that matches it when the map has no such entry, and the
        // last slot of the default order.
        final TicketListColumnDescription previewColumn = new TicketListColumnDescription(
                TicketFieldDefinition.FIELD_GROUPING.TICKET.name(), TicketFieldDefinition.FIELD_GROUPING.TICKET.getDisplayName(), "preview",
                TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.column.preview"), null, ColumnDisplayType.text,
                null, true, false);
        // After the list is built, whichever branch produced it, columns with these three keys are
        // flagged mandatory. For example, a saved list of status and subject ends with only
        // subject flagged.
        Set<String> mandatoryKeys = new HashSet<>();
        mandatoryKeys.add(Tickets.FIELD_SUBJECT.getKey());
        mandatoryKeys.add("preview");
        mandatoryKeys.add("ticketid");

        ArrayList<TicketListColumnDescription> fixedColumns = new ArrayList<>();
        // Defaults are used when either the settings model or its saved list is null. An empty but
        // non-null saved list is kept as it is, and yields no fixed columns at all.
        ArrayList<TicketListColumnSetting> fixedColumnSettings =
                userSpecificSettings != null ? userSpecificSettings.getFixedColumSettings() : null;
        if (fixedColumnSettings != null) {
            for (TicketListColumnSetting columnSetting : fixedColumnSettings) {
                TicketListColumnDescription colDescr = allAvailableColumns.get(columnSetting.getColumnKey());
                // A map entry under the preview key takes precedence over the locally built
                // preview column.
                if (colDescr == null && previewColumn.getKey().equals(columnSetting.getColumnKey())) {
                    colDescr = previewColumn;
                }
                if (colDescr != null) {
                    fixedColumns.add(colDescr.clone(columnSetting.getDisplayType(), columnSetting.getWidth()));
                }
            }
        } else {
            // The card default order puts priority and status first and preview last. Map.get
            // gives null for any key the map lacks.
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.FIELD_PRIORITY_ID.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_STATUS_ID.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.FIELD_SUBJECT.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get("ticketid"), ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_EMAIL_EINGANG.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_LAST_CHANGED.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey()),
                    ColumnDisplayType.visible);
            cloneAndAddDescription(fixedColumns, previewColumn, ColumnDisplayType.visible);
        }
        // This runs after both branches, so a saved layout cannot leave subject, preview or
        // ticketid unflagged when they are present.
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
        // Selection works as for fixed columns, but with no preview fallback and no mandatory
        // flagging.
        ArrayList<TicketListColumnSetting> additionalColumnSettings =
                userSpecificSettings != null ? userSpecificSettings.getAdditionalColumSettings() : null;
        if (additionalColumnSettings != null) {
            for (TicketListColumnSetting columnSetting : additionalColumnSettings) {
                TicketListColumnDescription colDesrc = allAvailableColumns.get(columnSetting.getColumnKey());
                if (colDesrc != null) {
                    additionalColumns.add(colDesrc.clone(columnSetting.getDisplayType(), columnSetting.getWidth()));
                }
            }
        } else {
            // These three defaults stay below the six returned by getMaximumAdditionalColumnCount.
            // A saved list is not capped in this method.
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_RESOURCE_GUID.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_CATEGORY_ID.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey()));
        }
        return additionalColumns;
    }

    @Override
    public int getMaximumAdditionalColumnCount() {
        return 6;
    }

    @Override
    public URL getLayoutTemplate() {
        // Class.getResource with a leading slash resolves from the classpath root, and returns
        // null if the template is not packaged.
        return getClass().getResource("/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/cardlayout.html");
    }

    @Override
    public URL getPreviewTemplate() {
        return getClass()
                .getResource("/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/cardpreview.html");
    }
}
