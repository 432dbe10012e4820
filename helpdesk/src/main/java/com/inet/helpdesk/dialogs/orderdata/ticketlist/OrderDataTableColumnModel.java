/*
 * Builds the Swing column models for two ticket tables: the full ticket list and a fixed
 * nine-column workflow table. For the ticket list, per-column visibility, initial width and menu
 * marker are first written into three parallel arrays. Those arrays then seed one
 * ExtendedTableColumn per default column. Each of these columns gets an OrderListCellRenderer
 * wrapper whose inner renderer is swapped per column. Plugin columns are appended after the
 * defaults, and the whole array goes through the stored user table definition. The workflow model
 * sets renderers directly, without the wrapper, and returns a MoveControlTableColumnModel with no
 * user definition applied.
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

public class OrderDataTableColumnModel
{

    /**
     * Data type code for each of the nine workflow columns, indexed by column position and passed
     * to TableUtlities.setColumnSpecificValues; it must hold at least nine entries.
     */
    final static int[] WF_COLUMN_DATATYPS =
    {
        3, 3, 0, 0, 0, 0, 1, 0, 1
    };

    /**
     * Data type code for each default ticket-list column, indexed by column position; it holds 46
     * entries, so the default column count may not exceed 46 without adding entries here.
     */
    final static int[] LIST_COLUMN_DATA_TYPS =
    {
            3, 3, 3, 3, 0, 0, 0, 0, 1, 0, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 3, 0, 2, 0, 5, 5, 1, 3, 0, 0
    };

    /**
     * Returns the ticket-list column model; pluginColumns may be null, and the formatting object
     * is changed as a side effect (image provider, escalation columns).
     */
    public static DefaultTableColumnModel getOrderTableColumnModel(HelpDeskClient instance, JComponent fontMetricsProvider, GeneralFormattingInformation tableFormattingInfos, ArrayList<AdditionalTicketTableColumn> pluginColumns)
    {
        // A null list is replaced by an empty one, so the later size and loop code needs no null
        // checks.
        if(pluginColumns == null)
            pluginColumns = new ArrayList<AdditionalTicketTableColumn>();
        
        // Plugin columns are numbered directly after the default ones, so the arrays cover both
        // ranges.
        int currentColumnCount = OrderDataTableModel.getDefaultColumnCount() + pluginColumns.size();
        
        // The three arrays run in parallel by column index; entries never written keep Java
        // defaults of false, 0 and 0.
        boolean[] visibleDefinition = new boolean[currentColumnCount];
        int[] widthDefinition = new int[currentColumnCount];
        int[] subMenue = new int[currentColumnCount];

        // Writes for indexes 0 to 44 are unconditional, so the default column count must be larger
        // than 44.
        setColumnValues(0, visibleDefinition, true, widthDefinition, 0, subMenue, 0);
        setColumnValues(1, visibleDefinition, true, widthDefinition, 0, subMenue, 0);
        setColumnValues(2, visibleDefinition, true, widthDefinition, 0, subMenue, 0);
        setColumnValues(3, visibleDefinition, true, widthDefinition, 0, subMenue, 0);
        setColumnValues(4, visibleDefinition, true, widthDefinition, 70, subMenue, 0);
        setColumnValues(5, visibleDefinition, true, widthDefinition, 150, subMenue, 0);
        setColumnValues(6, visibleDefinition, true, widthDefinition, 50, subMenue, 1);
        setColumnValues(7, visibleDefinition, true, widthDefinition, 50, subMenue, 0);
        setColumnValues(8, visibleDefinition, true, widthDefinition, 0, subMenue, 0);
        setColumnValues(9, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
        
        setColumnValues(10, visibleDefinition, false, widthDefinition, 0, subMenue, 0);
        setColumnValues(11, visibleDefinition, false, widthDefinition, 0, subMenue, 0);
        setColumnValues(12, visibleDefinition, false, widthDefinition, 0, subMenue, 0);

        setColumnValues(13, visibleDefinition, true, widthDefinition, 50, subMenue, 0);
        
        setColumnValues(14, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(15, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
        
        setColumnValues(16, visibleDefinition, false, widthDefinition, 50, subMenue, 0); 
        setColumnValues(17, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
        setColumnValues(18, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
        setColumnValues(19, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
        
        setColumnValues(20, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
        setColumnValues(21, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
        setColumnValues(22, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(23, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(24, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(25, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(26, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(27, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(28, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(29, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(30, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(31, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        setColumnValues(32, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        
        setColumnValues(33, visibleDefinition, false, widthDefinition, 0, subMenue, 0);
        setColumnValues(34, visibleDefinition, false, widthDefinition, 0, subMenue, 0);
        setColumnValues(35, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
        setColumnValues(36, visibleDefinition, true, widthDefinition, 0, subMenue, 0);
        setColumnValues(37, visibleDefinition, true, widthDefinition, 50, subMenue, 0);
        setColumnValues(38, visibleDefinition, true, widthDefinition, 0, subMenue, 0);
        setColumnValues(39, visibleDefinition, false, widthDefinition, 50, subMenue, 1);
        
        setColumnValues(40, visibleDefinition, false, widthDefinition, 0, subMenue, 0);
        setColumnValues(41, visibleDefinition, false, widthDefinition, 20, subMenue, 0);
        
        setColumnValues(42, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
        setColumnValues(43, visibleDefinition, false, widthDefinition, 0,  subMenue, 0);
        setColumnValues(44, visibleDefinition, false, widthDefinition, 50, subMenue, 1);

        //always hidden if not in use
        if(OrderDataTableModel.OptionalFields.PREDEFINED_TICKETFIELD5.inUse())
            setColumnValues(45, visibleDefinition, false, widthDefinition, 50, subMenue, 0);
           
        // The shared image renderer must have its provider set before it is attached below,
        // because columns 0, 34 and 36 all reuse this one renderer instance.
        tableFormattingInfos.getImageDisplayablesRenderer().setImageProvider(instance);
        
        ExtendedTableColumn[] columns = new ExtendedTableColumn[currentColumnCount];
        
        // Only default columns are built here; plugin slots stay null until the plugin loop below
        // fills them.
        for(int i = 0; i< OrderDataTableModel.getDefaultColumnCount();i++)
        {
            ExtendedTableColumn col = columns[i] = new ExtendedTableColumn(i);
            col.setVisible(visibleDefinition[i]);
            col.setInitialWidth(widthDefinition[i]);
            col.setMarker(subMenue[i]);
            // setColumnSpecificValues derives the sort comparator from the data type code; columns
            // 9 and 14 replace it later.
            col.setComparator(TableUtlities.setColumnSpecificValues(LIST_COLUMN_DATA_TYPS[i], columns[i]));
            // Every default column is wrapped in an OrderListCellRenderer, which
            // setInternaRenderer depends on when it casts the column renderer.
            col.setCellRenderer(new OrderListCellRenderer(tableFormattingInfos));            
        }
        
        //set all labels and such stuff

        //first priority
        columns[0].setLabels(ResourceCache.getResourceImage("column_prio_16.gif"), HelpDeskClient.getCombinedTranslation("Men0", instance.getInstanceProperty("xSetx14")));
        // The priority column reuses the shared image renderer prepared above.
        setInternaRenderer(columns[0], tableFormattingInfos.getImageDisplayablesRenderer());

        //second status
        columns[1].setLabels(ResourceCache.getResourceImage("column_status_16.gif"), HelpDeskClient.getCombinedTranslation("Men0", HelpDeskClient.getTranslation("255")));       
        StatusImageCellRenderer statusRenderer = new StatusImageCellRenderer();
        // The status renderer gets its images from the client instance, like the shared image
        // renderer.
        statusRenderer.setImageProvider(instance);
        setInternaRenderer(columns[1], statusRenderer);

        //third deadline
        columns[2].setLabels(ResourceCache.getResourceImage("column_deadline_16.gif"), HelpDeskClient.getCombinedTranslation("Men0", "Deadline"));       
        setInternaRenderer(columns[2], new ArrayImageCellRenderer(DeadlineDisplay.DEADLINE_IMAGES));
        // Column 10 gets a date renderer here, while its label comes from the menu loop below.
        setInternaRenderer(columns[10], tableFormattingInfos.getDateRenderer());

        //buro klammer
        columns[3].setLabels(ResourceCache.getResourceImage("bueroklammer_16.gif"), HelpDeskClient.getTranslation("Men3"));
        // The attachment column draws the same image as its header for each cell.
        setInternalSingleImageCellRenderer(columns[3], "bueroklammer_16.gif");

        //general info
        columns[4].setLabels(instance.getInstanceProperty("xSetx15"));

        //Menu-items...
        for(int i = 5 ; i < 15 ;i++)
        {
            // Labels columns 5 to 14 from translation keys built as "Men" plus the index, for
            // example "Men8" for column 8; column 9 is relabeled afterwards.
            columns[i].setLabels(HelpDeskClient.getTranslation("Men"+i));
        }
        
        // The label must already be set by the loop above, because its width is measured from the
        // header text.
        int minLabel = ComponentAdjustment.calcTableColumnWidth(columns[8].getHeaderValue().toString());
        // Only widens: if the label needs 80 pixels and the max width is 60, the max becomes 80; a
        // larger max width is kept.
        if(columns[8].getMaxWidth() < minLabel)
            columns[8].setMaxWidth(minLabel);

        setInternaRenderer(columns[8], tableFormattingInfos.getDateRenderer());
        setInternaRenderer(columns[12], tableFormattingInfos.getDateRenderer());
        setInternaRenderer(columns[11], tableFormattingInfos.getDateRenderer());

        //especial column renderer
        
        columns[9].setLabels(instance.getInstanceProperty("xSetx14"));
        // Replaces the comparator derived from the data type table for this column.
        columns[9].setComparator(TableSortModel.COMPARABLE_COMAPRATOR);
        
        minLabel = ComponentAdjustment.calcTableColumnWidth(columns[13].getHeaderValue().toString());
        int maxNeeded = ComponentAdjustment.getMaxNumberLength(fontMetricsProvider,tableFormattingInfos.getNumberFormatter());
        // The column is capped at the larger of label width and widest formatted number; with a
        // 60-pixel label and 45-pixel numbers the max width becomes 60.
        columns[13].setMaxWidth(Math.max(minLabel,maxNeeded));
        setInternaRenderer(columns[13], new OrderNumberCellRenderer());

        setInternaRenderer(columns[14], new UsernameCellRenderer());
        // Username sorting replaces the comparator derived from the data type table.
        columns[14].setComparator(TableUtlities.USERNAME_COMAPRATOR);

        columns[15].setLabels(instance.getInstanceProperty("xSetx13"));
        columns[16].setLabels(HelpDeskClient.getTranslation("ResID"));
        // A fixed literal label, not a translation or instance property.
        columns[17].setLabels("Status");

        
        columns[18].setLabels(instance.getInstanceProperty("xSetx17"));
        columns[19].setLabels(instance.getInstanceProperty("xSetx18"));
        columns[20].setLabels(instance.getInstanceProperty("xSetx19"));
        columns[21].setLabels(instance.getInstanceProperty("xSetx20"));
        columns[22].setLabels(instance.getInstanceProperty("xSetx16"));
        columns[23].setLabels(HelpDeskClient.getTranslation("Vorname"));
        columns[24].setLabels(HelpDeskClient.getTranslation("Telefon"));
        columns[25].setLabels(instance.getInstanceProperty("xSetx1"));
        // Columns 26 and 27 take their labels from getDisplayNameForColumn, unlike the
        // neighbouring columns that read instance properties.
        columns[26].setLabels(instance.getDisplayNameForColumn("xSetx45")); 
        columns[27].setLabels(instance.getDisplayNameForColumn("xSetx46")); 
        columns[28].setLabels(instance.getInstanceProperty("xSetx2"));
        columns[29].setLabels(instance.getInstanceProperty("xSetx3"));
        columns[30].setLabels(instance.getInstanceProperty("xSetx4"));
        columns[31].setLabels(instance.getInstanceProperty("xSetx5"));
        columns[32].setLabels(instance.getInstanceProperty("xSetx6"));
        // column 33 is for local bunches
        columns[33].setLabels(ResourceCache.getResourceImage("ticket_bunch_16.gif"),HelpDeskClient.getTranslation("BuendelnD") + HelpDeskClient.getTranslation("Bild"));
        // Same image-only rendering as the attachment column, here with the bunch icon.
        setInternalSingleImageCellRenderer(columns[33], "ticket_bunch_16.gif");
        // column 34-36 for remote bunches
        columns[34].setLabels(ResourceCache.getResourceImage("blueball.gif"),instance.getInstanceProperty("xSetx25") +HelpDeskClient.getTranslation("Bild")); 
        // Column 34 shows the same kind of image content as 0 and 36, through the shared renderer.
        setInternaRenderer(columns[34], tableFormattingInfos.getImageDisplayablesRenderer());
        // Column 35 has only a text label and keeps the wrapper's default inner behaviour.
        columns[35].setLabels(instance.getInstanceProperty("xSetx25")); 
        
        columns[36].setLabels(ResourceCache.getResourceImage("master_and_slave.gif"),instance.getInstanceProperty("xSetx29") +HelpDeskClient.getTranslation("Bild")); 
        setInternaRenderer(columns[36], tableFormattingInfos.getImageDisplayablesRenderer());
        columns[37].setLabels(instance.getInstanceProperty("xSetx29")); 
        
        columns[38].setLabels(ResourceCache.getResourceImage("count.gif"),instance.getInstanceProperty("xSetx29") +HelpDeskClient.getTranslation("LinkCount"));  
        // The link count is drawn by the centered number renderer from the formatting info.
        setInternaRenderer(columns[38], tableFormattingInfos.getCenteredNumberRenderer());
        
        // column 39 always the combined info which field, if any, is visible
        columns[39].setLabels(HelpDeskClient.getTranslation("Info") + '-'+instance.getInstanceProperty("xSetx1"));
        
        // column 40 is call timing
        columns[40].setLabels(HelpDeskClient.getTranslation("Zeiten"));
        // Columns 40 and 41 both render durations through the same format object.
        setInternaRenderer(columns[40], tableFormattingInfos.getDurationFormat());
        
        // column 41 is total time
        columns[41].setLabels(instance.getInstanceProperty("xSetx51"));
        setInternaRenderer(columns[41],tableFormattingInfos.getDurationFormat());
        
        // column 42 for escalation date
        columns[42].setLabels(HelpDeskClient.getTranslation("Eska"));
        setInternaRenderer(columns[42], tableFormattingInfos.getDateRenderer());
        
        // column 43 for already escalated
        columns[43].setLabels(ResourceCache.getResourceImage("eskalation_blue_16.gif"),HelpDeskClient.getTranslation("Eska") + HelpDeskClient.getTranslation("Bild"));
        // The escalation image column selects its images from the EscalationDisplay image array.
        setInternaRenderer(columns[43], new ArrayImageCellRenderer(EscalationDisplay.ESCALATION_IMAGES));
        
        // Hands the escalation image, escalation date and deadline columns to the formatting info,
        // so that object holds references to these exact column instances.
        tableFormattingInfos.setEscalationColumns(columns[43], columns[42], columns[2]);

        // column for solution description
        columns[44].setLabels(instance.getInstanceProperty("xSetx44"));
        
        // if a predefined field is in use
        if(OrderDataTableModel.OptionalFields.PREDEFINED_TICKETFIELD5.inUse())
            columns[45].setLabels(instance.getInstanceProperty("xSetx21"));
        
        // Plugin columns take visibility, width and marker from their definitions instead of the
        // parallel arrays.
        for(int i=0;i<pluginColumns.size();i++)
        {
            // The first plugin lands at the default column count, the second one after it, and so
            // on.
            int columnPos = OrderDataTableModel.getDefaultColumnCount() + i;
            
            AdditionalTicketTableColumn columnDef = pluginColumns.get(i);
            ExtendedTableColumn col = columns[columnPos] = new ExtendedTableColumn(columnPos);
            
            // set labels
            String displayName = columnDef.getHeaderName();
            Object headerValue = columnDef.getHeaderImage();
            // Falls back to the header name when the plugin gives no header image, so the header
            // always has a value.
            if(headerValue == null)
                headerValue = displayName;
            // The header image or fallback name goes first; the plain name is passed second.
            col.setLabels(headerValue, displayName);
            
            // set markers
            col.setVisible(columnDef.isVisible());
            col.setInitialWidth(columnDef.getWidth());
            col.setMarker(columnDef.menuKey());
            
            //Set the renderer
            TableCellRenderer rendy = columnDef.getTableCellRenderer();
            // Without a plugin renderer the column gets no OrderListCellRenderer wrapper, so
            // setInternaRenderer must not be called for it.
            if(rendy != null)
            {
               // The wrapper has to be installed first, because setInternaRenderer casts the
               // column renderer to OrderListCellRenderer.
               col.setCellRenderer(new OrderListCellRenderer(tableFormattingInfos));
               setInternaRenderer(col, rendy);
            }
            Comparator<Object> comparator = columnDef.getColumnComparator();
            // Without a plugin comparator the column keeps whatever comparator ExtendedTableColumn
            // has by default.
            if(comparator != null)
               col.setComparator(comparator);
        }
        
        // The finished column array passes through the stored user table definition for this
        // instance, and the model returned there is what callers get.
        return ExtendedTableColumn.loadUserTableDefinition(instance, "EListS", columns);
    }

    /**
     * Builds a renderer that draws one fixed resource image and installs it inside the column's
     * wrapper renderer.
     */
    private static void setInternalSingleImageCellRenderer(ExtendedTableColumn column, String imageName)
    {
        SingleImageCellRenderer internalRenderer = new SingleImageCellRenderer();
        internalRenderer.setImage(ResourceCache.getResourceImage(imageName));
        setInternaRenderer(column, internalRenderer);
    }

    /**
     * Swaps the inner renderer of the column's OrderListCellRenderer; a column whose renderer is
     * any other type throws ClassCastException.
     */
    private static void setInternaRenderer(ExtendedTableColumn column, TableCellRenderer renderer)
    {
        OrderListCellRenderer rendererToModify = (OrderListCellRenderer)column.getCellRenderer();
        rendererToModify.setGenuineRenderer(renderer);
    }

    /**
     * Builds the nine workflow columns, setting renderers directly on each column with no wrapper
     * and no user layout step.
     */
    public static DefaultTableColumnModel getWorklowTableColumnModel(HelpdeskConfigurationProvider imageProvider, JComponent fontMetricsProvider,GeneralFormattingInformation tableFormattingInfos)
    {
        ExtendedTableColumn[] columns = new ExtendedTableColumn[9];
        
        for(int i= 0;i<9;i++)
        {
            columns[i] = new ExtendedTableColumn(i);
            // The comparator returned here is not stored, unlike in the ticket-list model.
            TableUtlities.setColumnSpecificValues(WF_COLUMN_DATATYPS[i],columns[i]);
            // Gives every column the default renderer first; some columns replace it below.
            columns[i].setCellRenderer(tableFormattingInfos.getDefaultTableCellRenderer());
        }
        columns[0].setLabels(ResourceCache.getResourceImage("column_status_16.gif"), HelpDeskClient.getCombinedTranslation("Men0", HelpDeskClient.getTranslation("255")));       

        StatusImageCellRenderer statusRenderer = new StatusImageCellRenderer();
        statusRenderer.setImageProvider(imageProvider);
        // In the workflow table the status renderer replaces the default renderer directly, not
        // through a wrapper.
        columns[0].setCellRenderer(statusRenderer);
        columns[1].setLabels(ResourceCache.getResourceImage("bueroklammer_16.gif"), HelpDeskClient.getTranslation("Men3"));

        SingleImageCellRenderer attachmentsRenderer = new SingleImageCellRenderer();
        attachmentsRenderer.setImage(ResourceCache.getResourceImage("bueroklammer_16.gif"));
        columns[1].setCellRenderer(attachmentsRenderer);

        columns[2].setLabels(HelpDeskClient.getTranslation("Men13"));
        columns[2].setMaxWidth(ComponentAdjustment.getMaxNumberLength(fontMetricsProvider,tableFormattingInfos.getNumberFormatter()));
        // Min and max width are equal, so this column keeps the width of the widest formatted
        // number.
        columns[2].setMinWidth(columns[2].getMaxWidth());

        columns[2].setCellRenderer(tableFormattingInfos.getCenteredNumberRenderer());

        columns[3].setLabels(HelpDeskClient.getTranslation("Men5"));
        
        ImageIcon icon = ResourceCache.getResourceImage("vorausetzung.gif");
        columns[4].setLabels(icon, HelpDeskClient.getTranslation("Voraussetzung"));
        columns[4].setMaxWidth(ComponentAdjustment.getMaxNumberLength(fontMetricsProvider,tableFormattingInfos.getNumberFormatter()));
        // The min width is the icon width plus 5 pixels, for example 21 for a 16-pixel icon, so
        // the header icon stays visible.
        columns[4].setMinWidth(icon.getIconWidth()+5);
        columns[4].setCellRenderer(tableFormattingInfos.getCenteredNumberRenderer());

        icon = ResourceCache.getResourceImage("vorausetzung2.gif");
        columns[5].setLabels(icon, HelpDeskClient.getTranslation("Voraussetzung"));
        // The same width rule as column 4, applied to the second prerequisite icon.
        columns[5].setMaxWidth(ComponentAdjustment.getMaxNumberLength(fontMetricsProvider,tableFormattingInfos.getNumberFormatter()));
        columns[5].setMinWidth(icon.getIconWidth()+5);
        columns[5].setCellRenderer(tableFormattingInfos.getCenteredNumberRenderer());

        columns[6].setLabels(HelpDeskClient.getTranslation("Spaetestens"));
        // The width is measured from the menu label that setLabels has just set.
        int width = ComponentAdjustment.calcTableColumnWidth(columns[6].getMenuLabel());
        // Only widens: the larger of label width and current max width is kept.
        width  = Math.max(width, columns[6].getMaxWidth());
        columns[6].setMaxWidth(width);
        columns[6].setCellRenderer(tableFormattingInfos.getDateRenderer());
        
        columns[7].setLabels(HelpDeskClient.getTranslation("ResID"));

        // A fixed literal label, not a translation.
        columns[8].setLabels("Deadline");
        columns[8].setCellRenderer(tableFormattingInfos.getDateRenderer());

        // for workflows the movecontrolled table colum model will be used immediately
        
        DefaultTableColumnModel dtcm = new MoveControlTableColumnModel();
        
        // Columns are added in index order, which sets their initial display order.
        for(int i=0;i<columns.length;i++)
            dtcm.addColumn(columns[i]);
        return dtcm;
    }

    /**
     * Writes visibility, initial width and menu marker for one column index into the three
     * parallel arrays; row is the column index and must be inside the array length.
     */
    private static void setColumnValues(
        int row,
        boolean[] visibleDefinition,
        boolean visible,
        int[] widthDefinition,
        int width,
        int[] subMenue,
        int marker)
    {
        visibleDefinition[row] = visible;
        widthDefinition[row] = width;
        subMenue[row]=marker;
    }
}
