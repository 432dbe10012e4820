/*
 * Builds the Swing column models for two ticket tables: a wide ticket list whose fixed columns can
 * be followed by plugin-supplied ones, and a fixed nine-column workflow table. For the ticket
 * list, visibility, initial width and marker are first collected per index in three parallel
 * arrays by setColumnValues. They are then copied onto ExtendedTableColumn objects, and each fixed
 * column also gets a comparator and an OrderListCellRenderer wrapper. Column-specific renderers
 * are then slotted into those wrappers through setInternalRenderer, which works only once the
 * wrapper is in place. Labels come from translations, instance properties or fixed text, and the
 * finished columns go through ExtendedTableColumn.loadUserTableDefinition, while the workflow
 * model sets renderers directly and adds its columns to a MoveControlTableColumnModel.
 */
package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.components.table.ArrayImageCellRenderer;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.MoveControlTableColumnModel;
import com.inet.helpdesk.components.table.SingleImageCellRenderer;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.components.table.TableUtlities;
import com.inet.helpdesk.components.table.UsernameCellRenderer;
import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.DeadlineDisplay;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.EscalationDisplay;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.OrderListCellRenderer;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.OrderNumberCellRenderer;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.StatusImageCellRenderer;
import com.inet.helpdesk.util.ComponentAdjustment;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;

/**
 * Static helpList table column model (the column definitions).<br>
 */
public class OrderDataTableColumnModel {

    /**
     * Column data types of the workflow table columns for manual table column provider.<br>
     * See {@link TableUtlities} for details.
     */
    final static int[] WF_COLUMN_DATATYPS = { 3, 3, 0, 0, 0, 0, 1, 0, 1 };

    /**
     * Column data types of the order list table columns for manual table column provider.<br>
     * See {@link TableUtlities} for details.
     */
    final static int LIST_COLUMN_DATA_TYPS[] = { 3, 3, 3, 3, 0, 0, 0, 0, 1, 0, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 3, 0, 2, 0, 5, 5, 1, 3, 0, 0 };

    /**
     * Static ticket table colum model (use the column defintions.<br>
     *
     * @param instance HelpDeskClient as OrderList provider.<br>
     * @param fontMetricsProvider common component for font metrics (required for
     *        {@link ComponentAdjustment#getMaxNumberLength(javax.swing.JComponent, java.text.DecimalFormat)}) <br>
     * @param tableFormattingInfos the common formatter information<br>
     * @param pluginColumns plugin columns that should be added to the end of the column model<br>
     * @return DefaultTableColumnModel with the helpdesk standard column definition.<br>
     */
    public static DefaultTableColumnModel getOrderTableColumnModel( HelpDeskClient instance,
                               JComponent fontMetricsProvider,
                               GeneralFormattingInformation tableFormattingInfos,
                               ArrayList<AdditionalTicketTableColumn> pluginColumns) {

        // A null plugin list is treated as empty, so the column count below and the plugin loop
        // near the end need no null checks.
        if (pluginColumns == null) {
            pluginColumns = new ArrayList<AdditionalTicketTableColumn>();
        }

        // Plugin columns are appended after the fixed ones, so every array is sized for both; with
        // three plugins they occupy positions getDefaultColumnCount() through
        // getDefaultColumnCount() + 2.
        int currentColumnCount = OrderDataTableModel.getDefaultColumnCount() + pluginColumns.size();
        // Parallel arrays indexed by column position; only the fixed-column loop reads them, since
        // plugin columns take these values from their own definitions. Entries never passed to
        // setColumnValues keep Java's array defaults: hidden, width 0, marker 0.
        boolean[] visibleDefinition = new boolean[currentColumnCount];
        int[] widthDefinition = new int[currentColumnCount];
        int[] subMenue = new int[currentColumnCount];

        /* Build applications table model */
        setColumnValues( 0, visibleDefinition, true, widthDefinition, 0, subMenue, 0 ); // Prio
        setColumnValues( 1, visibleDefinition, true, widthDefinition, 0, subMenue, 0 ); // Status
        setColumnValues( 2, visibleDefinition, true, widthDefinition, 0, subMenue, 0 ); // Deadline
        setColumnValues( 3, visibleDefinition, true, widthDefinition, 0, subMenue, 0 ); // Anhang
        setColumnValues( 4, visibleDefinition, true, widthDefinition, 70, subMenue, 0 ); // Kundennr
        setColumnValues( 5, visibleDefinition, true, widthDefinition, 150, subMenue, 0 ); // Kunde
        setColumnValues( 6, visibleDefinition, true, widthDefinition, 50, subMenue, 1 ); // Abteilung
        setColumnValues( 7, visibleDefinition, true, widthDefinition, 50, subMenue, 0 ); // Kategorie
        setColumnValues( 8, visibleDefinition, true, widthDefinition, 0, subMenue, 0 ); // Eingabe
        setColumnValues( 9, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); // xSetx14
        setColumnValues( 10, visibleDefinition, false, widthDefinition, 0, subMenue, 0 ); // Ausgabe
        setColumnValues( 11, visibleDefinition, false, widthDefinition, 0, subMenue, 0 ); // Fällig
        setColumnValues( 12, visibleDefinition, false, widthDefinition, 0, subMenue, 0 ); // fälligAlgo
        setColumnValues( 13, visibleDefinition, true, widthDefinition, 50, subMenue, 0 ); //TNr
        setColumnValues( 14, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //AnsprechpartnerK
        setColumnValues( 15, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); //Organisation
        setColumnValues( 16, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); //ResID
        setColumnValues( 17, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); //Status
        setColumnValues( 18, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); //RessourceGruppe
        setColumnValues( 19, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); //xSetx18
        setColumnValues( 20, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); //xSetx19
        setColumnValues( 21, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); //xSetx20
        setColumnValues( 22, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //Anrede
        setColumnValues( 23, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //Vorname
        setColumnValues( 24, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //Telefon
        setColumnValues( 25, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //Eamil
        setColumnValues( 26, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //Freitextfeld1
        setColumnValues( 27, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //Freitextfeld2
        setColumnValues( 28, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //xSetx2
        setColumnValues( 29, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //xSetx3
        setColumnValues( 30, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //xSetx4
        setColumnValues( 31, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //xSetx5
        setColumnValues( 32, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //xSetx6
        setColumnValues( 33, visibleDefinition, false, widthDefinition, 0, subMenue, 0 ); // Bundle Image
        setColumnValues( 34, visibleDefinition, false, widthDefinition, 0, subMenue, 0 ); // xSetx25 Image
        setColumnValues( 35, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); // xSetx25

        setColumnValues( 36, visibleDefinition, true, widthDefinition, 0, subMenue, 0 );  // Bild words together with MasterAndSlave
        setColumnValues( 37, visibleDefinition, true, widthDefinition, 50, subMenue, 0 );  //MasterAndSlave
        setColumnValues( 38, visibleDefinition, true, widthDefinition, 0, subMenue, 0 ); // masterandSLaveCount

        setColumnValues( 39, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //Info
        setColumnValues( 40, visibleDefinition, false, widthDefinition, 0, subMenue, 0 ); // Zeiten
        setColumnValues( 41, visibleDefinition, false, widthDefinition, 20, subMenue, 0 ); // xSetx51
        setColumnValues( 42, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); // Escalation date
        setColumnValues( 43, visibleDefinition, false, widthDefinition, 0, subMenue, 0 ); //Escalation
        setColumnValues( 44, visibleDefinition, false, widthDefinition, 50, subMenue, 1 ); //xSetx44
        setColumnValues( 45, visibleDefinition, false, widthDefinition, 0, subMenue, 0 ); //Termin Vereinbarung

        // Index 46 is configured only while the optional predefined ticket field is in use;
        // otherwise, where the arrays reach that index, it stays hidden with width 0 and marker 0.
        // The same check guards its label further down.
        if (OrderDataTableModel.OptionalFields.PREDEFINED_TICKETFIELD5.inUse()) {
            setColumnValues( 46, visibleDefinition, false, widthDefinition, 50, subMenue, 0 ); //xSetx21
        }

        // The image-displayables renderer from the shared formatting information is handed to
        // columns 0, 34 and 36 below, so setting its image provider here serves all three of them.
        tableFormattingInfos.getImageDisplayablesRenderer().setImageProvider(instance);

        // Slots from getDefaultColumnCount() upward stay null until the plugin loop fills them.
        ExtendedTableColumn[] columns = new ExtendedTableColumn[currentColumnCount];

        // Every fixed column gets its stored visibility, width and marker, a comparator and an
        // OrderListCellRenderer wrapper; the specific renderers assigned later go inside that
        // wrapper.
        for ( int i = 0; i < OrderDataTableModel.getDefaultColumnCount(); i++ ) {
            columns[i] = new ExtendedTableColumn( i );
            columns[i].setVisible( visibleDefinition[i] );
            columns[i].setInitialWidth( widthDefinition[i] );
            columns[i].setMarker( subMenue[i] );
            // The data-type table has 46 entries, covering indexes 0 to 45; any fixed column
            // beyond it, such as index 46, falls back to data type 0. The comparator is whatever
            // TableUtlities.setColumnSpecificValues returns, and that call also receives the
            // column itself.
            if ( i < LIST_COLUMN_DATA_TYPS.length ) {
                columns[i].setComparator( TableUtlities.setColumnSpecificValues( LIST_COLUMN_DATA_TYPS[i], columns[i] ) );
            } else {
                columns[i].setComparator( TableUtlities.setColumnSpecificValues( 0, columns[i] ) );

            }
            // The wrapper has to be set before any setInternalRenderer call on this column,
            // because that method casts the column's renderer to OrderListCellRenderer.
            columns[i].setCellRenderer( new OrderListCellRenderer( tableFormattingInfos ) );
        }
        columns[0].setLabels( ResourceCache.getResourceImage("column_prio_16.gif"), //$NON-NLS-1$
                HelpDeskClient.getCombinedTranslation( "Men0", instance.getInstanceProperty( "xSetx14" ) ) );
        setInternalRenderer( columns[0], tableFormattingInfos.getImageDisplayablesRenderer() );

        columns[1].setLabels( ResourceCache.getResourceImage("column_status_16.gif"), //$NON-NLS-1$
                HelpDeskClient.getCombinedTranslation( "Men0", HelpDeskClient.getTranslation( "255" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$

        // A new status renderer is created for this table and gets the client as its image
        // provider before it is wrapped.
        StatusImageCellRenderer statusRenderer = new StatusImageCellRenderer();
        statusRenderer.setImageProvider( instance );
        setInternalRenderer( columns[1], statusRenderer );

        columns[2].setLabels( ResourceCache.getResourceImage("column_deadline_16.gif"), //$NON-NLS-1$
                HelpDeskClient.getCombinedTranslation( "Men0", "Deadline" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // The deadline column's inner renderer is built from DeadlineDisplay.DEADLINE_IMAGES;
        // column 43 uses the same kind of renderer with EscalationDisplay.ESCALATION_IMAGES.
        setInternalRenderer( columns[2], new ArrayImageCellRenderer( DeadlineDisplay.DEADLINE_IMAGES ) );
        // Column 10 gets its date renderer here, separately from the other date columns; its label
        // comes from the loop below, key Men10.
        setInternalRenderer( columns[10], tableFormattingInfos.getDateRenderer() );

        columns[3].setLabels( ResourceCache.getResourceImage("bueroklammer_16.gif"), HelpDeskClient.getTranslation( "Men3" ) ); //$NON-NLS-1$ 
        setInternalSingleImageCellRenderer( columns[3], "bueroklammer_16.gif" ); //$NON-NLS-1$

        columns[4].setLabels( instance.getInstanceProperty( "xSetx15" ) ); //$NON-NLS-1$
        // Columns 5 to 14 take their labels from the translation keys Men5 to Men14, e.g. column 7
        // reads Men7. Column 9 is left blank here and relabelled from an instance property further
        // down, and column 4 was already labelled from an instance property.
        for ( int i = 5; i < 15; i++ ) {
            if ( i == 9 ) {
                columns[i].setLabels( "" ); //NON-NLS-1
            } else {

                columns[i].setLabels( HelpDeskClient.getTranslation( "Men" + Integer.toString( i ) ) ); //$NON-NLS-1$

            }
        }
        // Column 8's maximum width is raised and never lowered, so its translated header fits;
        // this depends on the loop above having set the header, since the width is computed from
        // it.
        int minLabel = ComponentAdjustment.calcTableColumnWidth(columns[8].getHeaderValue().toString());
        if (columns[8].getMaxWidth() < minLabel) {
            columns[8].setMaxWidth(minLabel);
        }
        // Columns 8, 11, 12 and 45 each get the renderer from getDateRenderer() inside their own
        // OrderListCellRenderer.
        setInternalRenderer( columns[8], tableFormattingInfos.getDateRenderer() );
        setInternalRenderer( columns[12], tableFormattingInfos.getDateRenderer() );
        setInternalRenderer( columns[11], tableFormattingInfos.getDateRenderer() );
        setInternalRenderer( columns[45], tableFormattingInfos.getDateRenderer() );
        columns[45].setLabels(HelpDeskClient.getTranslation("TerminVereinbarungLabel")); //$NON-NLS-1$
        columns[9].setLabels( instance.getInstanceProperty( "xSetx14" ) ); //$NON-NLS-1$ - xSetx14
        // Column 9 replaces the comparator chosen from the data-type table with
        // TableSortModel.COMPARABLE_COMAPRATOR.
        columns[9].setComparator(TableSortModel.COMPARABLE_COMAPRATOR);
        // The ticket-number column's maximum width is the larger of its header width and the
        // widest number the shared formatter produces in the given component's font; a header of
        // 40 and numbers of 55 give 55.
        minLabel = ComponentAdjustment.calcTableColumnWidth(columns[13].getHeaderValue().toString());
        int maxNeeded = ComponentAdjustment.getMaxNumberLength( fontMetricsProvider, tableFormattingInfos.getNumberFormatter() );
        columns[13].setMaxWidth( Math.max(minLabel, maxNeeded));
        setInternalRenderer( columns[13], new OrderNumberCellRenderer() );
        // The username column gets a matching renderer and TableUtlities.USERNAME_COMAPRATOR,
        // which replaces the data-type comparator.
        setInternalRenderer(columns[14], new UsernameCellRenderer());
        columns[14].setComparator(TableUtlities.USERNAME_COMAPRATOR);
        columns[15].setLabels( instance.getInstanceProperty( "xSetx13" ) );
        columns[16].setLabels( HelpDeskClient.getTranslation( "ResID" ) ); //$NON-NLS-1$
        columns[17].setLabels( "Status" );
        columns[18].setLabels( instance.getInstanceProperty( "xSetx17" ) );
        columns[19].setLabels( instance.getInstanceProperty( "xSetx18" ) );
        columns[20].setLabels( instance.getInstanceProperty( "xSetx19" ) );
        columns[21].setLabels( instance.getInstanceProperty( "xSetx20" ) );
        columns[22].setLabels( instance.getInstanceProperty( "xSetx16" ) ); //$NON-NLS-1$ Anrede
        columns[23].setLabels( HelpDeskClient.getTranslation( "Vorname" ) ); //$NON-NLS-1$ Vorname
        columns[24].setLabels( HelpDeskClient.getTranslation( "Telefon" ) ); //$NON-NLS-1$ Telefon
        columns[25].setLabels( instance.getInstanceProperty( "xSetx1" ) ); //$NON-NLS-1$ Email
        // Columns 26 and 27 take their headers from getDisplayNameForColumn rather than from
        // getInstanceProperty.
        columns[26].setLabels( instance.getDisplayNameForColumn("xSetx45") ); //$NON-NLS-1$ Freitextfeld1
        columns[27].setLabels( instance.getDisplayNameForColumn("xSetx46") );
        columns[28].setLabels( instance.getInstanceProperty( "xSetx2" ) );
        columns[29].setLabels( instance.getInstanceProperty( "xSetx3" ) );
        columns[30].setLabels( instance.getInstanceProperty( "xSetx4" ) );
        columns[31].setLabels( instance.getInstanceProperty( "xSetx5" ) );
        columns[32].setLabels( instance.getInstanceProperty( "xSetx6" ) );
        // Image columns pair an icon with a text label; the text joins two strings with no
        // separator between them.
        columns[33].setLabels( ResourceCache.getResourceImage("ticket_bunch_16.gif"), //$NON-NLS-1$
                HelpDeskClient.getTranslation( "BuendelnD" ) + HelpDeskClient.getTranslation( "Bild" ) ); 
        setInternalSingleImageCellRenderer( columns[33], "ticket_bunch_16.gif" ); //$NON-NLS-1$
        columns[34].setLabels( ResourceCache.getResourceImage("blueball.gif"), //$NON-NLS-1$
                instance.getInstanceProperty( "xSetx25" ) + HelpDeskClient.getTranslation( "Bild" ) );
        setInternalRenderer( columns[34], tableFormattingInfos.getImageDisplayablesRenderer() );
        columns[35].setLabels( instance.getInstanceProperty( "xSetx25" ) );

        columns[36].setLabels( ResourceCache.getResourceImage("master_and_slave.gif"), //$NON-NLS-1$
                instance.getInstanceProperty( "xSetx29" ) + HelpDeskClient.getTranslation( "Bild" ) );
        setInternalRenderer( columns[36], tableFormattingInfos.getImageDisplayablesRenderer() );
        columns[37].setLabels( instance.getInstanceProperty( "xSetx29" ) );

        // The link-count column uses the centred number renderer, and its text label appends the
        // LinkCount translation to the xSetx29 property, which columns 36 and 37 also use.
        columns[38].setLabels( ResourceCache.getResourceImage( "count.gif" ),  //$NON-NLS-1$
                instance.getInstanceProperty( "xSetx29" ) + HelpDeskClient.getTranslation( "LinkCount" ) );
        setInternalRenderer( columns[38], tableFormattingInfos.getCenteredNumberRenderer() );

        // Column 39 joins the Info translation and the xSetx1 property with a hyphen; no inner
        // renderer is set for it here.
        columns[39].setLabels( HelpDeskClient.getTranslation( "Info" ) + '-' + instance.getInstanceProperty( "xSetx1" ) );  //$NON-NLS-1$

        columns[40].setLabels( HelpDeskClient.getTranslation( "Zeiten" ) );
        // Columns 40 and 41 both use the duration format from the formatting information as their
        // inner renderer.
        setInternalRenderer( columns[40], tableFormattingInfos.getDurationFormat() );
        columns[41].setLabels( instance.getInstanceProperty( "xSetx51" ) );
        setInternalRenderer( columns[41], tableFormattingInfos.getDurationFormat() );
        columns[42].setLabels( HelpDeskClient.getTranslation( "Eska" ) );
        setInternalRenderer( columns[42], tableFormattingInfos.getDateRenderer() );

        columns[43].setLabels(ResourceCache.getResourceImage("eskalation_blue_16.gif"), //$NON-NLS-1$
                (HelpDeskClient.getTranslation( "Eska" ) + HelpDeskClient.getTranslation( "Bild" ) )); 
        setInternalRenderer( columns[43], new ArrayImageCellRenderer( EscalationDisplay.ESCALATION_IMAGES ) );
        // Hands the escalation image, escalation date and deadline column objects to the shared
        // formatting information.
        tableFormattingInfos.setEscalationColumns(columns[43], columns[42], columns[2]);
        columns[44].setLabels( instance.getInstanceProperty( "xSetx44" ) );

        // Uses the same condition as the setColumnValues call for index 46, so this label is only
        // set on a column that was configured above.
        if (OrderDataTableModel.OptionalFields.PREDEFINED_TICKETFIELD5.inUse()) {
            columns[46].setLabels( instance.getInstanceProperty( "xSetx21" ) );
        }

        // Plugin columns are built from their definitions alone, without the data-type table:
        // position, header, visibility, width, marker, and optionally a renderer and comparator.
        for (int i = 0; i < pluginColumns.size(); i++) {
            int columnPos = OrderDataTableModel.getDefaultColumnCount() + i;
            AdditionalTicketTableColumn columnDef = pluginColumns.get(i);
            columns[columnPos] = new ExtendedTableColumn(columnPos);
            String displayName = columnDef.getHeaderName();
            Object headerValue = columnDef.getHeaderImage();
            if (headerValue == null) {
                // no image given - use text
                headerValue = displayName;
            }
            // The header value may be an image or the name, while the second label is always the
            // plain name.
            columns[columnPos].setLabels(headerValue, displayName);
            columns[columnPos].setVisible(columnDef.isVisible());
            columns[columnPos].setInitialWidth(columnDef.getWidth());
            columns[columnPos].setMarker(columnDef.menuKey());
            // Only a plugin column that brings its own renderer gets the OrderListCellRenderer
            // wrapper, set first because setInternalRenderer casts to it; otherwise no renderer is
            // assigned here.
            TableCellRenderer rendy = columnDef.getTableCellRenderer();
            if (rendy != null) {
                columns[columnPos].setCellRenderer( new OrderListCellRenderer( tableFormattingInfos ) );
                setInternalRenderer(columns[columnPos], rendy );
            }
            // A null comparator leaves the column without a comparator set here.
            Comparator<Object> comparator = columnDef.getColumnComparator();
            if (comparator != null) {
                columns[columnPos].setComparator(comparator);
            }
        }

        // All columns, fixed and plugin, are passed with the key EListS to
        // ExtendedTableColumn.loadUserTableDefinition, and its result is the model returned.
        return ExtendedTableColumn.loadUserTableDefinition( instance, "EListS", columns ); //$NON-NLS-1$
    }

    /**
     * Wraps a SingleImageCellRenderer showing the named resource image into the column's
     * OrderListCellRenderer; used for columns 3 and 33.
     */
    private static void setInternalSingleImageCellRenderer(ExtendedTableColumn column,
            String imageName) {
        SingleImageCellRenderer internalRenderer = new SingleImageCellRenderer();
        internalRenderer.setImage(ResourceCache.getResourceImage(imageName));
        setInternalRenderer(column, internalRenderer);
    }

    /**
     * Sets the renderer that is wrapped by the column's OrderListCellRenderer.
     *
     * @param column the column whose cell renderer is an OrderListCellRenderer
     * @param renderer the renderer to wrap
     */
    private static void setInternalRenderer( ExtendedTableColumn column, TableCellRenderer renderer ) {
        // Throws ClassCastException if the column's renderer is not an OrderListCellRenderer, so
        // callers set that wrapper first. The wrapper remains the column's renderer, and the given
        // one becomes its inner renderer.
        OrderListCellRenderer rendererToModify = (OrderListCellRenderer) column.getCellRenderer();
        rendererToModify.setGenuineRenderer( renderer );
    }

    /**
     * Static workflow table colum model.<br>
     * Use this only with the new ExtendedTable, to include the new Workflow fields.<br>
     *
     * @param imageProvider as OrderListImageProvider.<br>
     * @param fontMetricsProvider common component for font metrics (required for
     *        {@link ComponentAdjustment#getMaxNumberLength(javax.swing.JComponent, java.text.DecimalFormat)}) <br>
     * @param tableFormattingInfos the common formatter information<br>
     * @return DefaultTableColumnModel with the helpdesk standard column definition.<br>
     */
    public static DefaultTableColumnModel getWorklowTableColumnModel( HelpdeskConfigurationProvider imageProvider,
                                                       JComponent fontMetricsProvider,
                                                       GeneralFormattingInformation tableFormattingInfos ) {
        // Unlike the ticket list, the workflow table always has nine columns, matching the nine
        // entries of WF_COLUMN_DATATYPS, with no plugin columns and no saved user definition;
        // renderers are assigned directly rather than wrapped.
        ExtendedTableColumn[] columns = new ExtendedTableColumn[9];

        for ( int i = 0; i < 9; i++ ) {
            columns[i] = new ExtendedTableColumn( i );
            // The comparator returned by setColumnSpecificValues is discarded here, unlike in the
            // ticket list; only the call's effect on the column remains.
            TableUtlities.setColumnSpecificValues( WF_COLUMN_DATATYPS[i], columns[i] );
            // Every column starts with the default renderer; columns 0, 1, 2, 4, 5, 6 and 8
            // replace it below, so only columns 3 and 7 keep it.
            columns[i].setCellRenderer( tableFormattingInfos.getDefaultTableCellRenderer() );
        }

        columns[0].setLabels( ResourceCache.getResourceImage("column_status_16.gif"), //$NON-NLS-1$
                HelpDeskClient.getCombinedTranslation( "Men0", HelpDeskClient.getTranslation( "255" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$

        StatusImageCellRenderer statusRenderer = new StatusImageCellRenderer();
        statusRenderer.setImageProvider( imageProvider );
        columns[0].setCellRenderer( statusRenderer );

        columns[1].setLabels( ResourceCache.getResourceImage("bueroklammer_16.gif"), HelpDeskClient.getTranslation( "Men3" ) ); //$NON-NLS-1$

        SingleImageCellRenderer attachmentsRenderer = new SingleImageCellRenderer();
        attachmentsRenderer.setImage( ResourceCache.getResourceImage("bueroklammer_16.gif") ); //$NON-NLS-1$
        columns[1].setCellRenderer( attachmentsRenderer );
        columns[2].setLabels( HelpDeskClient.getTranslation( "Men13" ) ); //$NON-NLS-1$
        // Maximum and minimum width are both set to the widest formatted number, which fixes the
        // column at that width.
        columns[2].setMaxWidth( ComponentAdjustment.getMaxNumberLength( fontMetricsProvider,
            tableFormattingInfos.getNumberFormatter() ) );
        columns[2].setMinWidth( columns[2].getMaxWidth() );
        columns[2].setCellRenderer( tableFormattingInfos.getCenteredNumberRenderer() );
        columns[3].setLabels( HelpDeskClient.getTranslation( "Men5" ) ); //$NON-NLS-1$

        ImageIcon icon = ResourceCache.getResourceImage("vorausetzung.gif"); //$NON-NLS-1$
        columns[4].setLabels( icon, HelpDeskClient.getTranslation( "Voraussetzung" ) ); //$NON-NLS-1$
        columns[4].setMaxWidth( ComponentAdjustment.getMaxNumberLength( fontMetricsProvider,
            tableFormattingInfos.getNumberFormatter() ) );
        // The prerequisite columns can shrink to their icon width plus 5 pixels but grow no wider
        // than the widest formatted number.
        columns[4].setMinWidth( icon.getIconWidth() + 5 );
        columns[4].setCellRenderer( tableFormattingInfos.getCenteredNumberRenderer() );
        icon = ResourceCache.getResourceImage("vorausetzung2.gif"); //$NON-NLS-1$
        columns[5].setLabels( icon, HelpDeskClient.getTranslation( "Voraussetzung" ) ); //$NON-NLS-1$
        columns[5].setMaxWidth( ComponentAdjustment.getMaxNumberLength( fontMetricsProvider,
            tableFormattingInfos.getNumberFormatter() ) );
        columns[5].setMinWidth( icon.getIconWidth() + 5 ); // space before and after
        columns[5].setCellRenderer( tableFormattingInfos.getCenteredNumberRenderer() );
        columns[6].setLabels( HelpDeskClient.getTranslation( "Spaetestens" ) ); // Spätestens
        // The maximum width is only raised, to fit the menu label, and never drops below what the
        // column already had.
        int width = ComponentAdjustment.calcTableColumnWidth(columns[6].getMenuLabel());
        width = Math.max(width, columns[6].getMaxWidth());
        columns[6].setMaxWidth( width); // make sure the label fits
        columns[6].setCellRenderer( tableFormattingInfos.getDateRenderer() );
        columns[7].setLabels( HelpDeskClient.getTranslation( "ResID" ) ); // Ressource
        columns[8].setLabels( "Deadline" );
        columns[8].setCellRenderer( tableFormattingInfos.getDateRenderer() );

        // Columns are added in array order, so their order in the model matches the index each
        // ExtendedTableColumn was built with.
        DefaultTableColumnModel dtcm = new MoveControlTableColumnModel();

        for ( int i = 0; i < columns.length; i++ ) {
            dtcm.addColumn( columns[i] );
        }

        return dtcm;
    }

    /**
     * Set the column values
     *
     * @param row as position of the column.<br>
     * @param visibleDefinition to set the visible.<br>
     * @param visible as visible boolean
     * @param widthDefinition to set the width.<br>
     * @param width as width
     * @param subMenue to set the marker.<br>
     * @param marker as marker to generate seperator lines
     */
    private static void setColumnValues(int row,
                        boolean[] visibleDefinition,
                        boolean visible,
                        int[] widthDefinition,
                        int width,
                        int[] subMenue,
                        int marker ) {

        // Writes one column's visibility, width and marker at the same index of the three parallel
        // arrays; the index must be below the arrays' length, the fixed plus plugin column count,
        // or an ArrayIndexOutOfBoundsException is thrown.
        visibleDefinition[row] = visible;
        widthDefinition[row] = width;
        subMenue[row] = marker;
    }
}
