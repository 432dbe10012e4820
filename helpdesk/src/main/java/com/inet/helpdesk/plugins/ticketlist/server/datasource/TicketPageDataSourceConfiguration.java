/*
 * Supplies report data for a table named TicketFields, with one row per requested ticket holding
 * its id, subject, status text, a 32-pixel status icon as bytes, attachment flag and owner id.
 * getTableSourceData reads ticket ids from the first prompt parameter and hands them as a set to a
 * result set that builds all of its rows on the first next() call. getColumns defines the table
 * schema, and the same list also selects which names the result set's columns get. Status icons
 * come from the ImagesConnector plugin, with a blank transparent PNG used as the fallback.
 */
package com.inet.helpdesk.plugins.ticketlist.server.datasource;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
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

/**
 * Provide the DataSource structure and the data.
 *
 */
@InternalApi
public class TicketPageDataSourceConfiguration extends BaseDataFactory
{

    /**
     * The status type
     */
    public static final int TYPE_STATUS = 0;

    /**
     * The fields table
     */
    public static final String TABLE_TICKETFIELDS = "TicketFields";

    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Hardcoded for ticket reports")
    @Override
    public @Nonnull TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
    {
        // Result set column names come from getColumns, keeping only columns whose type is 3, in
        // the order they are declared; the row arrays in next() place their values in the order
        // the first six columns are declared.
        ArrayList<String> columns = new ArrayList<>();
        List<ColumnInfo> cols = getColumns( ts );
        cols.stream().filter( c -> c.getColumnType() == 3 ).forEach(
                c -> columns.add( c.getName() ) );

        List<PromptField> prompts = ts.getInputParameters();
        List<Number> ticketIDs = new ArrayList<>();
        // Only the first prompt parameter is read. An array value keeps just its Number elements,
        // so {5, "x", 7L} yields 5 and 7, and a single Number gives one id. Any other value, or an
        // exception while reading the prompt, leaves the list empty and the table then has no
        // rows.
        if (!prompts.isEmpty()) {
            try {
                PromptField ticketIdField = prompts.get( 0 );
                Object ticketIdValue = ticketIdField.getPromptValue();
                if (ticketIdValue instanceof Object[]) {
                    ticketIDs =
                        Arrays.stream((Object[]) ticketIdValue).filter(Number.class::isInstance).map(Number.class::cast)
                            .collect(Collectors.toList());
                } else if (ticketIdValue instanceof Number) {
                    ticketIDs.add((Number) ticketIdValue);
                }
            } catch (Exception e) {
            }
        }

        // Converting to a set drops duplicates and fractional parts, so 7 and 7.0 both become one
        // id 7; row order then follows the set's iteration order, not the prompt order.
        Set<Integer> ticketIdSet = ticketIDs.stream().map( e -> e.intValue() ).collect( Collectors.toSet() );

        SimpleResultSet rs = getResultSet( columns, ticketIdSet );
        return new TableData( rs );
    }

    private SimpleResultSet getResultSet(final ArrayList<String> columns, final Set<Integer> ticketIdSet) {
        // Without a logged-in user no result set is built and null is returned.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null) {
            return null;
        }
        SimpleResultSet rs = new SimpleResultSet( columns.toArray( new String[columns.size()] ) )
        {

            // Captures the id set when the result set is created; the ids are drained during the
            // first next() call.
            private final Iterator<Integer> ids = ticketIdSet.iterator();

            @Override
            @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only reading saved icon files")
            public boolean next() throws SQLException {
                // All rows are built on the first call. Once any row is stored, later calls only move
                // through the stored rows and read no further ids.
                if (getRowCount() > 0) {
                    return super.next();
                }
                StatusManager instance = StatusManager.getInstance();
                // A missing ticket adds no row. Its id is still used up, so the loop tries
                // the following id.
                while (ids.hasNext()) {
                    Integer id = ids.next();
                    TicketVO ticket = getTicketForId(id);
                    if (ticket != null) {
                        // Slots match the declared columns TicketId, Subject, Status, StatusIcon,
                        // HasAttachment, UserId; the two status slots are filled below.
                        Object[] rowData = new Object[]{id, ticket.getSubject(), null, null, ticket.hasAttachments(), ticket.getOwnerID()};
                        // Both the status text and the icon are looked up by the ticket's status
                        // id; the icon is fetched with TYPE_STATUS.
                        StatusVO statusVO = instance.get(ticket.getStatusID());
                        rowData[2] = statusVO.getDisplayValue();
                        rowData[3] = getImage( TYPE_STATUS, String.valueOf( ticket.getStatusID()));
                        getAllRows().add(rowData);
                    }
                }
                // When no requested ticket exists, nothing is stored and this reports no row; a
                // later call finds the iterator already empty.
                return super.next();
            }
        };
        return rs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog )
            throws ReportException
    {
        // Exposes exactly one table, TicketFields, whatever datasource or catalog is passed.
        return Collections.singletonMap( TABLE_TICKETFIELDS,
                new TableSourceInfo( null, null, TABLE_TICKETFIELDS, 20 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
    {
        List<ColumnInfo> cols = new ArrayList<>();
        // Any other table identifier gets an empty column list, which also leaves the result set
        // without columns.
        if( ts.getDatabaseIdentifier().equals( TABLE_TICKETFIELDS ) )
        {
            cols.add( new ColumnInfo( "TicketId", 6 ) );
            cols.add( new ColumnInfo( "Subject", 11 ) );
            cols.add( new ColumnInfo( "Status", 11 ) );
            cols.add( new ColumnInfo( "StatusIcon", 14 ) );
            cols.add( new ColumnInfo( "HasAttachment", 8 ) );
            cols.add( new ColumnInfo( "UserId", 11 ) );

            // These last two entries use the five-argument constructor, unlike the six data
            // columns above; rows built in next() hold no values for them.
            cols.add( new ColumnInfo( "ticketid", 6, 1, 4, 0 ) );
            cols.add( new ColumnInfo( "stepids", 6, 1, 4, 0 ) );
        }
        return cols;
    }

    /**
     * Lookup used by next() for each id; a subclass may override it, and a null return makes
     * next() skip that id.
     */
    protected TicketVO getTicketForId(Integer id) {
        return TicketManager.getReader().getTicket(id);
    }

    /**
     * Returns the icon of the given value in size 32, or an empty image if there is none.
     *
     * @param typeID the type of the item, e.g. TYPE_STATUS
     * @param value  the value of the item, whose icon is requested
     * @return the image data
     */
    private static byte[] getImage( int typeID, String value )
    {
        // A null value skips the lookup. Otherwise the plugin's ImagesConnector is asked for a
        // 32-pixel image URL, whose bytes are read in full; a missing URL, or a read failure that
        // is logged, falls back to the blank image.
        if( value != null )
        {
            ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance(
                    ImagesConnector.class );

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
        // A fully transparent 32x32 image encoded as PNG, the same size as the requested icons; if
        // encoding throws, the error is logged and an empty array is returned.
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
        }
        return new byte[0];
    }
}
