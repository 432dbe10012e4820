// Stand-in for the platform's statistics application, written from the program's calls; not the maker's code.
package com.inet.shared.statistics.eventlog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.http.ClientMessageException;
import com.inet.logging.EventLog;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.PlainServiceMethod;
import com.inet.shared.statistics.api.table.TableData;

/**
 * The statistics application at "/statistics?method=...": "statistics.eventlogs" lists the event logs that the program
 * describes ({@link EventLogDescription}), "statistics.eventlog" with {"name": ...} gives the table of one: the columns
 * of its description and a row of their cells for each line of the log. Both need the configuration permission. The
 * stand-in serves no pages.
 */
public class EventLogServlet extends AngularApplicationServlet {

    /**
     * The input of "statistics.eventlog".
     */
    public static class Request {

        private String name;
    }

    /**
     * @param name the name of the method
     * @param body the work, which gets an empty request where the call has none
     * @return a method of the statistics
     */
    private static PlainServiceMethod<Request, Object> method( String name, PlainServiceMethod.Body<Request, Object> body ) {
        return new PlainServiceMethod<>( name, Request.class, Permission.CONFIGURATION, in -> body.run( in == null ? new Request() : in ) );
    }

    /**
     * Creates the application at "/statistics" with its methods.
     */
    public EventLogServlet() {
        super( "/statistics" );
        addServiceMethod( method( "statistics.eventlogs", in -> {
            List<Map<String, String>> logs = new ArrayList<>();
            for( EventLogDescription description : ServerPluginManager.getInstance().get( EventLogDescription.class ) ) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put( "name", description.getExtensionName() );
                entry.put( "title", description.getTitle() );
                logs.add( entry );
            }
            return logs;
        } ) );
        addServiceMethod( method( "statistics.eventlog", in -> {
            EventLogDescription description = ServerPluginManager.getInstance().findByName( EventLogDescription.class, in.name );
            if( description == null ) {
                throw new ClientMessageException( "No event log " + in.name );
            }
            List<EventLogColumnDescription> columns = description.getColumns();
            List<Map<String, Object>> titles = new ArrayList<>();
            for( EventLogColumnDescription column : columns ) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put( "key", column.getKey() );
                entry.put( "title", column.getTitle() );
                entry.put( "type", Integer.valueOf( column.getType() ) );
                titles.add( entry );
            }
            List<List<TableData.TableCell>> rows = new ArrayList<>();
            Map<String, Object> states = new HashMap<>();
            for( String[] line : EventLog.register( in.name ).getLines() ) {
                List<TableData.TableCell> row = new ArrayList<>();
                for( EventLogColumnDescription column : columns ) {
                    row.add( column.getCellValue( line, states ) );
                }
                rows.add( row );
            }
            Map<String, Object> table = new LinkedHashMap<>();
            table.put( "title", description.getTitle() );
            table.put( "columns", titles );
            table.put( "rows", rows );
            return table;
        } ) );
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath, HashMap<String, String> replacements )
                    throws IOException {
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
    }
}
