/*
 * Builds the column lists for the compact Kanban ticket list, with fixed columns in one list and
 * user-chosen additional columns in another. getFixedColumns first turns the user's saved
 * fixed-column settings into column descriptions. It then makes sure the subject column is present
 * and mandatory, and appends the step-count, attachments, inquiry-date, last-changed-by and
 * last-editor columns if they are missing, using display types from the settings or from defaults.
 * getAdditionalColumns takes the user's selection, or ticket id and priority when there is none.
 * It then strips the columns that this layout shows in its own fixed places.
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
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * the layout "Kanban kompakt" for browsing tickets, see {@link TicketListLayout}
 * for some more details
 *
 */
public class KanbanCompactViewListLayout implements TicketListLayout
{
    /** key of the fixed column showing the REA step count. */
    private static final String KANBAN_COMPACT_REA_STEP_COUNT_KEY = "$kanbanCompactReaStepCount";

    /** {@inheritDoc} */
    @Override
    public String getKey()
    {
        return "kanban-kompakt";
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName()
    {
        return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.layout.kanbancompact" );
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription()
    {
        return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.layout.kanbancompact.description" );
    }

    /** {@inheritDoc} */
    @Override
    public URL getLayoutTemplate()
    {
        // Resolved against the classpath, so a missing resource yields null rather than an
        // exception.
        return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/kanbancompactviewlistlayout.html" );
    }

    /** {@inheritDoc} */
    @Override
    public URL getPreviewTemplate()
    {
        return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/kanbancompactpreview.html" );
    }

    /** {@inheritDoc} */
    @Override
    public int getTicketListBlockSize() {
        return 50;
    }

    /** {@inheritDoc} */
    @Override
    public int getMaximumAdditionalColumnCount() {
        // Allows at most four additional columns, while the full Kanban layout allows six.
        return 4;
    }

    /** {@inheritDoc} */
    @Override
    public String getLayoutSettingsGroup()
    {
        // Returns the same group as KanbanViewListLayout, so both Kanban layouts share one
        // settings group.
        return "kanban";
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull List<TicketListColumnDescription> getFixedColumns( Map<String, TicketListColumnDescription> allAvailableColumns,
                                                                       TicketListLayoutSpecificSettingsModel userSpecificSettings )
    {
        ArrayList<TicketListColumnDescription> fixedColumns = new ArrayList<>();

        // A null settings model is handled the same way as a model without fixed-column settings.
        ArrayList<TicketListColumnSetting> fixedColumnSettings = userSpecificSettings!=null?userSpecificSettings.getFixedColumSettings():null;

        if(fixedColumnSettings != null)
        {
            // Keeps the user's saved order, and does not drop duplicate keys.
            for(TicketListColumnSetting columnSetting : fixedColumnSettings)
            {
                // Only keys known to getFixedColumnDescription resolve, and saved keys for any
                // other column are silently dropped.
                TicketListColumnDescription columnDescription = getFixedColumnDescription(allAvailableColumns,
                                                                                         columnSetting.getColumnKey());
                if(columnDescription!=null) {
                    // The clone takes the user's saved display type and width in place of the
                    // column's defaults.
                    fixedColumns.add(columnDescription.clone(columnSetting.getDisplayType(),columnSetting.getWidth()));
                }
            }
        }

        // The subject is the only mandatory fixed column here, and nothing is added if the
        // available columns lack it.
        ensureMandatoryColumn( fixedColumns, allAvailableColumns.get( Tickets.FIELD_SUBJECT.getKey() ) );
        // getReaStepCountColumn never returns null, so the step-count column is always present.
        ensureOptionalFixedColumn( fixedColumns, getReaStepCountColumn(), getFixedColumnDisplayType( userSpecificSettings,
                                                                                                     KANBAN_COMPACT_REA_STEP_COUNT_KEY,
                                                                                                     ColumnDisplayType.visible ) );
        // Attachments can be built from the field definition, so they appear even when not in the
        // available columns.
        ensureOptionalFixedColumn( fixedColumns, getColumnOrFromDefinition( allAvailableColumns, Tickets.ATTRIBUTE_ATTACHMENTS.getKey() ), getFixedColumnDisplayType( userSpecificSettings,
                                                                                                                                                                        Tickets.ATTRIBUTE_ATTACHMENTS.getKey(),
                                                                                                                                                                        ColumnDisplayType.visible ) );
        ensureOptionalFixedColumn( fixedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_INQUIRY_DATE.getKey() ), getFixedColumnDisplayType( userSpecificSettings,
                                                                                                                                                  Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(),
                                                                                                                                                  ColumnDisplayType.visible ) );
        ensureOptionalFixedColumn( fixedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey() ), getFixedColumnDisplayType( userSpecificSettings,
                                                                                                                                                     Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey(),
                                                                                                                                                     ColumnDisplayType.visible ) );
        // The last-editor column defaults to hidden, unlike the other optional fixed columns.
        ensureOptionalFixedColumn( fixedColumns, allAvailableColumns.get( Tickets.ATTRIBUTE_LAST_EDITOR_GUID.getKey() ), getFixedColumnDisplayType( userSpecificSettings,
                                                                                                                                                  Tickets.ATTRIBUTE_LAST_EDITOR_GUID.getKey(),
                                                                                                                                                  ColumnDisplayType.hidden ) );

        // Saved columns come first in saved order, and missing ones follow in call order. For
        // example, saved settings of only [inquiry date hidden] give inquiry date (hidden),
        // subject (visible, mandatory), step count, attachments, last changed by (all visible) and
        // last editor (hidden), assuming every column is available.
        return fixedColumns;
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull List<TicketListColumnDescription> getAdditionalColumns( Map<String, TicketListColumnDescription> allAvailableColumns,
                                                                             TicketListLayoutSpecificSettingsModel userSpecificSettings )
    {
        ArrayList<TicketListColumnDescription> additionalColumns = new ArrayList<>();

        // The else branch runs when the settings or their additional list are null. An empty saved
        // list counts as a choice and yields no columns.
        if(userSpecificSettings!=null && userSpecificSettings.getAdditionalColumSettings()!=null)
        {
            for(TicketListColumnSetting columnSetting : userSpecificSettings.getAdditionalColumSettings())
            {
                // Saved keys that are no longer among the available columns are skipped.
                TicketListColumnDescription configuredColumn = allAvailableColumns.get( columnSetting.getColumnKey() );
                if( configuredColumn != null )
                {
                    additionalColumns.add( configuredColumn.clone( columnSetting.getDisplayType(), columnSetting.getWidth() ) );
                }
            }
        }
        else
        {
            // The default additional columns are ticket id and priority, in that order.
            cloneAndAddDescription( additionalColumns, allAvailableColumns.get( "ticketid" ) );
            cloneAndAddDescription( additionalColumns, allAvailableColumns.get( Tickets.FIELD_PRIORITY_ID.getKey() ) );
        }

        //columns that cannot be used as optional, but have their own standard display in the layout
        additionalColumns.removeIf( c -> Tickets.FIELD_SUBJECT.getKey().equals( c.getKey() )
                                                        || ("preview").equals( c.getKey() )
                                                        || Tickets.ATTRIBUTE_LAST_CHANGED.getKey().equals( c.getKey() )
                                                        || Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey().equals( c.getKey() )
                                                        || Tickets.ATTRIBUTE_LAST_EDITOR_GUID.getKey().equals( c.getKey() )
                                                        || Tickets.ATTRIBUTE_ATTACHMENTS.getKey().equals( c.getKey() )
                                                        || Tickets.ATTRIBUTE_INQUIRY_DATE.getKey().equals( c.getKey() ) );

        // The filter above applies to saved and default lists alike, so a saved subject, preview
        // or attachments column is dropped. The result can therefore hold fewer entries than were
        // saved.
        return additionalColumns;
    }

    /**
     * Makes sure a column with the description's key is in the list and flagged mandatory.
     */
    private void ensureMandatoryColumn( ArrayList<TicketListColumnDescription> columns, TicketListColumnDescription description )
    {
        if( description == null )
        {
            return;
        }
        for( TicketListColumnDescription column : columns )
        {
            // Matching is by key, and only the first matching entry is flagged.
            if( description.getKey().equals( column.getKey() ) )
            {
                column.setMandatory( true );
                return;
            }
        }

        // An appended mandatory column is always visible, with a null width.
        TicketListColumnDescription clone = description.clone( ColumnDisplayType.visible, null );
        clone.setMandatory( true );
        columns.add( clone );
    }

    /**
     * Makes sure an optional column is present, clearing the mandatory flag on an entry that
     * already exists.
     */
    private void ensureOptionalFixedColumn( ArrayList<TicketListColumnDescription> columns,
                                            TicketListColumnDescription description,
                                            ColumnDisplayType defaultDisplayType )
    {
        if( description == null )
        {
            return;
        }
        for( TicketListColumnDescription column : columns )
        {
            if( description.getKey().equals( column.getKey() ) )
            {
                // The existing entry keeps the display type and width that came from the user's
                // settings.
                column.setMandatory( false );
                return;
            }
        }

        // Appended only when the key is absent, with the given default display type and a null
        // width.
        columns.add( description.clone( defaultDisplayType, null ) );
    }

    /**
     * Builds a new description on each call. By the argument order used in
     * getColumnOrFromDefinition, the text flag is true and the icon flag is false.
     */
    private TicketListColumnDescription getReaStepCountColumn()
    {
        return new TicketListColumnDescription( TicketFieldDefinition.FIELD_GROUPING.TICKET.name(),
                                                TicketFieldDefinition.FIELD_GROUPING.TICKET.getDisplayName(),
                                                KANBAN_COMPACT_REA_STEP_COUNT_KEY,
                                                TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.layoutsettings.kanban.compact.reasteps" ),
                                                null,
                                                ColumnDisplayType.visible,
                                                null,
                                                true,
                                                false );
    }

    /**
     * Resolves a saved fixed-column key to its description, or to null for any key this layout
     * does not allow as fixed, such as ticket id.
     */
    private TicketListColumnDescription getFixedColumnDescription( Map<String, TicketListColumnDescription> allAvailableColumns, String key )
    {
        if( KANBAN_COMPACT_REA_STEP_COUNT_KEY.equals( key ) )
        {
            return getReaStepCountColumn();
        }
        if( Tickets.FIELD_SUBJECT.getKey().equals( key ) ||
            Tickets.ATTRIBUTE_INQUIRY_DATE.getKey().equals( key ) ||
            Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey().equals( key ) ||
            Tickets.ATTRIBUTE_LAST_EDITOR_GUID.getKey().equals( key ) )
        {
            return allAvailableColumns.get( key );
        }
        if( Tickets.ATTRIBUTE_ATTACHMENTS.getKey().equals( key ) )
        {
            return getColumnOrFromDefinition( allAvailableColumns, key );
        }
        return null;
    }

    /**
     * Returns the display type of the first saved fixed setting whose key matches and whose type
     * is non-null. A match with a null type keeps the scan going.
     */
    private ColumnDisplayType getFixedColumnDisplayType( TicketListLayoutSpecificSettingsModel userSpecificSettings,
                                                         String columnKey,
                                                         ColumnDisplayType defaultDisplayType )
    {
        // If there are no saved fixed settings, the given default is returned unchanged.
        if( userSpecificSettings == null || userSpecificSettings.getFixedColumSettings() == null )
        {
            return defaultDisplayType;
        }

        for( TicketListColumnSetting columnSetting : userSpecificSettings.getFixedColumSettings() )
        {
            if( columnKey.equals( columnSetting.getColumnKey() ) && columnSetting.getDisplayType() != null )
            {
                return columnSetting.getDisplayType();
            }
        }
        return defaultDisplayType;
    }

    /**
     * Returns the available column or creates one from the field definition.
     */
    private TicketListColumnDescription getColumnOrFromDefinition( Map<String, TicketListColumnDescription> allAvailableColumns,
                                                                   String key )
    {
        // An entry in the available columns takes precedence over one built from the field
        // definition.
        TicketListColumnDescription description = allAvailableColumns.get( key );
        if( description != null )
        {
            return description;
        }

        TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey( key );
        if( fieldDefinition == null )
        {
            // Returns null for a key with no field definition, which callers treat as no column.
            return null;
        }

        // Icon-only fields get icon, fields supporting both get iconandtext, and everything else
        // gets text, including fields that support neither.
        ColumnDisplayType displayType = ColumnDisplayType.text;
        if( fieldDefinition.supportsIcon() && !fieldDefinition.supportsText() )
        {
            displayType = ColumnDisplayType.icon;
        }
        else if( fieldDefinition.supportsIcon() )
        {
            displayType = ColumnDisplayType.iconandtext;
        }
        // The grouping, labels and text and icon flags all come from the field definition, and the
        // width is left null.
        return new TicketListColumnDescription( fieldDefinition.getGrouping().name(),
                                                fieldDefinition.getGrouping().getDisplayName(),
                                                fieldDefinition.getKey(),
                                                fieldDefinition.getDisplayName(),
                                                fieldDefinition.getDescription(),
                                                displayType,
                                                null,
                                                fieldDefinition.supportsText(),
                                                fieldDefinition.supportsIcon() );
    }
}
