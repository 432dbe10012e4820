/*
 * Supplies a report data source with one table, TicketFields, that yields one row per requested
 * ticket: its ID, subject, status name, status icon bytes, attachment flag and a one-line preview.
 * getTableSourceData reads the ticket IDs from the first prompt of the table source, takes the
 * column names from getColumns, and hands both to getResultSet. That method returns a result set
 * whose first next() call loads every row at once. Status icons come from the ImagesConnector
 * plugin; a blank 32 by 32 PNG stands in when none can be read.
 */
package com.inet.helpdesk.plugins.ticketlist.server.datasource;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.imageio.ImageIO;

@InternalApi
public class TicketListDataSourceConfiguration extends BaseDataFactory
{
    /**
     * Image type ID for status icons; next() passes the literal 0 to getImage, which equals this
     * value.
     */
    public static final int TYPE_STATUS = 0;

    public static final String TABLE_TICKETFIELDS = "TicketFields";

    public boolean getReportDataPerInstance() {
        return true;
    }

    /**
     * @return the content of the data source that represents the ticket list entries
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Hardcoded for ticket reports" )
    @Nonnull
    public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
    {
        ArrayList<String> columns = new ArrayList<>();
        List<ColumnInfo> cols = getColumns( ts );
        // Only column infos whose getColumnType() is 3 become result set columns, in the order
        // getColumns lists them.
        cols.stream().filter( c -> c.getColumnType() == 3 ).forEach( c -> columns.add( c.getName() ) );

        List<Number> ticketIDs = new ArrayList<>();
        List<PromptField> prompts = ts.getInputParameters();
        // Without a prompt the ID list stays empty, so the result set gets no rows.
        if( !prompts.isEmpty() )
        {
            PromptField field = prompts.get( 0 );
            Object value = field.getPromptValue();
            if( value instanceof Object[] )
            {
                // An array prompt value keeps only its Number entries, so ["x", 3] gives [3]; any
                // other value type gives no IDs.
                ticketIDs = Arrays.stream( (Object[])value )//
                                  .filter( Number.class::isInstance )//
                                  .map( Number.class::cast )//
                                  .collect( Collectors.toList() );
            }
            else if( value instanceof Number )
            {
                ticketIDs.add( (Number)value );
            }
        }
        // Converting to a set drops duplicates, so prompts 5, 5L and 7 give {5, 7}; row order then
        // follows the set's iteration order, which Collectors.toSet does not specify.
        Set<Integer> searchResult = ticketIDs.stream().map( Number::intValue ).collect( Collectors.toSet() );
        SimpleResultSet rs = getResultSet( columns, searchResult );
        return new TableData( rs );
    }

    private SimpleResultSet getResultSet( ArrayList<String> columns, Set<Integer> searchResult )
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Rows are only built for a logged-in user; without one, this method yields null.
        if( currentUserAccount == null )
        {
            return null;
        }

        SimpleResultSet rs = new SimpleResultSet( columns.toArray( new String[columns.size()] ) )
        {

            // Captured once, so the IDs are consumed by the first next() call and cannot be
            // replayed.
            private final Iterator<Integer> ids = searchResult.iterator();

            @Override
            @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only reading saved icon files" )
            public boolean next() throws SQLException
            {
                // Rows are loaded lazily on the first call; later calls only advance the cursor.
                // If no ID produced a row, later calls find the iterator exhausted and just
                // delegate.
                if( getRowCount() > 0 )
                {
                    return super.next();
                }
                StatusManager instance = StatusManager.getInstance();
                while( ids.hasNext() )
                {
                    Integer id = ids.next();
                    TicketVO ticket = getTicketForId( id );
                    // An id that yields no ticket adds no row and is skipped.
                    if( ticket != null )
                    {
                        // TicketID, Subject, Status, Icon, HasAttachment, Preview
                        Object[] rowData = new Object[6];
                        rowData[0] = id;
                        rowData[1] = ticket.getSubject();
                        StatusVO statusVO = instance.get( ticket.getStatusID() );
                        // The status ID is resolved through StatusManager to its display text.
                        rowData[2] = statusVO.getDisplayValue();
                        rowData[3] = getImage( 0, String.valueOf( ticket.getStatusID() ) );
                        rowData[4] = ticket.hasAttachments();

                        TicketFunctions.PreviewInformation ticketPreviewInformation = TicketFunctions.getTicketPreviewInformation( ticket.getID(), false, true );
                        // A missing preview becomes an empty string; line breaks are flattened so
                        // "a\r\nb" turns into "a b".
                        rowData[5] = ticketPreviewInformation.getPreviewText() == null ? "" : ticketPreviewInformation.getPreviewText().replace( "\n", " " ).replace( "\r", "" );

                        getAllRows().add( rowData );
                    }
                }
                return super.next();
            }
        };
        return rs;
    }

    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog ) throws ReportException
    {
        // Reports expose exactly one table, named by TABLE_TICKETFIELDS.
        return Collections.singletonMap( TABLE_TICKETFIELDS, new TableSourceInfo( null, null, TABLE_TICKETFIELDS, 20 ) );
    }

    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
    {
        List<ColumnInfo> cols = new ArrayList<>();
        // Any other table identifier gets an empty column list, and getTableSourceData then has no
        // column names.
        if( ts.getDatabaseIdentifier().equals( TABLE_TICKETFIELDS ) )
        {
            // The first six columns line up with rowData indices 0 to 5 as next() fills them.
            cols.add( new ColumnInfo( "TicketId", 6 ) );
            cols.add( new ColumnInfo( "Subject", 11 ) );
            cols.add( new ColumnInfo( "Status", 11 ) );
            cols.add( new ColumnInfo( "StatusIcon", 14 ) );
            cols.add( new ColumnInfo( "HasAttachment", 8 ) );
            cols.add( new ColumnInfo( "LastStepContent", 11 ) );
            cols.add( new ColumnInfo( "ticketids", 6, 1, 4, 0 ) );
        }
        return cols;
    }

    /**
     * Override point for the ticket lookup; a null result makes next() skip that ID.
     */
    protected TicketVO getTicketForId( Integer id )
    {
        return TicketManager.getReader().getTicket( id );
    }

    private static byte[] getImage( int typeID, String value )
    {
        // Falls back to the blank image when the value is null, when the connector returns no URL
        // for the 32 pixel size, or when reading the file fails.
        if( value != null )
        {
            ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class );
            URL stateImage = imagesConnector.getDataImage( typeID, value, 32 );
            if( stateImage != null )
            {
                try
                {
                    return IOFunctions.getFileBuffer( stateImage );
                }
                catch( IOException e )
                {
                    HDLogger.error( e );
                }
            }
        }
        return createEmptyImage();
    }

    private static byte[] createEmptyImage()
    {
        // A fresh TYPE_INT_ARGB image is fully transparent, so the encoded PNG shows nothing.
        BufferedImage image = new BufferedImage( 32, 32, BufferedImage.TYPE_INT_ARGB );
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write( image, "png", baos );
            baos.flush();
            return baos.toByteArray();
        }
        catch( IOException ioe )
        {
            HDLogger.error( ioe );
            // If PNG encoding fails, the icon cell gets an empty byte array.
            return new byte[0];
        }
    }
}
