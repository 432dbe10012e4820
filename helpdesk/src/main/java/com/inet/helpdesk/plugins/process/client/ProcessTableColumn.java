package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.util.Logging;
import com.inet.lib.json.Json;

import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.table.TableCellRenderer;

/**
 * Extension point that allows to show additional columns in the ticket table
 * 
 */
public class ProcessTableColumn implements AdditionalTicketTableColumn
{
    /**
     * Process data handler
     */
    private ProcessDataHandler dataHandler;

    /**
     * name of the column
     */
    private String headerName = "";

    /**
     * control visibility
     */
    private boolean visibility = true;

    /**
     * control size
     */
    private int columnWidth = 70;

    /**
     * The constructor needs to be annotated with @Inject to allow creation through our plugin system
     * 
     * @param dataHandler process data cache handler
     */
    @Inject
    public ProcessTableColumn( ProcessDataHandler dataHandler )
    {
        this.dataHandler = dataHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUniqueColumnIdentifier()
    {
        return "process.processfieldPluginColumn";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparator<Object> getColumnComparator()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageIcon getHeaderImage()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeaderName()
    {
        return headerName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableCellRenderer getTableCellRenderer()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( TicketViewModel ticket )
    {
        try
        {
            // Any failure here, including a value that is not a String or JSON that does not
            // parse, is logged and yields null.
            String processJSON = (String)ticket.getCurrentValue( "process.processjson" );
            if( processJSON == null || processJSON.isEmpty() )
            {
                return null;
            }
            // the display string combines the process name from the JSON data with the current task
            String processName = new Json().fromJson( processJSON, ProcessDataVO.class ).getName();
            StringBuilder buf = new StringBuilder( processName );
            // An empty process name yields null, not " - task". Example: name "Review" and task
            // "Check" give "Review - Check", and a null task gives "Review - null".
            if( buf.length() > 0 )
            {
                buf.append( " - " );
                buf.append( ticket.getCurrentValue( "process.taskfield" ) );
                return buf.toString();
            }
        }
        catch( Exception ex )
        {
            Logging.getStatic().error( ex, "Prozess" );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth()
    {
        return columnWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible()
    {
        return visibility;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int menuKey()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeaderImage( String image )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeaderName( String name )
    {
        headerName = name;
    }

}
