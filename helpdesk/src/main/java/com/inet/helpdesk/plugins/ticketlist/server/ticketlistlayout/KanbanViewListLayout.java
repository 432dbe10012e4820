/*
 * Builds the column lists for the full Kanban ticket list layout. getAdditionalColumns returns the
 * user's saved additional columns, or resource, category and inquiry date by default.
 * getFixedColumns returns the saved fixed columns, or a default set that includes a preview column
 * synthesised here. It then appends last-changed-by and last-editor columns if they are missing,
 * and finally flags subject, preview and ticket id as mandatory wherever they occur.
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
 * the layout "Kanban" for browsing tickets, see implementation of {@link TicketListLayout}
 * for some more details
 *
 */
public class KanbanViewListLayout implements TicketListLayout
{

    /** {@inheritDoc} */
    @Override
    public String getKey()
    {
        return "kanban";
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName()
    {
        return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.layout.kanban" );
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription()
    {
        return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.layout.kanban.description" );
    }

    @Override
    public URL getLayoutTemplate()
    {
        return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/kanbanviewlistlayout.html" );
    }

    @Override
    public URL getPreviewTemplate()
    {
        return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/kanbanpreview.html" );
    }

    @Override
    public int getTicketListBlockSize() {
        return 50;
    }

    @Override
    public int getMaximumAdditionalColumnCount() {
        // Allows up to six additional columns, compared with four in the compact layout.
        return 6;
    }

    @Override
    public String getLayoutSettingsGroup()
    {
        return "kanban";
    }

    @Override
    public int getMinimumAdditionalColumnCount() {
        // A minimum of zero lets users remove every additional column.
        return 0;
    }

    @Override
    public @Nonnull List<TicketListColumnDescription> getAdditionalColumns( Map<String, TicketListColumnDescription> allAvailableColumns,
                                                                            TicketListLayoutSpecificSettingsModel userSpecificSettings )
    {
        ArrayList<TicketListColumnDescription> selectedColumns = new ArrayList<>();

        // The defaults apply when the settings or their additional list are null. An empty saved
        // list yields no columns.
        ArrayList<TicketListColumnSetting> additionalColumnSettings = userSpecificSettings!=null?userSpecificSettings.getAdditionalColumSettings():null;
        if(additionalColumnSettings!=null)
        {
            for(TicketListColumnSetting columnSetting : additionalColumnSettings )
            {
                // Saved keys missing from the available columns are dropped without notice.
                TicketListColumnDescription configuredColumn = allAvailableColumns.get( columnSetting.getColumnKey() );
                if( configuredColumn != null )
                {
                    selectedColumns.add( configuredColumn.clone( columnSetting.getDisplayType(), columnSetting.getWidth() ) );
                }
            }
        }
        else
        {
            //if user has no own (TicketListLayoutSpecificSettings) use default additional columns
            cloneAndAddDescription( selectedColumns, allAvailableColumns.get( Tickets.FIELD_RESOURCE_GUID.getKey() ) );
            cloneAndAddDescription( selectedColumns, allAvailableColumns.get( Tickets.FIELD_CATEGORY_ID.getKey() ) );
            cloneAndAddDescription( selectedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_INQUIRY_DATE.getKey() ) );
        }
        // No columns are filtered out here, so any available column may be chosen as an additional
        // one.
        return selectedColumns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<TicketListColumnDescription> getFixedColumns( Map<String, TicketListColumnDescription> allAvailableColumns,
                                                                        TicketListLayoutSpecificSettingsModel userSpecificSettings )
    {
        // The preview column is built locally, as a text-only column with a text display type,
        // because the available columns need not contain it.
        TicketListColumnDescription previewColumn = new TicketListColumnDescription( TicketFieldDefinition.FIELD_GROUPING.TICKET.name(),
                                                                                     TicketFieldDefinition.FIELD_GROUPING.TICKET.getDisplayName(),
                                                                                     "preview",
                                                                                     TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.column.preview"),
                                                                                     null,
                                                                                     ColumnDisplayType.text,
                                                                                     null,
                                                                                     true,
                                                                                     false );
        // These keys are flagged mandatory only after the list is complete, so the flag applies to
        // both saved and default lists.
        Set<String> mandatoryKeys = new HashSet<>();
        mandatoryKeys.add( Tickets.FIELD_SUBJECT.getKey() );
        mandatoryKeys.add( "preview" );
        mandatoryKeys.add( "ticketid" );

        ArrayList<TicketListColumnDescription> fixedColumns = new ArrayList<>();

        ArrayList<TicketListColumnSetting> fixedColumnSettings = userSpecificSettings != null ? userSpecificSettings.getFixedColumSettings() : null;

        if(fixedColumnSettings!=null)
        {
            // Saved order is kept, except that priority is skipped.
            for(TicketListColumnSetting columnSetting : fixedColumnSettings)
            {
                //the priority is never used as fixed column in this layout
                if ( Tickets.FIELD_PRIORITY_ID.getKey().equals( columnSetting.getColumnKey() ) )
                {
                    continue;
                }

                TicketListColumnDescription columnDescription = allAvailableColumns.get( columnSetting.getColumnKey() );
                // The local preview column is used only when the available columns lack a preview
                // entry.
                if( columnDescription == null && previewColumn.getKey().equals( columnSetting.getColumnKey() ) )
                {
                    columnDescription = previewColumn;
                }

                if(columnDescription!=null) {
                    // The clone carries the saved display type and width.
                    fixedColumns.add( columnDescription.clone( columnSetting.getDisplayType(), columnSetting.getWidth() ) );
                }
            }
        }
        else
        {
            //if user has no own (TicketListLayoutSpecificSettings) use default fixed columns
            cloneAndAddDescription( fixedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_STATUS_ID.getKey() ), ColumnDisplayType.visible );
            // The defaults, all visible, are status, subject, ticket id, email inbox, last
            // changed, last changed by and preview, in that order.
            cloneAndAddDescription( fixedColumns, allAvailableColumns.get( Tickets.FIELD_SUBJECT.getKey() ), ColumnDisplayType.visible );
            cloneAndAddDescription( fixedColumns, allAvailableColumns.get( "ticketid" ), ColumnDisplayType.visible );
            cloneAndAddDescription( fixedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_EMAIL_EINGANG.getKey() ), ColumnDisplayType.visible );
            cloneAndAddDescription( fixedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_LAST_CHANGED.getKey() ), ColumnDisplayType.visible );
            cloneAndAddDescription( fixedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey() ), ColumnDisplayType.visible );
            cloneAndAddDescription( fixedColumns, previewColumn, ColumnDisplayType.visible );
        }

        // This only has an effect for saved settings, because the defaults already contain last
        // changed by.
        ensureOptionalFixedColumn( fixedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey() ), ColumnDisplayType.visible );
        // The last-editor column is appended hidden when it is missing.
        ensureOptionalFixedColumn( fixedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_LAST_EDITOR_GUID.getKey() ), ColumnDisplayType.hidden );

        // Mandatory keys only flag entries that already exist. For example, saved settings without
        // ticket id give a list with no ticket id, unlike the compact layout, which appends a
        // missing subject.
        fixedColumns.forEach( c -> {
            if( mandatoryKeys.contains( c.getKey() ))
            {
                c.setMandatory( true );
            }
        } );

        return fixedColumns;
    }

    /**
     * Appends a clone with the default display type when the key is absent. It leaves the
     * mandatory flag of existing entries untouched, unlike the compact layout's version.
     */
    private void ensureOptionalFixedColumn( ArrayList<TicketListColumnDescription> columns,
                                            TicketListColumnDescription description,
                                            ColumnDisplayType defaultDisplayType )
    {
        if( description == null || columns.stream().anyMatch( column -> description.getKey().equals( column.getKey() ) ) )
        {
            return;
        }
        columns.add( description.clone( defaultDisplayType, null ) );
    }
}
