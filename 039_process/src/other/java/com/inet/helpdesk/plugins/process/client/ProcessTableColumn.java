package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.util.Logging;

import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.table.TableCellRenderer;

/**
 * Ticket table column showing process and task as one text, e.g. "Onboarding - Review".
 */
public class ProcessTableColumn implements AdditionalTicketTableColumn
{

    /**
     * Specify the header name of the the column
     */
    private String headerName = "";


    /**
     * Specify the visibility of the column
     */
    private boolean visibility = true;

    /**
     * Specify the prefered column width
     */
    private int columnWidth = 70;


    /**
     * The dataHandler to get access to the process data
     */
    private ProcessDataHandler dataHandler;


    /**
     * The only needed parameter for this class is the dataHandler.
     * With it we can get the process name for the ticket.
     * @param dataHandler the process data handler
     */
    @Inject
    public ProcessTableColumn(ProcessDataHandler dataHandler)
    {
        this.dataHandler = dataHandler;
    }

    /**
     * Return the unique identifier for this additional column.
     */
    @Override
    public String getUniqueColumnIdentifier()
    {
        return "process.processfieldPluginColumn";
    }

    /**
     *  Return the column value from the TicketViewModel
     *  If the process is not set, return null.
     *  Otherwise concat the process name and the task name
     *  in one column separated by " - "
     */
    @Override
    public Object getValue(TicketViewModel ticket)
    {
        try {
            StringBuilder buf = new StringBuilder(dataHandler.getProcessNameForID(ticket.getCurrentValue("process.processfield")));
            // An empty name (no id, id 0, a non-numeric value or an unknown process) leaves the
            // cell empty instead of showing " - ".
            if (buf.length() <= 0) return null;
            buf.append(" - ");
            // Appended as an Object, so a missing task shows as the text "null", e.g. "Onboarding
            // - null".
            buf.append((Object)ticket.getCurrentValue("process.taskfield"));
            return buf.toString();
        }
        catch (Exception ex) {
            // Any exception, runtime ones included, is logged, and the cell stays empty.
            Logging.getStatic().error(ex, "Prozess");
        }
        return null;
    }


    /**
     * Return the preferred column width
     */
    @Override
    public int getWidth()
    {
        return columnWidth;
    }

    /**
     * Return the header name for this column
     */
    @Override
    public String getHeaderName()
    {
        return headerName;
    }


    /**
     * Return the header Image for this column.
     * @return we don't need a image for the column header, return null
     */
    @Override
    public ImageIcon getHeaderImage()
    {
        return null;
    }


    /**
     * Return the visibility of this column
     */
    @Override
    public boolean isVisible()
    {
        return visibility;
    }

    /**
     * Return the menuKey for this column.
     * If we want to access this column in the menu, return the menuKey in here.
     * this class doesn't use the menuKey so it can be zero.
     */
    @Override
    public int menuKey()
    {
        return 0;
    }

    /**
     * Specify a custom comparator for this column to set the order of elements.
     * In this case we don't need a specific comparator so we can return null.
     */
    @Override
    public Comparator<Object> getColumnComparator()
    {
        return null;
    }

    /**
     * Returns a custom TableCellRenderer for this column.
     * We don't need one in this class, so return null.
     */
    @Override
    public TableCellRenderer getTableCellRenderer()
    {
        return null;
    }


    public void setHeaderName(String headerName)
    {
        this.headerName = headerName;
    }


    /**
     * The given image is ignored; getHeaderImage always returns null.
     */
    @Override
    public void setHeaderImage(String headerImage)
    {
    }
}
