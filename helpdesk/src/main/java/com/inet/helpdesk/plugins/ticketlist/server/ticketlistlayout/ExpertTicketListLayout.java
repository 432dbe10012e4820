/*
 * Supplies the expert layout's settings: its key, its localized texts, a block size, limits on
 * additional and identifier columns, template URLs and a vertical default preview position. Two
 * column groups are built here, additional and identifier. Each comes from the user's saved column
 * list when present, with every saved key resolved against the available-column map and cloned
 * with the saved display type and width. Without a saved list, each falls back to a built-in
 * order. Unlike the other layouts, no column is flagged mandatory here, and the identifier
 * defaults carry explicit icon or text display types.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketlistlayout;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.ColumnDisplayType;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnSetting;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutSpecificSettingsModel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Contains layout specific paths and default configurations for the expert
 * layout.
 */
public class ExpertTicketListLayout implements TicketListLayout {

    @Override
    public String getKey() {
        return "expert";
    }

    @Override
    public String getDisplayName() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.layout.expert");
    }

    @Override
    public String getDescription() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.layout.expert.description");
    }

    @Override
    public int getTicketListBlockSize() {
        return 75;
    }

    @Override
    public @Nonnull
    List<TicketListColumnDescription> getAdditionalColumns(final Map<String, TicketListColumnDescription> allAvailableColumns,
                                                           final TicketListLayoutSpecificSettingsModel userSpecificSettings) {
        ArrayList<TicketListColumnDescription> additionalColumns = new ArrayList<>();
        // A null settings model or null saved list selects the nine defaults below. An empty saved
        // list yields no additional columns, even though getMinimumAdditionalColumnCount returns
        // 3.
        ArrayList<TicketListColumnSetting> additionalColumnSettings =
                userSpecificSettings != null ? userSpecificSettings.getAdditionalColumSettings() : null;
        if (additionalColumnSettings != null) {
            for (TicketListColumnSetting columnSetting : additionalColumnSettings) {
                // Keys absent from allAvailableColumns are skipped without error.
                TicketListColumnDescription colDesrc = allAvailableColumns.get(columnSetting.getColumnKey());
                if (colDesrc != null) {
                    additionalColumns.add(colDesrc.clone(columnSetting.getDisplayType(), columnSetting.getWidth()));
                }
            }
        } else {
            // Nine defaults are listed here. This layout adds the owner, the summed time, the
            // escalation key and the deadline, and includes subject among the additional columns.
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_SUBJECT.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_OWNER_GUID.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_RESOURCE_GUID.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_SUM_TIME.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_CATEGORY_ID.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_ITIL_ID.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey()));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get("escalation"));
            cloneAndAddDescription(additionalColumns, allAvailableColumns.get(Tickets.FIELD_DEADLINE.getKey()));
        }
        return additionalColumns;
    }

    @Override
    public int getMaximumAdditionalColumnCount() {
        // The other layouts return 6 here, while this layout returns -1.
        return -1;
    }

    @Override
    public int getMinimumAdditionalColumnCount() {
        return 3;
    }

    @Override
    public @Nonnull
    List<TicketListColumnDescription> getIdentifierColumns(
            final Map<String, TicketListColumnDescription> allAvailableColumns,
            final TicketListLayoutSpecificSettingsModel userSpecificSettings) {
        ArrayList<TicketListColumnDescription> identityColumns = new ArrayList<>();
        // Identifier columns read their own saved list, getIdentifierColumSettings, independent of
        // the additional-column list above.
        ArrayList<TicketListColumnSetting> identifierColumnSettings =
                userSpecificSettings != null ? userSpecificSettings.getIdentifierColumSettings() : null;
        if (identifierColumnSettings != null) {
            for (TicketListColumnSetting columnSetting : identifierColumnSettings) {
                TicketListColumnDescription colDesrc = allAvailableColumns.get(columnSetting.getColumnKey());
                if (colDesrc != null) {
                    // The saved display type and width override the defaults. A saved ticketid
                    // column shown as an icon therefore stays an icon.
                    identityColumns.add(colDesrc.clone(columnSetting.getDisplayType(), columnSetting.getWidth()));
                }
            }
        } else {
            // Four defaults are shown as icons and ticketid as text, five in all, which matches
            // getMaximumIdentifierColumnCount.
            cloneAndAddDescription(identityColumns, allAvailableColumns.get(Tickets.FIELD_PRIORITY_ID.getKey()),
                    ColumnDisplayType.icon);
            cloneAndAddDescription(identityColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_EMAIL_EINGANG.getKey()),
                    ColumnDisplayType.icon);
            cloneAndAddDescription(identityColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_ATTACHMENTS.getKey()),
                    ColumnDisplayType.icon);
            cloneAndAddDescription(identityColumns, allAvailableColumns.get(Tickets.ATTRIBUTE_STATUS_ID.getKey()),
                    ColumnDisplayType.icon);
            cloneAndAddDescription(identityColumns, allAvailableColumns.get("ticketid"), ColumnDisplayType.text);
        }
        return identityColumns;
    }

    @Override
    public int getMaximumIdentifierColumnCount() {
        return 5;
    }

    @Override
    public URL getLayoutTemplate() {
        // Class.getResource resolves the absolute path from the classpath root, and yields null
        // when the file is not on the classpath.
        return getClass()
                .getResource("/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/expertlayout.html");
    }

    @Override
    public URL getPreviewTemplate() {
        return getClass()
                .getResource("/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/expertpreview.html");
    }

    @Override
    public PreviewPosition getDefaultPreviewPosition() {
        // This override returns the vertical value for this layout.
        return PreviewPosition.vertical;
    }
}
